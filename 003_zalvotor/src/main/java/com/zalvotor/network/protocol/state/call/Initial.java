/*
 * Call state with no handling of its own, so only the base class's ACK handling applies.
 */
package com.zalvotor.network.protocol.state.call;

import com.zalvotor.network.protocol.Call;
import com.zalvotor.network.protocol.state.AbstractCallState;

public class Initial extends AbstractCallState {
    public Initial(Call call) {
        super(call);
    }
}
