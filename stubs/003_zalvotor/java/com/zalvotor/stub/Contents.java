/*
 * Keeps each file's FileContent record in the shared Records store and its chunks here, in a
 * TreeMap per content id, so that chunks are always answered in ascending chunk number. A
 * DataChunk upload is kept only once its FileContent is found in the store. Without that, an
 * upload carrying a FileContent creates the record. DELETE drops both the record and its chunks.
 * parts builds one reply list per item streamed, each marked STREAM_PART, or a single
 * END_OF_STREAM reply when the id is unknown.
 */
package com.zalvotor.stub;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.IntContainer;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.cms.ContentId;
import com.zalvotor.model.dto.cms.DataChunk;
import com.zalvotor.model.dto.cms.FileContent;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): the files of the content
 * service (pictures), kept in memory in the numbered chunks they were sent in.
 * <ul>
 * <li>UPLOAD of a FileContent stores it and answers it with its id; each UPLOAD of a DataChunk of
 * that id is stored and answered as given (the first one carries the FileContent again, now with
 * its number of chunks).</li>
 * <li>GET of a FileContent by its ContentId answers the FileContent, then each of its chunks;
 * GET of DataChunks answers those of the numbers asked (0 stands for the FileContent).</li>
 * <li>DELETE of a FileContent drops it with its chunks.</li>
 * </ul>
 */
public class Contents implements Area {

    private final Records store;
    /** The chunks of each content, by content id and chunk number. */
    private final Map<String, Map<Integer, DataChunk>> chunks = new HashMap<>();

    public Contents(Records store) {
        this.store = store;
    }

    @Override
    public List<List<AbstractDTO>> answer(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        AbstractDTO content = request.get(DTOType.FILE_CONTENT);
        switch (signal.getEvent()) {
            case UPLOAD -> {
                if (request.get(DTOType.DATA_CHUNK) instanceof DataChunk chunk
                        && store.find(DTOType.FILE_CONTENT, chunk.getContentId()) instanceof FileContent stored) {
                    if (content instanceof FileContent sent) {
                        stored.setChunkSize(sent.getChunkSize());
                    }
                    chunks.computeIfAbsent(stored.getId(), id -> new TreeMap<>()).put(chunk.getChunkId(), chunk);
                    return Records.done(signal, chunk);
                }
                return content instanceof FileContent file ? Records.done(signal, store.create(userId, file)) : Records.refuse(signal);
            }
            case GET -> {
                if (request.get(DTOType.CONTENT_ID) instanceof ContentId id) {
                    return parts(signal, id.getContentId(), null);
                }
                if (request.get(DTOType.INT_CONTAINER) instanceof IntContainer asked
                        && request.get(DTOType.GET_REQUEST) instanceof GetRequest get) {
                    return parts(signal, get.getRid(), asked.getStream());
                }
                return null;
            }
            case DELETE -> {
                if (content instanceof FileContent file) {
                    chunks.remove(file.getId());
                    return Records.done(signal, store.delete(file));
                }
                return null;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * The FileContent of the id (number 0) and its chunks, or only the numbers asked.
     */
    private List<List<AbstractDTO>> parts(SignalingType signal, String id, Collection<Integer> numbers) {
        List<List<AbstractDTO>> replies = new ArrayList<>();
        FileContent file = (FileContent) store.find(DTOType.FILE_CONTENT, id);
        if (file == null) {
            return List.of(List.of(signal, Records.info(ResponseMessage.END_OF_STREAM)));
        }
        if (numbers == null || numbers.contains(0)) {
            replies.add(List.of(signal, file, Records.info(ResponseMessage.STREAM_PART)));
        }
        chunks.getOrDefault(id, Map.of()).values().stream()
                .filter(chunk -> numbers == null || numbers.contains(chunk.getChunkId()))
                .forEach(chunk -> replies.add(List.of(signal, chunk, Records.info(ResponseMessage.STREAM_PART))));
        return replies;
    }
}
