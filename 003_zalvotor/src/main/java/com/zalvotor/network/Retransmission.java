/*
 * Holds one sent message's bytes, its target peer and the two ids it was sent under, along with
 * the time of the latest send and how many resends have happened; only the timestamp and count
 * change after construction.
 */
package com.zalvotor.network;

import com.zalvotor.network.protocol.Peer;

final class Retransmission {
    private final byte[] data;
    private final Peer peer;
    private final long remoteId;
    private final long requestId;
    private long timestamp;
    private int retransmitCount = 0;

    public Retransmission(byte[] data, Peer peer, long remoteId,
                          long requestId, long timestamp) {
        this.data = data;
        this.peer = peer;
        this.remoteId = remoteId;
        this.requestId = requestId;
        this.timestamp = timestamp;
    }

    /**
     * Counts one more resend and moves the timestamp to the time of that resend.
     */
    public void increment(long timestamp) {
        retransmitCount += 1;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public Peer getPeer() {
        return peer;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public long getRequestId() {
        return requestId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRetransmitCount() {
        return retransmitCount;
    }

}
