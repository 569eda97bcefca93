/*
 * Base for peer states. receiveFrame answers keepalive and lag probes, marks replies against the
 * subclass of the request they answer, and sends REGAUTH straight to re-registration. The
 * protected handlers let subclasses process registration replies, and any exception while handling
 * a frame is caught and logged.
 */
package com.zalvotor.network.protocol.state;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.Peer;
import com.zalvotor.network.protocol.exception.InformationElementNotFoundException;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrameSubclass;
import com.zalvotor.network.protocol.frame.full.signaling.ie.AuthMethods;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Jwt;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Refresh;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Username;

public abstract class AbstractPeerState {
    private static final String TAG = AbstractPeerState.class.getSimpleName();
    protected final Peer peer;

    protected AbstractPeerState(Peer peer) {
        this.peer = peer;
    }

    /**
     * Empty by default; the throws Throwable clause lets overriding states throw anything.
     */
    public void clear() throws Throwable {
    }

    public void receiveFrame(FullFrame frame) {
        // Every branch runs inside this try, so an exception from sending or from the peer is
        // logged below instead of propagating.
        try {
            if (frame instanceof SignalingFrame signalingFrame) {
                switch (signalingFrame.getSignalingSubclass()) {
                    case ACK:
                        peer.setFrameAckd(signalingFrame.getTimestamp(), signalingFrame);
                        break;
                    case PING, POKE:
                        // Answers PING and POKE with a PONG sent from the peer's own call number
                        // to the sender, echoing the frame's timestamp and using the peer's
                        // current sequence numbers.
                        peer.sendFrame(
                                new SignalingFrame(
                                        peer.getSourceCallNumber(), false,
                                        frame.getSourceCallNumber(),
                                        frame.getTimestamp(),
                                        peer.getOSeqNo(), peer.getISeqNo(),
                                        SignalingFrameSubclass.PONG),
                                true, false);
                        break;
                    case PONG:
                        // A PONG answers an earlier PING, so it is marked replied under the PING
                        // subclass and then acknowledged.
                        peer.setFrameReplied(SignalingFrameSubclass.PING.getSubclass(), signalingFrame);
                        sendAckForFullFrame(frame);
                        break;
                    case REGAUTH:
                        // REGAUTH goes straight to re-registration here, unlike
                        // handleRegAuthFrame, which first checks the auth method.
                        peer.refreshRegister(signalingFrame);
                        break;
                    case LAGRP:
                        // Lag is the peer's last registered timestamp minus the echoed timestamp;
                        // for example, 5000 - 4800 gives 200.
                        Log.d(TAG, "Current lag to server is " + (peer.getLastRegisteredTimestamp() - signalingFrame.getTimestamp()));
                        peer.setFrameReplied(SignalingFrameSubclass.LAGRQ.getSubclass(), signalingFrame);
                        sendAckForFullFrame(frame);
                        break;
                    case LAGRQ:
                        // Answers a lag request with LAGRP, taking the source call number from the
                        // request's destination rather than from the peer.
                        peer.sendFrame(
                                new SignalingFrame(
                                        frame.getDestinationCallNumber(), false,
                                        frame.getSourceCallNumber(),
                                        frame.getTimestamp(),
                                        peer.getOSeqNo(), peer.getISeqNo(),
                                        SignalingFrameSubclass.LAGRP),
                                true, false);
                        break;
                    default:
                        Log.w(TAG, String.format("Received unhandled signaling frame={%s} in state={%s}",
                                frame, getClass().getSimpleName()));
                        break;
                }
            } else {
                Log.w(
                        TAG,
                        String.format("Received unhandled non-signaling frame={%s}", frame));
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Error handling frame={%s} with exception= ", frame), e);
        }
    }

    /**
     * Unlike the call version, this ACK copies both sequence numbers from the received frame
     * instead of the peer's counters. It swaps the call numbers so the ACK goes back to the
     * sender.
     */
    protected void sendAckForFullFrame(FullFrame frame) {
        peer.sendFrame(
                new SignalingFrame(
                        frame.getDestinationCallNumber(), false,
                        frame.getSourceCallNumber(),
                        frame.getTimestamp(),
                        frame.getOSeqNo(), frame.getISeqNo(),
                        SignalingFrameSubclass.ACK),
                false, false);
    }

    /**
     * Marks the REGREQ answered, stores the server's refresh value, then acknowledges. A missing
     * REFRESH element only logs a warning, so the ACK still goes out.
     */
    protected void handleRegAckFrame(SignalingFrame signalingFrame) throws Exception {
        peer.setFrameReplied(SignalingFrameSubclass.REGREQ.getSubclass(), signalingFrame);
        saveServerRefreshToConfig(signalingFrame);
        sendAckForFullFrame(signalingFrame);
    }

    protected void handleRegAuthFrame(SignalingFrame signalingFrame) throws Exception {
        peer.setFrameReplied(SignalingFrameSubclass.REGREQ.getSubclass(), signalingFrame);
        // Auth method 4 skips the credential reply and re-registers through the peer, without
        // sending an ACK for this frame.
        if (signalingFrame.hasInformationElement(InformationElementType.AUTHMETHODS)) {
            AuthMethods am = (AuthMethods) signalingFrame.getInformationElement(InformationElementType.AUTHMETHODS);
            if (am != null && am.getAuthMethod() == 4) {
                peer.refreshRegister(signalingFrame);
                return;
            }
        }
        // Otherwise answers with a new REGREQ carrying the username and token, stamped with the
        // last registered timestamp instead of the incoming frame's.
        SignalingFrame reply = new SignalingFrame(
                peer.getSourceCallNumber(), false,
                signalingFrame.getSourceCallNumber(),
                peer.getLastRegisteredTimestamp(),
                peer.getOSeqNo(), peer.getISeqNo(),
                SignalingFrameSubclass.REGREQ);
        reply.addInformationElement(new Username(peer.getUsername()));
        reply.addInformationElement(new Jwt(peer.getToken()));
        peer.sendFrame(reply, false, true);
    }

    /**
     * Marks the REGREQ answered, logs the server's cause and acknowledges.
     */
    protected void handleRegRejFrame(SignalingFrame signalingFrame) throws Exception {
        peer.setFrameReplied(SignalingFrameSubclass.REGREQ.getSubclass(), signalingFrame);
        Log.w(TAG, "Registration has been rejected by server with info=" + signalingFrame.getCause());
        sendAckForFullFrame(signalingFrame);
    }

    /**
     * Stores the REFRESH value on the peer; only InformationElementNotFoundException is caught and
     * logged, so other exceptions reach the caller.
     */
    private void saveServerRefreshToConfig(SignalingFrame signalingFrame) {
        try {
            Refresh refresh = (Refresh) signalingFrame.getInformationElement(InformationElementType.REFRESH);
            peer.setRegRefresh(refresh.getRefresh());
        } catch (InformationElementNotFoundException e) {
            Log.w(TAG, "IE not found", e);
        }
    }

}
