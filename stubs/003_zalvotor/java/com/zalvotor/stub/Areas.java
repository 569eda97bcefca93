package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): a service made of areas,
 * each answering the requests it knows, in the order they were added; what none of them answers
 * goes to the record store underneath, which stores and answers it as given.
 */
public class Areas extends Records {

    private final List<Area> areas = new ArrayList<>();

    public synchronized void add(Area area) {
        areas.add(area);
    }

    @Override
    public synchronized List<List<AbstractDTO>> answer(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        for (Area area : areas) {
            List<List<AbstractDTO>> replies = area.answer(userId, signal, request);
            if (replies != null) {
                return replies;
            }
        }
        return super.answer(userId, signal, request);
    }

    @Override
    protected List<AbstractDTO> along(DTOWithId record) {
        List<AbstractDTO> along = new ArrayList<>();
        areas.forEach(area -> along.addAll(area.along(record)));
        return along;
    }
}
