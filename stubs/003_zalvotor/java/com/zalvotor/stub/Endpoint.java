package com.zalvotor.stub;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOFactory;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RequestID;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrameSubclass;
import com.zalvotor.network.protocol.frame.full.ContainerFrame;
import com.zalvotor.network.protocol.frame.full.TextFrame;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrameSubclass;
import com.zalvotor.network.protocol.frame.full.signaling.ie.AccessHash;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Cause;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Jwt;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Refresh;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Username;
import com.zalvotor.security.AESEncryptor;
import com.zalvotor.util.ByteBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the product's services (see ServiceStandIn): the service side of the
 * client's UDP protocol on one port, built on the client's own frame, codec and cipher classes.
 * Each datagram is the 8-byte CRC32 of the frame, then the frame. A client registers (REGREQ with
 * its user, its token under the session key and the session key under the services' RSA key; the
 * answer is REGACK or REGREJ), opens a call (NEW, answered by ACCEPT) and sends its requests in
 * container frames, encrypted with the session key. Every container frame is acknowledged and its
 * request handed to the service once (a repeat of the call's sequence number is only acknowledged
 * again); each reply goes back in its own container frame. Frames sent
 * here are not retransmitted: the client's own retransmission covers its requests.
 */
final class Endpoint implements Runnable {

    private static final String TAG = Endpoint.class.getSimpleName();
    /** The service's peer call number; its calls take the numbers after it. */
    private static final short PEER = 25;
    private static final int MAX_DATAGRAM = 1212;

    private final String name;
    private final InetSocketAddress address;
    private final Identity identity;
    private final ServiceKey key;
    private final Service service;
    private final Map<InetSocketAddress, Session> sessions = new ConcurrentHashMap<>();
    private final long start = System.currentTimeMillis();
    private DatagramSocket socket;
    private Thread thread;

    /** One registered client: its user, session key and calls. */
    private static final class Session {
        long userId;
        long linkedAt;
        AESEncryptor aes;
        short oSeqNo;
        final Map<Short, Short> calls = new HashMap<>();
        /** The sequence numbers of the container frames answered on each call, since its NEW. */
        final Map<Short, Set<Short>> answered = new HashMap<>();
    }

    Endpoint(String name, InetSocketAddress address, Identity identity, ServiceKey key, Service service) {
        this.name = name;
        this.address = address;
        this.identity = identity;
        this.key = key;
        this.service = service;
    }

    void start() throws IOException {
        socket = new DatagramSocket(address);
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        socket.close();
        // The port is free once the thread has left its receive, so that a new endpoint can take it.
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Whether the user opened a call here at or after the given time.
     */
    boolean linkedSince(long userId, long since) {
        return sessions.values().stream().anyMatch(session -> session.userId == userId && session.linkedAt >= since);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                receive((InetSocketAddress) packet.getSocketAddress(), Arrays.copyOf(buffer, packet.getLength()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    Log.w(TAG, name + ": dropped a datagram", e);
                }
            }
        }
    }

    private void receive(InetSocketAddress from, byte[] datagram) throws Exception {
        ByteBuffer in = new ByteBuffer(datagram);
        long checksum = in.get64bits();
        byte[] data = in.getBytes(datagram.length - 8);
        if (checksum != ByteBuffer.getCRC32Checksum(data) || data.length < FullFrame.HEADER_LENGTH || (data[0] & 0x80) == 0) {
            return;
        }
        Session session = sessions.computeIfAbsent(from, address -> new Session());
        switch (data[10]) {
            case SignalingFrame.TYPE -> signaling(from, session, new SignalingFrame(data, data.length));
            case ContainerFrame.TYPE -> container(from, session, new ContainerFrame(data, data.length));
            case CallControlFrame.TYPE -> {
                CallControlFrame frame = new CallControlFrame(data, data.length);
                ack(from, session, frame);
                if (frame.getCallControlSubclass() == CallControlFrameSubclass.HANGUP) {
                    session.calls.remove(frame.getSourceCallNumber());
                }
            }
            case TextFrame.TYPE -> ack(from, session, new TextFrame(data, data.length));
            default -> {
            }
        }
    }

    private void signaling(InetSocketAddress from, Session session, SignalingFrame frame) throws Exception {
        SignalingFrameSubclass subclass = frame.getSignalingSubclass();
        if (subclass == null) {
            return;
        }
        switch (subclass) {
            case REGREQ -> register(from, session, frame);
            case REGREL -> {
                reply(from, session, frame, PEER, SignalingFrameSubclass.REGACK);
                sessions.remove(from);
            }
            case PING, POKE -> reply(from, session, frame, PEER, SignalingFrameSubclass.PONG);
            case LAGRQ -> reply(from, session, frame, PEER, SignalingFrameSubclass.LAGRP);
            case NEW -> {
                if (session.userId == 0) {
                    reply(from, session, frame, PEER, SignalingFrameSubclass.REJECT);
                } else {
                    short call = session.calls.computeIfAbsent(frame.getSourceCallNumber(),
                            number -> (short) (PEER + 1 + session.calls.size() % (PEER - 1)));
                    session.answered.remove(frame.getSourceCallNumber());
                    reply(from, session, frame, call, SignalingFrameSubclass.ACCEPT);
                    session.linkedAt = System.currentTimeMillis();
                }
            }
            default -> {
            }
        }
    }

    private void register(InetSocketAddress from, Session session, SignalingFrame frame) throws Exception {
        String refusal = null;
        long userId = ((Username) frame.getInformationElement(InformationElementType.USERNAME)).getUsername();
        if (frame.hasInformationElement(InformationElementType.ACCESS_HASH)) {
            AccessHash hash = (AccessHash) frame.getInformationElement(InformationElementType.ACCESS_HASH);
            if (hash.getKeyId() == key.getId()) {
                session.aes = new AESEncryptor();
                session.aes.setKey(key.decrypt(hash.getHash()));
            } else {
                refusal = "Unknown key " + hash.getKeyId();
            }
        }
        if (refusal == null) {
            try {
                byte[] token = session.aes.decrypt(((Jwt) frame.getInformationElement(InformationElementType.JWT_RESULT)).getToken());
                refusal = identity.accepts(userId, token) ? null : "Invalid token";
            } catch (Exception e) {
                refusal = "Unreadable token";
            }
        }
        SignalingFrame answer = frame(session, PEER, frame.getSourceCallNumber(), frame.getTimestamp(), frame.getOSeqNo(),
                refusal == null ? SignalingFrameSubclass.REGACK : SignalingFrameSubclass.REGREJ);
        if (refusal == null) {
            session.userId = userId;
            answer.addInformationElement(new Refresh(180));
        } else {
            session.userId = 0;
            answer.addInformationElement(new Cause(refusal));
            Log.i(TAG, name + ": refused user " + userId + ": " + refusal);
        }
        send(from, answer);
    }

    private void container(InetSocketAddress from, Session session, ContainerFrame frame) throws Exception {
        ack(from, session, frame);
        if (session.userId == 0 || !session.calls.containsKey(frame.getSourceCallNumber())
                || !session.answered.computeIfAbsent(frame.getSourceCallNumber(), call -> new HashSet<>()).add(frame.getOSeqNo())) {
            return;
        }
        Map<DTOType, AbstractDTO> request = DTOFactory.getDTOs(new ByteBuffer(session.aes.decrypt(frame.getIncomingData())));
        SignalingType signal = (SignalingType) request.get(DTOType.SIGNALING_TYPE);
        RequestID requestId = (RequestID) request.get(DTOType.REQUEST_ID);
        if (signal == null || requestId == null) {
            return;
        }
        for (List<AbstractDTO> reply : service.answer(session.userId, signal, request)) {
            ByteBuffer payload = new ByteBuffer(MAX_DATAGRAM);
            for (AbstractDTO dto : reply) {
                dto.serialize(payload);
            }
            requestId.serialize(payload);
            byte[] encrypted = session.aes.encrypt(Arrays.copyOf(payload.getBuffer(), payload.getPosition()));
            send(from, new ContainerFrame(frame.getDestinationCallNumber(), false, frame.getSourceCallNumber(), clock(),
                    session.oSeqNo++, frame.getOSeqNo(), encrypted));
        }
    }

    /** Acknowledges a frame with its own timestamp. */
    private void ack(InetSocketAddress from, Session session, FullFrame frame) throws IOException {
        send(from, frame(session, frame.getDestinationCallNumber(), frame.getSourceCallNumber(), frame.getTimestamp(),
                frame.getOSeqNo(), SignalingFrameSubclass.ACK));
    }

    private void reply(InetSocketAddress from, Session session, FullFrame frame, short source, SignalingFrameSubclass subclass)
            throws IOException {
        send(from, frame(session, source, frame.getSourceCallNumber(), frame.getTimestamp(), frame.getOSeqNo(), subclass));
    }

    private SignalingFrame frame(Session session, short source, short destination, long timestamp, short iSeqNo,
                                 SignalingFrameSubclass subclass) {
        return new SignalingFrame(source, false, destination, timestamp, session.oSeqNo++, iSeqNo, subclass);
    }

    private void send(InetSocketAddress to, FullFrame frame) throws IOException {
        byte[] data = frame.serialize();
        ByteBuffer out = new ByteBuffer(8 + data.length);
        out.put64bits(ByteBuffer.getCRC32Checksum(data));
        out.putBytes(data);
        if (out.getPosition() > MAX_DATAGRAM) {
            Log.w(TAG, name + ": a reply of " + out.getPosition() + " bytes exceeds the client's " + MAX_DATAGRAM);
        }
        socket.send(new DatagramPacket(out.getBuffer(), out.getPosition(), to));
    }

    private long clock() {
        return System.currentTimeMillis() - start;
    }
}
