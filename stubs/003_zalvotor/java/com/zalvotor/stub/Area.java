package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): one area of a service
 * made of areas (Areas), such as the organisations and their people in the organisation service.
 * It answers the requests it knows and leaves the rest to the next area and, last, to the general
 * record store.
 */
public interface Area {

    /**
     * @return the reply messages, as Service.answer gives them, or null when the request is not
     * this area's
     */
    List<List<AbstractDTO>> answer(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request);

    /**
     * What a reply to a GET carries along with a record, beside the record itself.
     */
    default List<AbstractDTO> along(DTOWithId record) {
        return List.of();
    }
}
