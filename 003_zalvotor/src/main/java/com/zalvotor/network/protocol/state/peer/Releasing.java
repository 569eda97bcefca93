/*
 * Waits for the answer to a registration release. A REGACK is recorded as the reply to REGREL,
 * acknowledged, and moves the peer to Unregistered; any other frame goes to the superclass
 * handling and the state stays.
 */
package com.zalvotor.network.protocol.state.peer;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.Peer;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrameSubclass;
import com.zalvotor.network.protocol.state.AbstractPeerState;

/**
 * State after a REGREL went out: the service's REGACK confirms the release and the peer is
 * unregistered.
 */
public class Releasing extends AbstractPeerState {
    private static final String TAG = Releasing.class.getSimpleName();

    public Releasing(Peer peer) {
        super(peer);
    }

    @Override
    public void receiveFrame(FullFrame frame) {
        if (frame instanceof SignalingFrame signalingFrame
                && signalingFrame.getSignalingSubclass() == SignalingFrameSubclass.REGACK) {
            // Keyed by the REGREL subclass number, since the release is what this REGACK answers.
            peer.setFrameReplied(SignalingFrameSubclass.REGREL.getSubclass(), signalingFrame);
            sendAckForFullFrame(frame);
            // There is no catch here, so an exception from these calls reaches the caller.
            peer.setPeerState(new Unregistered(peer));
            Log.d(TAG, "Registration released: " + peer);
            return;
        }
        super.receiveFrame(frame);
    }
}
