package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): an in-memory store of
 * records of any DTO type, answering CREATE, UPDATE, DELETE and GET the way the client's list views
 * read them. A new record gets the id "#typeCode:n", its creation time and creator; every change
 * gets a later update time than any before it.
 * <ul>
 * <li>CREATE, UPDATE, DELETE: one reply with the record as stored (DELETE: as it was) and DONE;
 * an unknown id gives NOT_FOUND.</li>
 * <li>GET with a record id: that record and DONE, or END_OF_STREAM if there is none.</li>
 * <li>GET without one: each record updated after the request's timestamp, oldest change first and
 * at most the request's limit, each with STREAM_PART, then END_OF_STREAM.</li>
 * </ul>
 * A service with answers of its own extends this class, overrides answer for its targets and
 * hands the rest to super.answer; visible narrows what a user gets, along adds to each record
 * that a GET answers what the client reads beside it.
 */
public class Records implements Service {

    private final Map<DTOType, Map<String, DTOWithId>> records = new EnumMap<>(DTOType.class);
    private final Map<DTOType, Long> offsets = new EnumMap<>(DTOType.class);
    private long lastStamp;

    @Override
    public synchronized List<List<AbstractDTO>> answer(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        AbstractDTO dto = request.get(signal.getTarget());
        return switch (signal.getEvent()) {
            case CREATE -> dto instanceof DTOWithId record ? done(signal, create(userId, record)) : refuse(signal);
            case UPDATE -> dto instanceof DTOWithId record ? done(signal, update(record)) : refuse(signal);
            case DELETE -> dto instanceof DTOWithId record ? done(signal, delete(record)) : refuse(signal);
            case GET -> get(userId, signal, request);
            default -> refuse(signal);
        };
    }

    /**
     * Stores a new record for the user and gives it back with its id and times.
     */
    public synchronized DTOWithId create(long userId, DTOWithId record) {
        long offset = offsets.merge(record.getType(), 1L, Long::sum);
        record.setId("#" + record.getType().getType() + ":" + offset);
        record.setCreatedAt(stamp());
        record.setUpdatedAt(record.getCreatedAt());
        record.setCreatedBy(userId);
        table(record.getType()).put(record.getId(), record);
        return record;
    }

    /**
     * Replaces the stored record of the same id, keeping its creation data; null if unknown.
     */
    public synchronized DTOWithId update(DTOWithId record) {
        DTOWithId old = table(record.getType()).get(record.getId());
        if (old == null) {
            return null;
        }
        record.setCreatedAt(old.getCreatedAt());
        record.setCreatedBy(old.getCreatedBy());
        record.setUpdatedAt(stamp());
        table(record.getType()).put(record.getId(), record);
        return record;
    }

    public synchronized DTOWithId delete(DTOWithId record) {
        return table(record.getType()).remove(record.getId());
    }

    /**
     * The records of a type that the user may see, given the rest of the request (a service may
     * narrow them by, say, the organisation a MemberAction names); all of them here.
     */
    protected Stream<DTOWithId> visible(long userId, DTOType type, Map<DTOType, AbstractDTO> request) {
        return table(type).values().stream();
    }

    private List<List<AbstractDTO>> get(long userId, SignalingType signal, Map<DTOType, AbstractDTO> asked) {
        GetRequest request = (GetRequest) asked.get(DTOType.GET_REQUEST);
        if (request == null) {
            return refuse(signal);
        }
        List<List<AbstractDTO>> replies = new ArrayList<>();
        if (request.getRid() != null) {
            visible(userId, signal.getTarget(), asked).filter(record -> record.getId().equals(request.getRid()))
                    .forEach(record -> replies.add(reply(signal, record, ResponseMessage.DONE)));
        } else {
            visible(userId, signal.getTarget(), asked).filter(record -> record.getUpdatedAt() > request.getTimestamp())
                    .sorted(Comparator.comparingLong(DTOWithId::getUpdatedAt))
                    .limit(request.getLimit())
                    .forEach(record -> replies.add(reply(signal, record, ResponseMessage.STREAM_PART)));
        }
        if (replies.isEmpty() || request.getRid() == null) {
            replies.add(List.of(signal, info(ResponseMessage.END_OF_STREAM)));
        }
        return replies;
    }

    /**
     * The records of a type, as stored.
     */
    public synchronized List<DTOWithId> list(DTOType type) {
        return new ArrayList<>(table(type).values());
    }

    public synchronized DTOWithId find(DTOType type, String id) {
        return table(type).get(id);
    }

    /**
     * What a reply to a GET carries along with a record; nothing here.
     */
    protected List<AbstractDTO> along(DTOWithId record) {
        return List.of();
    }

    private List<AbstractDTO> reply(SignalingType signal, DTOWithId record, ResponseMessage message) {
        List<AbstractDTO> reply = new ArrayList<>(List.of(signal, record));
        reply.addAll(along(record));
        reply.add(info(message));
        return reply;
    }

    protected static List<List<AbstractDTO>> done(SignalingType signal, AbstractDTO record) {
        if (record == null) {
            return List.of(List.of(signal, new ResponseInfo(ResponseInfo.Status.NOT_FOUND, ResponseMessage.INVALID_DATA.getId())));
        }
        return List.of(List.of(signal, record, info(ResponseMessage.DONE)));
    }

    protected static List<List<AbstractDTO>> refuse(SignalingType signal) {
        return List.of(List.of(signal, new ResponseInfo(ResponseInfo.Status.BAD_REQUEST, ResponseMessage.INVALID_DATA.getId())));
    }

    protected static ResponseInfo info(ResponseMessage message) {
        return new ResponseInfo(ResponseInfo.Status.OK, message.getId());
    }

    private Map<String, DTOWithId> table(DTOType type) {
        return records.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }
}
