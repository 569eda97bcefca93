/*
 * Runs a real client Manager against the in-process ServiceStandIn over loopback and watches what
 * it reports through a Recorder, which implements both listener interfaces. Each callback of
 * interest appends a short string to the events queue. The test thread takes these in order with
 * next(), which waits up to eight seconds and yields null on timeout, so an assertion fails
 * instead of the test hanging. A connected peer starts a message call on the shared executor. The
 * third test waits for that call, sends parameter requests through it, and matches
 * acknowledgements and decoded replies by request id.
 */
package com.zalvotor.network.protocol;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOFactory;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RequestID;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.protocol.api.CallListener;
import com.zalvotor.network.protocol.api.PeerListener;
import com.zalvotor.network.protocol.frame.Frame;
import com.zalvotor.security.AESEncryptor;
import com.zalvotor.security.RSAEncryptor;
import com.zalvotor.stub.ServiceStandIn;
import com.zalvotor.util.ByteBuffer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The client's protocol classes (Manager, Peer, Call) against the service stand-in on loopback.
 */
class ProtocolTest {

    /**
     * Filled from the client's callback threads and drained by the test thread, so it must be a
     * thread-safe blocking queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * The same single-thread executor is handed to every Manager and also runs the test's
     * register, call-start and send tasks, one after another.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ServiceStandIn services = new ServiceStandIn(line -> { });
    private Manager manager;

    /** Records what the peer and its calls report; a connected peer opens a message call. */
    private final class Recorder implements PeerListener, CallListener {
        @Override
        public void onPeerConnected(Peer peer) {
            events.add("connected");
            // The call is created and started on the executor, not inside the callback. Any
            // exception there becomes a "call failed" event, so the test sees it rather than a
            // lost task.
            executor.execute(() -> {
                try {
                    peer.createCall(1818, true).startCall();
                } catch (Exception e) {
                    events.add("call failed");
                }
            });
        }

        @Override
        public void onPeerRejected(Peer peer) {
            events.add("rejected");
        }

        @Override
        public void onPeerDisconnected(Peer peer) {
        }

        @Override
        public void onPeerRetransmitError(Peer peer, Frame frame) {
        }

        @Override
        public void onPeerReplyError(Peer peer, Frame frame) {
        }

        @Override
        public void onRemoteStatusReceived(Peer peer, long remoteID, InetSocketAddress address) {
        }

        @Override
        public void callHangup(Call call) {
        }

        @Override
        public void textReceived(Call call, String text) {
        }

        @Override
        public void rawDataReceived(Call call, byte[] data) {
            // Decodes the reply's bytes into DTOs by type. The request id and the signalling
            // target must both be present, or a null is dereferenced here.
            Map<DTOType, AbstractDTO> reply = DTOFactory.getDTOs(new ByteBuffer(data));
            events.add("reply " + ((RequestID) reply.get(DTOType.REQUEST_ID)).getRequestId() + " "
                    + ((SignalingType) reply.get(DTOType.SIGNALING_TYPE)).getTarget());
        }

        @Override
        public void onMessageSent(Call call, long requestId) {
            events.add("acknowledged " + requestId);
        }

        @Override
        public void onMessageSendingError(Call call, long requestId) {
        }
    }

    private Peer peer(String token) throws Exception {
        Properties config = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/config.properties")) {
            config.load(in);
        }
        RSAEncryptor rsa = new RSAEncryptor();
        rsa.initPublicKey(config.getProperty("sec.enc.rsa.pub.key"));
        rsa.setKeyID(Integer.parseInt(config.getProperty("sec.enc.rsa.pub.key.id")));
        // Each peer gets a fresh AES key. The token is encrypted with it and given to the Manager
        // together with the RSA public key and its id from config.properties.
        AESEncryptor aes = new AESEncryptor();
        aes.generateKey();
        Recorder recorder = new Recorder();
        // manager is replaced on every call; stop() shuts down whichever was made last.
        manager = new Manager(333, aes.encrypt(token.getBytes(StandardCharsets.UTF_8)), rsa, aes, recorder, recorder, executor);
        return manager.createNewPeer(new InetSocketAddress(ServiceStandIn.HOST, ServiceStandIn.PARAMETER_PORT));
    }

    private String next() throws InterruptedException {
        // Returns null after eight seconds without an event.
        return events.poll(8, TimeUnit.SECONDS);
    }

    @AfterEach
    void stop() {
        // Runs after every test, so each test must have called peer() first.
        manager.shutdown();
        executor.shutdownNow();
        services.stop();
    }

    @Test
    void registrationIsAcceptedWithTheTokenAndRejectedWithAnother() throws Exception {
        services.start();
        Peer peer = peer("333");
        // register runs on the executor, so its outcome arrives only as an event.
        executor.execute(peer::register);
        assertEquals("connected", next());

        // The same setup with the token "334" is rejected, while "333" above is accepted.
        Peer stranger = peer("334");
        executor.execute(stranger::register);
        assertEquals("rejected", next());
    }

    @Test
    void registrationIsRetransmittedUntilTheServiceAnswers() throws Exception {
        Peer peer = peer("333");
        executor.execute(peer::register);
        // Nothing listens yet; the request goes out again every 900 ms.
        assertNull(events.poll(2, TimeUnit.SECONDS));
        // Starting the service late is enough: a retransmitted request is answered without a new
        // register call.
        services.start();
        assertEquals("connected", next());
    }

    @Test
    void repliesCarryTheIdOfTheirRequest() throws Exception {
        services.start();
        Peer peer = peer("333");
        executor.execute(peer::register);
        assertEquals("connected", next());
        // The chat call is created asynchronously after the connected event, so its presence is
        // polled every 50 ms for up to five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (peer.getActiveChatCall() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        Call call = peer.getActiveChatCall();
        assertNotNull(call);
        for (DTOType target : List.of(DTOType.COUNTRY, DTOType.CURRENCY)) {
            // Three DTOs go in this order: what to get, a page request, and the request id. The
            // request id is the target's own type code, so each reply can be matched to its
            // request.
            ByteBuffer request = new ByteBuffer(64);
            new SignalingType(SignalingType.Event.GET, SignalingType.Tag.PARAMETER, target).serialize(request);
            new GetRequest(0, 10, null).serialize(request);
            new RequestID(target.getType()).serialize(request);
            executor.execute(() -> {
                try {
                    // Only the bytes written so far are sent, not the whole 64-byte buffer. The
                    // same type code is passed as the id that the acknowledgement reports.
                    call.sendRawData(Arrays.copyOf(request.getBuffer(), request.getPosition()), target.getType());
                } catch (Exception e) {
                    events.add("send failed");
                }
            });
        }
        // Each request is acknowledged and answered (an empty list: END_OF_STREAM) under its own id.
        List<String> seen = List.of(next(), next(), next(), next());
        // The four events may come in any order, since the acknowledgements and replies of the two
        // requests can interleave. 302 and 303 are the type codes of COUNTRY and CURRENCY.
        assertTrue(seen.containsAll(List.of("acknowledged 302", "acknowledged 303",
                "reply 302 COUNTRY", "reply 303 CURRENCY")), seen.toString());
    }
}
