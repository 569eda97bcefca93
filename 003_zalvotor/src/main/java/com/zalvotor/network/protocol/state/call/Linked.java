/*
 * Call state for an established call. It acknowledges and ends the call on INVALID or HANGUP,
 * decrypts container payloads through the peer, passes them and text frames to the call listener,
 * and leaves the rest to the base class.
 */
package com.zalvotor.network.protocol.state.call;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.Call;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrameSubclass;
import com.zalvotor.network.protocol.frame.full.ContainerFrame;
import com.zalvotor.network.protocol.frame.full.TextFrame;
import com.zalvotor.network.protocol.state.AbstractCallState;

public class Linked extends AbstractCallState {
    private static final String TAG = Linked.class.getSimpleName();

    public Linked(Call call) {
        super(call);
    }

    @Override
    public void receiveFrame(FullFrame frame) {
        if (frame instanceof CallControlFrame callControlFrame) {
            // On an incoming call, every call control frame except HANGUP is dropped here without
            // an ACK.
            if (!call.isOutgoing() && !(callControlFrame.getCallControlSubclass() == CallControlFrameSubclass.HANGUP)) {
                return;
            }
            // Other subclasses fall out of the switch, pass the checks below, and reach the base
            // class, which logs them.
            switch (callControlFrame.getCallControlSubclass()) {
                case INVALID:
                    sendAckForFullFrame(frame);
                    call.callStoppedByState();
                    return;
                case HANGUP:
                    sendAckForFullFrame(frame);
                    call.callStoppedByState();
                    return;
            }
        }
        if (frame instanceof ContainerFrame containerFrame) {
            // The ACK goes out before decryption, so a payload that fails to decrypt, or arrives
            // with no listener set, is still acknowledged. Decrypt and listener errors are only
            // logged.
            sendAckForFullFrame(frame);
            byte[] data = containerFrame.getIncomingData();
            if (call.getCallListener() != null) {
                try {
                    call.getCallListener().rawDataReceived(call, call.getPeer().decrypt(data));
                } catch (Exception e) {
                    Log.e(TAG, "rawDataReceived: ", e);
                }
            }
            return;
        }
        if (frame instanceof TextFrame textFrame) {
            // Unlike the container path, a listener exception here is not caught and reaches the
            // caller.
            sendAckForFullFrame(frame);
            String text = textFrame.getText();
            if (call.getCallListener() != null) {
                call.getCallListener().textReceived(call, text);
            }
            return;
        }
        super.receiveFrame(frame);
    }

    @Override
    public boolean isLinked() {
        return true;
    }
}
