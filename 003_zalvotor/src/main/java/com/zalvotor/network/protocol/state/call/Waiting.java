/*
 * Call state that waits for the answer to a NEW. ACCEPT records the reply, fills in the
 * destination call number, acknowledges and moves the call to Linked; REJECT records the reply,
 * acknowledges and stops the call. Other frames go to the base class.
 */
package com.zalvotor.network.protocol.state.call;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.Call;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrameSubclass;
import com.zalvotor.network.protocol.state.AbstractCallState;

public class Waiting extends AbstractCallState {
    private static final String TAG = Waiting.class.getSimpleName();

    public Waiting(Call call) {
        super(call);
    }

    @Override
    public void receiveFrame(FullFrame frame) {
        if (frame instanceof SignalingFrame signalingFrame) {
            switch (signalingFrame.getSignalingSubclass()) {
                case ACCEPT:
                    handleCallAccept(frame);
                    return;
                case REJECT:
                    handleCallRejected(frame, signalingFrame);
                    return;
            }
        }
        super.receiveFrame(frame);
    }

    private void handleCallAccept(FullFrame frame) {
        call.setFrameReplied(SignalingFrameSubclass.NEW.getSubclass());
        // Only a destination call number of 0 is replaced with the accepting side's source call
        // number; one already set is kept.
        if (call.getDestinationCallNumber() == 0) {
            call.setDestinationCallNumber(frame.getSourceCallNumber());
        }
        sendAckForFullFrame(frame);
        // Switching state last means the ACK above goes out while the call is still Waiting; later
        // frames are handled by Linked.
        call.setCallState(new Linked(call));
    }

    private void handleCallRejected(FullFrame frame, SignalingFrame signalingFrame) {
        call.setFrameReplied(SignalingFrameSubclass.NEW.getSubclass());
        sendAckForFullFrame(frame);
        call.callStoppedByState();
        Log.w(
                TAG,
                String.format(
                        "New call with sourceCallNumber={%s} has been rejected with cause={%s}",
                        call.getSourceCallNumber(), signalingFrame.getCause()));
    }
}
