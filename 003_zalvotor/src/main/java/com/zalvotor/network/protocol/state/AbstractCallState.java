/*
 * Base for call states that share one Call: receiveFrame records ACK signaling frames through the
 * call and logs any other frame, naming the call's current state. Subclasses override receiveFrame
 * for their own frames, fall back to this one, and use sendAckForFullFrame to acknowledge what
 * they accept.
 */
package com.zalvotor.network.protocol.state;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.Call;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrameSubclass;

public abstract class AbstractCallState {
    private static final String TAG = AbstractCallState.class.getSimpleName();
    protected final Call call;

    protected AbstractCallState(Call call) {
        this.call = call;
    }

    public void receiveFrame(FullFrame frame) {
        if (frame instanceof SignalingFrame signalingFrame) {
            switch (signalingFrame.getSignalingSubclass()) {
                case ACK -> call.setFrameAckd(signalingFrame);
                default ->
                        Log.w(TAG, String.format("Cannot handle frame={%s} in state [%s]", frame, call.getCallState().getClass().getSimpleName()));
            }
        } else {
            Log.w(TAG, String.format("Received unhandled non-signaling frame={%s}", frame));
        }
    }

    /**
     * Mirrors the received frame: its destination call number becomes the source, its source
     * becomes the destination, its timestamp is echoed, and its outbound sequence number becomes
     * the inbound one. The outbound number comes from the call unchanged.
     */
    protected void sendAckForFullFrame(FullFrame frame) {
        call.sendFrame(
                new SignalingFrame(
                        frame.getDestinationCallNumber(),
                        false,
                        frame.getSourceCallNumber(),
                        frame.getTimestamp(),
                        call.getOSeqNoUnchanged(),
                        frame.getOSeqNo(),
                        SignalingFrameSubclass.ACK),
                false,
                false);
    }

    public boolean isLinked() {
        return false;
    }
}
