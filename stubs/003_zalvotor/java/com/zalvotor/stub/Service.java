package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): what one service answers
 * to a request. The endpoint sends each reply as its own message, in order, with the request's id
 * added.
 */
public interface Service {

    /**
     * @param userId  the registered user who asks
     * @param signal  the request's event, tag and target type
     * @param request the request's DTOs by type
     * @return the reply messages, each a list of DTOs
     */
    List<List<AbstractDTO>> answer(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request);
}
