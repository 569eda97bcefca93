/*
 * Moves file contents to and from the network in numbered chunks and tracks each transfer in a
 * ChunkHolder keyed by content id. upload remembers the FileContent by request id. When the reply
 * reaches handleContentMessage, the id from the reply is copied over, the local file is split into
 * chunks, and each chunk is sent under a fresh id whose callback goes into the shared callbackMap.
 * get answers from ContentCache when it can; otherwise GET replies fill a holder with metadata and
 * chunks. A finished holder is reassembled, passed to its callback, cached and removed, while a
 * scheduled task re-requests or resends chunks for holders that have stalled.
 */
package com.zalvotor.network.content;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.IntContainer;
import com.zalvotor.model.dto.RequestID;
import com.zalvotor.model.dto.cms.ContentId;
import com.zalvotor.model.dto.cms.DataChunk;
import com.zalvotor.model.dto.cms.FileContent;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.AppContext;
import com.zalvotor.network.Callback;
import com.zalvotor.network.NetworkManager;
import com.zalvotor.network.PeerMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class ContentManager {

    /**
     * Uploads waiting for their first reply, keyed by the request id passed to upload.
     */
    private final Map<Long, FileContent> fileContentMap = new ConcurrentHashMap<>();
    /**
     * Transfers in progress keyed by content id; collectAndSend removes an entry once it has been
     * delivered.
     */
    private final Map<String, ChunkHolder> chunkHolderMap = new ConcurrentHashMap<>();
    /**
     * Shared with the caller; every chunk send stores its callback here under a fresh idGen id.
     */
    private final Map<Long, Callback<?>> callbackMap;
    private final ScheduledExecutorService executor;
    private final NetworkManager networkManager;
    /**
     * Off by default, so stalled uploads are not resent until setRetransmitIdleUpload(true) is
     * called.
     */
    private final AtomicBoolean retransmitIdleUpload = new AtomicBoolean(false);
    private final AtomicLong idGen;
    private final ContentCache cache;

    public ContentManager(AppContext context, NetworkManager networkManager, AtomicLong idGen,
                          Map<Long, Callback<?>> callbackMap) {
        this.networkManager = networkManager;
        this.idGen = idGen;
        this.callbackMap = callbackMap;
        this.cache = new ContentCache(context);
        executor = Executors.newSingleThreadScheduledExecutor();
        // The first tick runs after 9 seconds and each later one 210 ms after the previous tick
        // ends, all on one thread, so ticks never overlap.
        executor.scheduleWithFixedDelay(this::run, 9000, 210,
                TimeUnit.MILLISECONDS);
    }

    public void upload(SignalingType signal, Map<DTOType, AbstractDTO> dtoMap, long requestId) {
        var fileContent = (FileContent) dtoMap.get(DTOType.FILE_CONTENT);
        // handleContentMessage finds this FileContent again by this same request id when the reply
        // arrives.
        fileContentMap.put(requestId, fileContent);
        networkManager.sendMessage(signal, dtoMap, requestId, null);
    }

    public void get(SignalingType signal, Map<DTOType, AbstractDTO> dtoMap, long requestId, Callback<?> callback) {
        var contentId = (ContentId) dtoMap.get(DTOType.CONTENT_ID);
        // A cache hit answers through the callback on the calling thread with a null call and
        // sends nothing. A missing id, a miss or a stale entry falls through to a network request.
        if (contentId != null && contentId.getContentId() != null) {
            var fileContent = cache.getFileContent(contentId);
            if (fileContent != null) {
                var messageDtoMap = new EnumMap<DTOType, AbstractDTO>(DTOType.class);
                messageDtoMap.put(fileContent.getType(), fileContent);
                messageDtoMap.put(signal.getType(), signal);
                callback.onSuccess(new PeerMessage(signal, messageDtoMap, null));
                return;
            }
        }
        networkManager.sendMessage(signal, dtoMap, requestId, null);
    }

    public void handleContentMessage(PeerMessage message, RequestID requestID, Callback <?> callback) {
        if(message.signal().getEvent() == SignalingType.Event.UPLOAD) {
            // A reply for a single chunk is passed on unchanged to the given callback.
            if(message.signal().getTarget() == DTOType.DATA_CHUNK) {
                callback.onSuccess(message);
                return;
            }
            // An unknown request id or a reply without FileContent is ignored; otherwise the id
            // and creation fields from the reply are copied onto the local FileContent.
            var fileContent = fileContentMap.get(requestID.getRequestId());
            var responseFileContent = (FileContent) message.dtoMap()
                    .get(DTOType.FILE_CONTENT);

            if(fileContent != null && responseFileContent != null) {
                fileContent.setId(responseFileContent.getId());
                fileContent.setCreatedBy(responseFileContent.getCreatedBy());
                fileContent.setCreatedAt(responseFileContent.getCreatedAt());
                // Chunks must be built first, because createFileChunks registers the holder under
                // the id just copied and uploadDataChunk looks it up by that id.
                createFileChunks(fileContent, callback);
                uploadDataChunk(fileContent);
             }
        }
        else if(message.signal().getEvent() == SignalingType.Event.GET) {
            var fileContent = (FileContent) message.dtoMap().get(DTOType.FILE_CONTENT);
            if(fileContent != null) {
                // Metadata and chunks can arrive in either order, and whichever comes first
                // creates the holder with this message's request id and callback.
                if(!chunkHolderMap.containsKey(fileContent.getId())) {
                    var chunkHolder = new ChunkHolder(fileContent, callback,
                            requestID.getRequestId());
                    // Marking it uploaded keeps continueUpload from treating a download holder as
                    // an upload to resend.
                    chunkHolder.uploaded.set(true);
                    chunkHolderMap.put(fileContent.getId(), chunkHolder);
                }
                else {
                    var chunkHolder = chunkHolderMap.get(fileContent.getId());
                    // Metadata that arrives after chunks supplies the expected chunk count that
                    // verifyDownload needs.
                    chunkHolder.setContent(fileContent);
                    chunkHolder.refreshReceivedTime();
                }
                verifyDownload(message,
                        chunkHolderMap.get(fileContent.getId()));
            }
            // A single message can carry both metadata and a chunk, and each is handled in turn.
            var dataChunk = (DataChunk) message.dtoMap().get(DTOType.DATA_CHUNK);
            if(dataChunk != null) {
                if(!chunkHolderMap.containsKey(dataChunk.getContentId())) {
                    var chunkHolder = new ChunkHolder(null, callback,
                            requestID.getRequestId());
                    chunkHolder.uploaded.set(true);
                    // Chunks are keyed by chunk id, so a repeated chunk overwrites the earlier one
                    // and is not counted twice.
                    chunkHolder.dataChunkMap.put(dataChunk.getChunkId(), dataChunk);
                    chunkHolderMap.put(dataChunk.getContentId(), chunkHolder);
                }
                else {
                    var chunkHolder = chunkHolderMap.get(dataChunk.getContentId());
                    chunkHolder.dataChunkMap.put(dataChunk.getChunkId(), dataChunk);
                    chunkHolder.refreshReceivedTime();
                }
                verifyDownload(message,
                        chunkHolderMap.get(dataChunk.getContentId()));
            }
        }
        else if(message.signal().getEvent() == SignalingType.Event.DELETE) {
            callback.onSuccess(message);
        }
    }

    public void setRetransmitIdleUpload(boolean retransmit) {
        this.retransmitIdleUpload.set(retransmit);
    }

    /**
     * Reads the file in reads of up to 999 bytes and numbers chunks from 1. When each read fills
     * the buffer, a 2500-byte file gives chunks of 999, 999 and 502 bytes and a chunk count of 3.
     * The holder is registered only after all chunks exist, with downloaded set so that
     * continueDownload skips it. A read failure marks the content canceled and registers no
     * holder.
     */
    private void createFileChunks(FileContent fileContent, Callback<?> callback) {
        var file = fileContent.getSelectedFile();
        if(file == null)
            return;
        try {
            byte[] buffer = new byte[999];
            try (var bis =
                         new BufferedInputStream(new FileInputStream(file))) {
                var chunkHolder = new ChunkHolder(fileContent, callback, 0L);
                chunkHolder.downloaded.set(true);
                int bytesAmount;
                int chunkAmount = 0;
                while ((bytesAmount = bis.read(buffer)) > 0) {
                    byte[] chunk = new byte[bytesAmount];
                    System.arraycopy(buffer, 0, chunk, 0, bytesAmount);
                    var ch = new DataChunk();
                    ch.setContentId(fileContent.getId());
                    chunkAmount++;
                    ch.setChunkId(chunkAmount);
                    ch.setChunkData(chunk);
                    chunkHolder.dataChunkMap.put(ch.getChunkId(), ch);
                }
                chunkHolderMap.put(fileContent.getId(), chunkHolder);
                fileContent.setChunkSize(chunkAmount);
                fileContent.setInitialized(true);
            }
        }
        catch (Exception e) {
            fileContent.setCanceled(true);
        }
    }

    /**
     * Downloads are checked on every tick, uploads only while idle-upload resending is enabled.
     */
    private void run() {
        continueDownload();
        if(retransmitIdleUpload.get())
            continueUpload();
    }

    /**
     * Asks again for whatever is missing for each download holder that has received nothing for
     * over 210 ms. The idle clock resets only when something is received, so the request repeats
     * on every tick until something arrives.
     */
    private void continueDownload() {
        for (var chunkHolder : chunkHolderMap.values()) {
            if(chunkHolder.isDownloadIdle()) {
                try {
                    var intContainer = new IntContainer();
                    // Without metadata the chunk count is unknown, so only index 0 is requested,
                    // for the content id of any chunk already held.
                    if(chunkHolder.getContent() == null) {
                        var firstChunk = chunkHolder
                                .dataChunkMap.values().stream()
                                .findFirst();
                        if(firstChunk.isPresent()) {
                            intContainer.getStream().add(0);
                            downloadDataChunk(intContainer, chunkHolder, firstChunk.get()
                                    .getContentId());
                        }
                        continue;
                    }
                    // A batch is sent once it exceeds 200 ids, which makes 201 ids per message.
                    // With 500 chunks and none held, the batches are 1-201, 202-402 and 403-500.
                    for (int i = 1; i <= chunkHolder.getContent()
                            .getChunkSize(); i++) {
                        if (!chunkHolder.dataChunkMap.containsKey(i)) {
                            intContainer.getStream().add(i);
                        }
                        if (intContainer.getStream().size() > 200) {
                            downloadDataChunk(
                                    intContainer, chunkHolder,
                                    chunkHolder.getContent().getId());
                            intContainer = new IntContainer();
                        }
                    }
                    // Sends the remainder, which is empty when every chunk is already present.
                    downloadDataChunk(intContainer, chunkHolder,
                            chunkHolder.getContent().getId());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The IntContainer lists the wanted chunk ids, and the request goes out under the holder's
     * request id, not a new one.
     */
    private void downloadDataChunk(IntContainer intContainer, ChunkHolder chunkHolder,
                                   String contentID) {
        var messageDtoMap = new EnumMap<DTOType, AbstractDTO>(DTOType.class);
        messageDtoMap.put(intContainer.getType(), intContainer);
        var signal = new SignalingType(SignalingType.Event.GET,
                SignalingType.Tag.CMS, DTOType.DATA_CHUNK);
        messageDtoMap.put(signal.getType(), signal);
        var getRequest = new GetRequest(0L,
                30, contentID,
                DTOType.FILE_CONTENT);
        messageDtoMap.put(getRequest.getType(), getRequest);
        networkManager.sendMessage(signal, messageDtoMap,
                chunkHolder.requestId, null);
    }

    private void continueUpload() {
        for (var chunkHolder : chunkHolderMap.values()) {
            // Only holders that are not fully acknowledged, have had no acknowledgement for over
            // 300 ms and have content qualify; download holders are excluded by their uploaded
            // flag.
            if(chunkHolder.isUploadIdle() && chunkHolder.getContent() != null) {
                try {
                    uploadDataChunk(chunkHolder.getContent());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void uploadDataChunk(FileContent fileContent) {
        // Sends every chunk not yet acknowledged. Nothing is sent when there is no holder, as
        // after a failed createFileChunks or a finished transfer.
        var chunkHolder = chunkHolderMap.get(fileContent.getId());
        if(chunkHolder != null)
            chunkHolder
                    .dataChunkMap.values().stream()
                    .filter(chunk -> !chunk.isTransmitted())
                    .forEach(dataChunk ->
                            uploadDataChunk(dataChunk, fileContent));
    }

    /**
     * Each send gets a fresh request id and its own callback, stored before sending so the
     * callback is in place before any reply. Errors are ignored, so the chunk stays unacknowledged
     * until a later resend.
     */
    private void uploadDataChunk(DataChunk dataChunk, FileContent fileContent) {
        try {
            Callback<DataChunk> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // The chunk is looked up by the signal's target type, and a reply for a holder
                    // that has already been removed is ignored.
                    var sentChunk =
                            (DataChunk) message.dtoMap().get(message.signal().getTarget());
                    if (sentChunk != null) {
                        var chunkHolder = chunkHolderMap.get(sentChunk.getContentId());
                        if (chunkHolder != null) {
                            chunkHolder.dataChunkMap.get(sentChunk.getChunkId())
                                    .setTransmitted(true);
                            chunkHolder.refreshSentTime();
                            verifyTransmission(message, chunkHolder);
                        }
                    }
                }
                @Override
                public void onError(String msg) { }
            };

            var signal =
                    new SignalingType(SignalingType.Event.UPLOAD,
                            SignalingType.Tag.CMS, DTOType.DATA_CHUNK);
            var dtoMap = new EnumMap<DTOType, AbstractDTO>(DTOType.class);
            dtoMap.put(dataChunk.getType(), dataChunk);
            dtoMap.put(signal.getType(), signal);
            // Only chunk 1 carries the FileContent metadata along with its bytes.
            if(dataChunk.getChunkId() == 1)
                dtoMap.put(fileContent.getType(), fileContent);
            long requestId = idGen.incrementAndGet();
            callbackMap.put(requestId, callback);
            networkManager.sendMessage(signal, dtoMap, requestId, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The upload is complete when the number of acknowledged chunks equals the chunk count, for
     * example on the third acknowledgement of a 3-chunk file. Duplicate acknowledgements add
     * nothing because the flag is kept per chunk.
     */
    private void verifyTransmission(PeerMessage message,
                                       ChunkHolder chunkHolder) {
        var chunkCount = chunkHolder.dataChunkMap.values().stream()
                .filter(DataChunk::isTransmitted)
                .count();
        if (chunkCount == chunkHolder.getContent().getChunkSize()) {
            chunkHolder.uploaded.set(true);
            collectAndSend(message, chunkHolder, SignalingType.Event.UPLOAD);
        }
    }

    /**
     * Waits until metadata gives the expected count, then completes once the map holds exactly
     * that many distinct chunk ids.
     */
    private void verifyDownload(PeerMessage message,
                                    ChunkHolder chunkHolder) {
        if(chunkHolder.getContent() == null)
            return;
        if (chunkHolder.dataChunkMap.size() ==
                chunkHolder.getContent().getChunkSize()) {
            chunkHolder.downloaded.set(true);
            collectAndSend(message, chunkHolder, SignalingType.Event.GET);
        }
    }

    /**
     * The callback gets one stream and the cache is written from a second, fresh one. Only then is
     * the holder removed, so later chunks or ticks for this id find nothing to complete. The cache
     * write also runs size maintenance on this thread.
     */
    private void collectAndSend(PeerMessage message, ChunkHolder chunkHolder,
                                SignalingType.Event event) {
        chunkHolder.getContent().setData(toChunkStream(chunkHolder));
        var signal = new SignalingType(event, SignalingType.Tag.CMS,
                DTOType.FILE_CONTENT);
        var messageDtoMap = new EnumMap<DTOType, AbstractDTO>(DTOType.class);
        messageDtoMap.put(chunkHolder.getContent().getType(),
                chunkHolder.getContent());
        messageDtoMap.put(signal.getType(), signal);
        chunkHolder.callback.onSuccess(new PeerMessage(signal, messageDtoMap,
                message.call()));
        cache.cache(chunkHolder.getContent(), toChunkStream(chunkHolder));
        chunkHolderMap.remove(chunkHolder.getContent().getId());
    }

    /**
     * Sorting by chunk id puts the bytes back in file order whatever the arrival order. Each call
     * builds new streams over the chunk arrays, so each returned stream can be read to the end on
     * its own.
     */
    private static InputStream toChunkStream(ChunkHolder chunkHolder) {
        var chunkList = chunkHolder.dataChunkMap.values().stream()
                .sorted(Comparator.comparingInt(DataChunk::getChunkId))
                .map(ch -> new ByteArrayInputStream(ch.getChunkData())).toList();
        return new SequenceInputStream(Collections.enumeration(chunkList));
    }

    public void stop() {
        // Lets a running tick finish but schedules no further ones.
        if(executor != null)
            executor.shutdown();
    }

    /**
     * Per-content transfer state. Both timestamps start at construction time, so a new holder is
     * not idle until 210 ms for downloads or 300 ms for uploads pass without activity.
     */
    private static class ChunkHolder {
        /**
         * Held atomically because handleContentMessage can set it while the scheduled thread reads
         * it.
         */
        final AtomicReference<FileContent> content;
        final Callback<?> callback;
        final Long requestId;
        final Map<Integer, DataChunk> dataChunkMap;
        final AtomicLong chunkReceived;
        final AtomicLong chunkSent;
        final AtomicBoolean downloaded;
        final AtomicBoolean uploaded;

        public ChunkHolder(FileContent fileContent, Callback<?> callback, long requestId) {
            this.downloaded = new AtomicBoolean(false);
            this.uploaded = new AtomicBoolean(false);
            this.content = new AtomicReference<>();
            this.content.set(fileContent);
            this.callback = callback;
            this.requestId = requestId;
            this.chunkReceived = new AtomicLong();
            this.chunkSent = new AtomicLong();
            long now = System.currentTimeMillis();
            chunkReceived.set(now);
            chunkSent.set(now);
            this.dataChunkMap = new ConcurrentHashMap<>();
        }
        private void refreshReceivedTime() {
            chunkReceived.set(System.currentTimeMillis());
        }
        private void refreshSentTime() {
            chunkSent.set(System.currentTimeMillis());
        }

        /**
         * For example, with the last chunk received at time t, the holder is idle from t+211 ms
         * until downloaded is set.
         */
        private boolean isDownloadIdle() {
            return !downloaded.get()
                    && (System.currentTimeMillis() - chunkReceived.get() > 210);
        }

        private boolean isUploadIdle() {
            return !uploaded.get() && (System.currentTimeMillis() - chunkSent.get() > 300);
        }

        public FileContent getContent() {
            return content.get();
        }

        public void setContent(FileContent fileContent) {
           this.content.set(fileContent);
        }
    }

}
