/*
 * Peer state that adds no frame handling of its own. It only wraps the inherited handling so that
 * any exception is logged with the frame and not rethrown.
 */
package com.zalvotor.network.protocol.state.peer;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.Peer;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.state.AbstractPeerState;

public class Unregistered extends AbstractPeerState {
    private static final String TAG = Unregistered.class.getSimpleName();

    public Unregistered(Peer peer) {
        super(peer);
    }

    @Override
    public void receiveFrame(FullFrame frame) {
        try {
            super.receiveFrame(frame);
        } catch (Exception e) {
            Log.e(TAG, String.format("Error handling frame={%s} with exception= ", frame), e);
        }
    }
}
