/*
 * Receives what happens to a peer: connection, disconnection and rejection, a frame reported as
 * not received or as drawing an error reply, and a remote status with its id and address.
 */
package com.zalvotor.network.protocol.api;

import com.zalvotor.network.protocol.Peer;
import com.zalvotor.network.protocol.frame.Frame;

import java.net.InetSocketAddress;

/**
 * Registration and delivery events of a peer.
 */
public interface PeerListener {

    void onPeerConnected(Peer peer);

    void onPeerDisconnected(Peer peer);

    void onPeerRejected(Peer peer);

    void onPeerRetransmitError(Peer peer, Frame notReceivedFrame);

    void onPeerReplyError(Peer peer, Frame frameInError);

    void onRemoteStatusReceived(Peer peer, long remoteID, InetSocketAddress remotePeerAddress);
}
