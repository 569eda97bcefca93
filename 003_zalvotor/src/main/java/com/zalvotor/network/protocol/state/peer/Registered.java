/*
 * Peer state entered once registration has succeeded. Building it reports the connection to the
 * peer's listener, if one is set, and resets the registration timestamp. REGAUTH and REGACK
 * signaling frames get their own handlers here, and every other frame goes to the inherited
 * handling.
 */
package com.zalvotor.network.protocol.state.peer;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.Peer;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.network.protocol.state.AbstractPeerState;

public class Registered extends AbstractPeerState {
    private static final String TAG = Registered.class.getSimpleName();

    public Registered(final Peer clientPeer) {
        super(clientPeer);

        if (peer.getPeerListener() != null) {
            peer.getPeerListener().onPeerConnected(peer);
        }
        // Reset Registration Last Refreshed Time.
        peer.resetPeerLastRegisteredTimestamp();
    }

    @Override
    public void receiveFrame(FullFrame frame) {
        try {
            if (frame instanceof SignalingFrame signalingFrame) {
                switch (signalingFrame.getSignalingSubclass()) {
                    case REGAUTH -> {
                        handleRegAuthFrame(signalingFrame);
                        // Returning here keeps these two subclasses from also reaching
                        // super.receiveFrame below.
                        return;
                    }

                    case REGACK -> {
                        handleRegAckFrame(signalingFrame);
                        return;
                    }
                    default -> {
                    }
                }
            }

            super.receiveFrame(frame);
        } catch (Exception e) {
            // Any exception, whether from the two handlers or the inherited path, is logged with
            // the frame and not rethrown.
            Log.e(TAG, String.format("Error handling frame={%s} with exception= ", frame), e);
        }
    }
}
