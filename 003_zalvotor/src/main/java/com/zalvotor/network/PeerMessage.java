/*
 * Bundles a received message's signal, its DTO map by type and the call it arrived on.
 */
package com.zalvotor.network;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.protocol.Call;

import java.util.Collections;
import java.util.Map;

public record PeerMessage(SignalingType signal, Map<DTOType, AbstractDTO> dtoMap, Call call) {
    public PeerMessage(SignalingType signal, Map<DTOType, AbstractDTO> dtoMap, Call call) {
        this.signal = signal;
        // Wraps the map in a read-only view; null throws NullPointerException.
        this.dtoMap = Collections.unmodifiableMap(dtoMap);
        this.call = call;
    }
}
