/*
 * Handles frames while a registration request waits for its answer. REGACK and REGREJ each run
 * their handler and then move the peer to Registered or Rejected. REGAUTH runs its handler and
 * keeps this state. Every other frame goes to the shared handling of the superclass, and errors
 * from any of these are logged and not passed on.
 */
package com.zalvotor.network.protocol.state.peer;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.Peer;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.network.protocol.state.AbstractPeerState;

/**
 * State after a REGREQ went out: REGACK registers the peer, REGREJ rejects it and REGAUTH asks
 * for the credentials again.
 */
public class RegSent extends AbstractPeerState {
    private static final String TAG = RegSent.class.getSimpleName();

    public RegSent(Peer peer) {
        super(peer);
    }

    @Override
    public void receiveFrame(FullFrame frame) {
        try {
            if (frame instanceof SignalingFrame signalingFrame) {
                switch (signalingFrame.getSignalingSubclass()) {
                    case REGACK -> {
                        handleRegAckFrame(signalingFrame);
                        // Reached only when the handler returned; if it throws, the catch below
                        // leaves the peer in RegSent.
                        peer.setPeerState(new Registered(peer));
                        return;
                    }
                    case REGREJ -> {
                        handleRegRejFrame(signalingFrame);
                        peer.setPeerState(new Rejected(peer));
                        return;
                    }
                    case REGAUTH -> {
                        handleRegAuthFrame(signalingFrame);
                        return;
                    }
                    default -> {
                    }
                }
            }
            super.receiveFrame(frame);
        } catch (Exception e) {
            Log.e(TAG, String.format("Error handling frame={%s} with exception= ", frame), e);
        }
    }
}
