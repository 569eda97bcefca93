/*
 * Peer state whose constructor reports the rejection to the peer's listener, if one is set, and
 * logs the source call number; it adds no frame handling.
 */
package com.zalvotor.network.protocol.state.peer;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.Peer;
import com.zalvotor.network.protocol.state.AbstractPeerState;

public class Rejected extends AbstractPeerState {
    private static final String TAG = Rejected.class.getSimpleName();

    public Rejected(Peer peer) {
        super(peer);
        if (peer.getPeerListener() != null) {
            peer.getPeerListener().onPeerRejected(peer);
        }
        Log.i(TAG, "Peer rejected. SourceCallNumber: " + peer.getSourceCallNumber());
    }
}
