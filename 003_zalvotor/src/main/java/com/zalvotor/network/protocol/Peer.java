/*
 * Keeps one registration with a remote server alive and routes its traffic to calls. The
 * constructor schedules run() every 900 ms; each tick resends unanswered frames, sends a PING, and
 * calls exit() if no full frame has arrived within the inactivity timeout. Incoming full frames
 * pass through handleIncomingFullFrame: frames for the registration itself go to the current state
 * object, and others go to the Call that owns the destination number. Outgoing frames go through
 * sendFrame. Those needing an ACK or a reply stay in two queues until setFrameAckd or
 * setFrameReplied removes them, or until retries run out.
 */
package com.zalvotor.network.protocol;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.api.CallListener;
import com.zalvotor.network.protocol.api.PeerListener;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrameSubclass;
import com.zalvotor.network.protocol.frame.full.signaling.ie.AccessHash;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Jwt;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Username;
import com.zalvotor.network.protocol.state.AbstractPeerState;
import com.zalvotor.network.protocol.state.peer.RegSent;
import com.zalvotor.network.protocol.state.peer.Releasing;
import com.zalvotor.network.protocol.state.peer.Unregistered;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles communication with one remote peer the user has registered against.
 */
public class Peer implements Runnable {
    private static final String TAG = Peer.class.getSimpleName();
    private final String peerName;

    private final Long username;
    private final byte[] token;

    /**
     * Base call number of this peer. Its calls use peerSourceCallNumber + index, where the index
     * runs from 1 to maxNumberOfCalls - 1.
     */
    private final short peerSourceCallNumber;
    /**
     * Stays 0 until the first full frame arrives. Then it holds the remote side's base number,
     * rounded down by getPeersSourceCallNumber.
     */
    private final AtomicInteger remotePeerSourceCallNumber = new AtomicInteger();

    // Sequence numbers
    private final AtomicInteger iSeqNumber = new AtomicInteger();
    /**
     * getOSeqNo reads this and advances it on every call, so each frame built with it takes the
     * next number.
     */
    private final AtomicInteger oSeqNumber = new AtomicInteger();

    // Registration timestamps and parameters
    private final AtomicLong peerLastRegisteredTimestamp = new AtomicLong();
    /**
     * Timestamp carried by the last frame handled at peer level. handleIncomingFullFrameForPeer
     * compares against it to decide whether iSeqNumber advances.
     */
    private final AtomicLong lastReceivedFrameTimestamp = new AtomicLong();
    private final AtomicLong lastFullFrameReceivedTimestamp = new AtomicLong();
    private final AtomicLong pingLastRun = new AtomicLong(0);
    private final AtomicInteger regRefresh = new AtomicInteger(Constants.PEER_REGISTRATION_REFRESH);
    private final int maxNumberOfCalls;
    /**
     * Round-robin counter for choosing call slots. Starting at 3 means the first call gets index
     * 3.
     */
    private final AtomicInteger nextSourceCallNumber = new AtomicInteger(3);
    private final AtomicInteger numberOfActiveCalls = new AtomicInteger();

    private final InetSocketAddress remotePeersAddress;
    private final PeerListener peerListener;
    private final CallListener callListener;
    private final Connection socketService;
    private final Manager manager;
    private final ScheduledFuture<?> scheduledFuture;
    private final ScheduledExecutorService executorService;

    private final AtomicReference<AbstractPeerState> peerState = new AtomicReference<>();
    /**
     * Keyed by frame timestamp. Two frames queued with the same timestamp share one entry, and the
     * later one replaces the earlier.
     */
    private final Map<Long, FullFrame> frameQueueAwaitingAck = new ConcurrentHashMap<>();
    /**
     * Keyed by subclass, so only one frame per subclass can wait for a reply. A new PING replaces
     * an older unanswered PING.
     */
    private final Map<Long, FullFrame> frameQueueAwaitingReply = new ConcurrentHashMap<>();
    private final Map<Integer, Call> activeCalls = new ConcurrentHashMap<>();
    private final AtomicBoolean threadRunning = new AtomicBoolean(false);

    protected Peer(long username, byte[] token, int maxNumberOfCalls, PeerListener peerListener,
                   CallListener callListener, short peerSourceCallNumber, InetSocketAddress remotePeersAddress,
                   Connection socket, Manager manager, ScheduledExecutorService executorService) {
        this.peerName = String.format("peer-%d", peerSourceCallNumber);
        this.peerListener = peerListener;
        this.callListener = callListener;
        this.peerSourceCallNumber = peerSourceCallNumber;
        this.remotePeersAddress = remotePeersAddress;
        this.username = username;
        this.token = token;
        this.maxNumberOfCalls = maxNumberOfCalls;
        // Set slightly in the past so that getLastRegisteredTimestamp returns a positive elapsed
        // time on its first call, at least 5 ms.
        this.peerLastRegisteredTimestamp.set(System.currentTimeMillis() - 5);
        // Marks construction as the last activity, so checkActivity gives the server the full
        // inactivity timeout to answer.
        this.lastFullFrameReceivedTimestamp.set(System.currentTimeMillis() - 3);
        this.manager = manager;
        this.socketService = socket;
        this.executorService = executorService;
        this.threadRunning.set(true);
        // The first tick runs 1200 ms after construction. Later ticks start 900 ms after the
        // previous one ends.
        this.scheduledFuture = executorService.scheduleWithFixedDelay(this, 1200, 900, TimeUnit.MILLISECONDS);
        setPeerState(new Unregistered(this));
    }

    public void register() throws RuntimeException {
        // Resetting to Unregistered first lets clear() run on whatever state was active before a
        // new REGREQ goes out.
        setPeerState(new Unregistered(this));
        try {
            SignalingFrame frame = new SignalingFrame(peerSourceCallNumber, false, (short) 0,
                    this.getLastRegisteredTimestamp(), this.getOSeqNo(), this.getISeqNo(), SignalingFrameSubclass.REGREQ);
            frame.addInformationElement(new Username(this.username));
            frame.addInformationElement(new Jwt(this.token));
            frame.addInformationElement(accessHash());
            // The state moves to RegSent before the frame is sent, so a reply that arrives quickly
            // is already handled by RegSent.
            this.setPeerState(new RegSent(this));
            // The REGREQ waits in the reply queue under its subclass and is resent from run()
            // until setFrameReplied removes it.
            this.sendFrame(frame, false, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send REGREQ frame to server:", e);
            throw new RuntimeException("Failed to connect to server");
        }
    }

    private AccessHash accessHash() throws Exception {
        // The AES session key is encrypted with the RSA key. The key ID goes with it so the
        // receiver knows which RSA key was used.
        byte[] hash = manager.rsaEncryptor().encrypt(manager.aesEncryptor().getKey());
        return new AccessHash(manager.rsaEncryptor().getKeyID(), hash);
    }

    public void refreshRegister(SignalingFrame signalingFrame) throws RuntimeException {
        // Both counters are reset before the frame is built. The new REGREQ carries outbound 0 and
        // inbound 0, and the next outbound frame then gets 1.
        this.resetOSeqNo();
        this.resetISeqNo();
        try {
            // Unlike register(), this addresses the frame to the source call number of the frame
            // being answered.
            SignalingFrame frame = new SignalingFrame(peerSourceCallNumber, false, signalingFrame.getSourceCallNumber(),
                    this.getLastRegisteredTimestamp(), this.getOSeqNo(), this.getISeqNo(), SignalingFrameSubclass.REGREQ);
            frame.addInformationElement(new Username(this.username));
            frame.addInformationElement(new Jwt(token));
            frame.addInformationElement(accessHash());
            this.setPeerState(new RegSent(this));
            this.sendFrame(frame, false, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to resend REGREQ frame to server:", e);
            throw new RuntimeException("Failed to reconnect to server");
        }
    }

    public void unregister() throws RuntimeException {
        this.setPeerState(new Releasing(this));
        try {
            SignalingFrame frame = new SignalingFrame(peerSourceCallNumber, false, (short) remotePeerSourceCallNumber.get(),
                    this.getLastRegisteredTimestamp(), (short) 0, (short) 0, SignalingFrameSubclass.REGREL);
            frame.addInformationElement(new Username(this.username));
            this.sendFrame(frame, false, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send REGREL frame to server:", e);
            throw new RuntimeException("Failed to disconnect from server");
        }
    }

    public void exit() {
        // Running calls are copied to a list first, because stopCall may lead to callStopped,
        // which removes entries from activeCalls.
        activeCalls.values().stream().filter(call -> call != null && call.running()).toList().forEach(Call::stopCall);
        scheduledFuture.cancel(true);
        peerListener.onPeerDisconnected(this);
        // Clearing the flag last makes any tick already queued return at once, and makes
        // disconnected() report true.
        threadRunning.set(false);
    }

    public boolean disconnected() {
        return !threadRunning.get();
    }

    @Override
    public void run() {
        if (!threadRunning.get())
            return;
        try {
            // Any exception stops the remaining steps for this tick only. It is logged and the
            // schedule continues.
            retransmitFramesAwaitingAck();
            retransmitFramesAwaitingReply();
            handlePing();
            checkActivity();
        } catch (Exception e) {
            Log.w(TAG, "run:", e);
        }
    }

    public boolean sendFrame(FullFrame frame, boolean requiresAck, boolean requiresReply) {
        try {
            socketService.sendFrame(frame, this);
            // The retransmit deadline is set only after a successful send. If the send throws,
            // nothing is queued and false is returned.
            frame.updateNextRetransmitTimestamp();
            // An ACK requirement takes precedence, so a frame asking for both is queued only for
            // the ACK.
            if (requiresAck) {
                this.frameQueueAwaitingAck.put(frame.getTimestamp(), frame);
            } else if (requiresReply) {
                this.frameQueueAwaitingReply.put((long) frame.getSubclass(), frame);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Could not send a FullFrame to peer: " + frame, e);
        }
        return false;
    }

    // If destination callNumber is equal or lower than the callNumber that was
    // set at creation, this is a frame for the peer. Otherwise, the frame is
    // for one of the calls owned by the peer.
    void handleIncomingFullFrame(FullFrame receivedFrame) {
        if (receivedFrame == null)
            return;
        // The first frame fixes the remote base number. Later frames never change it, because it
        // is no longer 0.
        if (this.getRemoteSourceCallNumber() == 0) {
            this.setRemoteSourceCallNumber(getPeersSourceCallNumber(receivedFrame.getSourceCallNumber()));
        }
        if (receivedFrame.getDestinationCallNumber() <= peerSourceCallNumber) {
            handleIncomingFullFrameForPeer(receivedFrame);
        } else {
            handleIncomingFullFrameForCall(receivedFrame);
        }
        // Refreshed after handling, for frames routed to calls as well as to the peer itself,
        // which keeps checkActivity from timing out.
        lastFullFrameReceivedTimestamp.set(System.currentTimeMillis());
    }

    private void handleIncomingFullFrameForPeer(FullFrame receivedFrame) {
        // Advance the inbound sequence number only for frames not older than the last one received
        if (receivedFrame.getTimestamp() >= this.lastReceivedFrameTimestamp.get()) {
            // Frames with a lower timestamp than the last one, such as late retransmissions, still
            // reach the state object but do not advance the inbound count.
            this.iSeqNumber.getAndIncrement();
        }
        this.lastReceivedFrameTimestamp.set(receivedFrame.getTimestamp());

        this.peerState.get().receiveFrame(receivedFrame);
    }

    private void handleIncomingFullFrameForCall(FullFrame receivedFrame) {
        // The index is the destination minus this peer's base. For example, with a base of 32,
        // destination 35 gives index 3. Indexes 0 or below, and indexes of maxNumberOfCalls or
        // above, are rejected.
        int callIndex = receivedFrame.getDestinationCallNumber() - peerSourceCallNumber;
        if (callIndex > 0 && callIndex < maxNumberOfCalls) {
            Call call = activeCalls.get(callIndex);
            if (call != null) {
                call.receiveFrame(receivedFrame);
            } else {
                Log.w(TAG, String.format("Received frame={%s} for unknown callIndex={%d}", receivedFrame, callIndex));
            }
        } else {
            Log.i(TAG, String.format("Received a FullFrame={%s} for call with invalid callNumber={%d}",
                    receivedFrame, receivedFrame.getDestinationCallNumber()));
        }
    }

    private short getPeersSourceCallNumber(short sourceCallNumber) {
        // Rounds down to a multiple of the constant. For example, if the constant were 16, source
        // 35 would give index 3 and return 32.
        short callIndex = (short) (sourceCallNumber % Constants.PEER_MAX_NUMBER_OF_CALLS);
        return (short) (sourceCallNumber - callIndex);
    }

    private void retransmitFramesAwaitingAck() throws IOException {
        Iterator<Map.Entry<Long, FullFrame>> it = frameQueueAwaitingAck.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, FullFrame> longFullFrameEntry = it.next();
            FullFrame retryFrame = longFullFrameEntry.getValue();
            long now = System.currentTimeMillis();
            // Only frames whose deadline has passed are touched. Each one is either given up or
            // resent once per tick.
            if (retryFrame.getNextRetransmitTimestamp() <= now) {
                retryFrame.setRetransmitted(true);
                // A frame is abandoned when either limit is reached: the retry count, or the total
                // age since it was first sent locally. The listener is told, and the entry is
                // removed through the iterator.
                if (retryFrame.getRetransmitCount() >= Constants.TRANSMISSION_MAX_RETRIES) {
                    Log.e(TAG, String.format("Did not receive an ACK for frame={%s} after {%d} retries", retryFrame, retryFrame.getRetransmitCount()));
                    this.peerListener.onPeerRetransmitError(this, retryFrame);
                    it.remove();
                } else if (retryFrame.getLocalTimestamp() + Constants.TRANSMISSION_RETRY_MAX_MS <= now) {
                    Log.e(TAG, String.format("Did not receive an ACK for frame={%s} after {%d} ms", retryFrame, now - retryFrame.getLocalTimestamp()));
                    this.peerListener.onPeerRetransmitError(this, retryFrame);
                    it.remove();
                } else {
                    // Resending pushes the deadline forward and counts the attempt, so the retry
                    // limit is eventually reached if no ACK comes.
                    socketService.sendFrame(retryFrame, this);
                    retryFrame.updateNextRetransmitTimestamp();
                    retryFrame.incRetransmitCount();
                }
            }
        }
    }

    private void retransmitFramesAwaitingReply() throws IOException {
        Iterator<Map.Entry<Long, FullFrame>> it = frameQueueAwaitingReply.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, FullFrame> longFullFrameEntry = it.next();
            FullFrame retryFrame = longFullFrameEntry.getValue();
            long now = System.currentTimeMillis();
            // Same give-up and resend policy as retransmitFramesAwaitingAck, but it reports
            // through onPeerReplyError.
            if (retryFrame.getNextRetransmitTimestamp() <= now) {
                retryFrame.setRetransmitted(true);
                if (retryFrame.getRetransmitCount() >= Constants.TRANSMISSION_MAX_RETRIES) {
                    Log.e(TAG, String.format("Did not receive a REPLY for frame={%s} after {%d} retries", retryFrame, retryFrame.getRetransmitCount()));
                    this.peerListener.onPeerReplyError(this, retryFrame);
                    it.remove();
                } else if (retryFrame.getLocalTimestamp() + Constants.TRANSMISSION_RETRY_MAX_MS <= now) {
                    Log.e(TAG, String.format("Did not receive a REPLY for frame={%s} after {%d} ms", retryFrame, now - retryFrame.getLocalTimestamp()));
                    this.peerListener.onPeerReplyError(this, retryFrame);
                    it.remove();
                } else {
                    socketService.sendFrame(retryFrame, this);
                    retryFrame.updateNextRetransmitTimestamp();
                    retryFrame.incRetransmitCount();
                }
            }
        }
    }

    private void handlePing() {
        // pingLastRun starts at 0, so the first tick always sends a PING.
        if ((pingLastRun.get() + Constants.CALL_TIME_BETWEEN_PINGS) < System.currentTimeMillis()) {
            this.sendFrame(new SignalingFrame(this.getSourceCallNumber(), false, this.getRemoteSourceCallNumber(),
                            this.getLastRegisteredTimestamp(), this.getOSeqNo(), this.getISeqNo(), SignalingFrameSubclass.PING),
                    false, true);
            pingLastRun.set(System.currentTimeMillis());
        }
    }

    private void checkActivity() {
        // The limit is measured from the last full frame of any kind. A quiet server leads to
        // exit(), which stops all calls.
        if ((System.currentTimeMillis() - this.getLastFullFrameReceivedTimestamp()) > Constants.PEER_INACTIVITY_TIMEOUT_IN_MS) {
            this.exit();
        }
    }

    public Call createCall(long number, boolean chat) {
        if (numberOfActiveCalls.get() >= maxNumberOfCalls) {
            Log.w(TAG, String.format("Cannot create call, activeCalls={%d}, maximum={%d}", numberOfActiveCalls.get(), maxNumberOfCalls));
            return null;
        } else {
            // At most maxNumberOfCalls - 3 slots are tried. For example, with a maximum of 8 and
            // the counter at 3, the indexes tried are 3, 4, 5, 6 and 7. The counter then wraps to
            // index 0, which is skipped.
            for (int i = 0; i < (maxNumberOfCalls - 3); i++) {
                int callIndex = nextSourceCallNumber.getAndIncrement() % maxNumberOfCalls;
                // In int arithmetic this test is just callIndex > 0. It keeps index 0, the peer's
                // own number, from being used as a call.
                if ((peerSourceCallNumber + callIndex) > peerSourceCallNumber) {
                    if (activeCalls.get(callIndex) == null) {
                        short sourceCallNumber = (short) (peerSourceCallNumber + callIndex);
                        Call call = new Call(this, sourceCallNumber, number, chat);
                        activeCalls.put(callIndex, call);
                        // The listener is attached after the call is stored, so the call can
                        // already be found through activeCalls.
                        call.setCallListener(this.callListener);
                        numberOfActiveCalls.getAndIncrement();
                        Log.d(TAG, "New call created: " + call);
                        return activeCalls.get(callIndex);
                    }
                }
            }
        }
        Log.w(TAG, String.format("Failed to create new call, numberOfActiveCalls={%d}, max={%d}", numberOfActiveCalls.get(), maxNumberOfCalls));
        return null;
    }

    public Call getActiveChatCall() {
        // Returns the first linked call found. The iteration order of a ConcurrentHashMap does not
        // say which one that is when several are linked.
        return activeCalls.values().stream().filter(call -> call != null && call.getCallState().isLinked()).findFirst().orElse(null);
    }

    public int getNumberOfActiveCalls() {
        return numberOfActiveCalls.get();
    }

    public short getISeqNo() {
        return (short) iSeqNumber.get();
    }

    public void resetISeqNo() {
        iSeqNumber.set(0);
    }

    public short getOSeqNo() {
        // Every read consumes a number. Each call to this getter gives the next value, cast to
        // short.
        return (short) oSeqNumber.getAndIncrement();
    }

    public void resetOSeqNo() {
        oSeqNumber.set(0);
    }

    public void setPeerState(AbstractPeerState peerState) {
        try {
            // If clear() throws, the error is logged and ignored, so the new state is still
            // installed.
            if (this.peerState.get() != null)
                this.peerState.get().clear();
        } catch (Throwable e) {
            Log.e(TAG, "Error clearing peer state:", e);
        }
        this.peerState.set(peerState);
    }

    public void setFrameReplied(long subclass, FullFrame frame) {
        // A missing key is not an error. A duplicate or late reply just leaves the queue unchanged
        // and is logged.
        if (frameQueueAwaitingReply.containsKey(subclass)) {
            frameQueueAwaitingReply.remove(subclass);
        } else {
           Log.d(TAG, String.format("Cannot remove replied frame={%s} for subclass={%d} from queue with {%d} items", frame, subclass, frameQueueAwaitingReply.size()));
        }
    }

    public void setFrameAckd(long timestamp, FullFrame frame) {
        if (frameQueueAwaitingAck.containsKey(timestamp)) {
            frameQueueAwaitingAck.remove(timestamp);
        } else {
            Log.d(TAG, String.format("Cannot remove ack'd frame={%s} from queue with {%d} items", frame, frameQueueAwaitingAck.size()));
        }
    }

    public long getLastRegisteredTimestamp() {
        // Returns the elapsed milliseconds since the last reset, not a clock time. This is the
        // value put into outgoing frames.
        return System.currentTimeMillis() - peerLastRegisteredTimestamp.get();
    }

    public void resetPeerLastRegisteredTimestamp() {
        peerLastRegisteredTimestamp.set(System.currentTimeMillis());
    }

    public long getLastFullFrameReceivedTimestamp() {
        return this.lastFullFrameReceivedTimestamp.get();
    }

    public ScheduledExecutorService getExecutorService() {
        return executorService;
    }

    public short getSourceCallNumber() {
        return peerSourceCallNumber;
    }

    public InetSocketAddress getRemotePeersAddress() {
        return remotePeersAddress;
    }

    public PeerListener getPeerListener() {
        return peerListener;
    }

    // Releases the slot held by a stopped call
    void callStopped(Call call) {
        // Uses the same index arithmetic and range check as handleIncomingFullFrameForCall. Only a
        // call with a valid index frees its slot and lowers the active count.
        int callIndex = call.getSourceCallNumber() - peerSourceCallNumber;
        if (callIndex > 0 && callIndex < maxNumberOfCalls) {
            activeCalls.remove(callIndex);
            numberOfActiveCalls.getAndDecrement();
        } else {
            Log.w(TAG, String.format("Cannot remove call={%s} from open calls, non-existent", call));
        }
    }

    void startCallThreadForCall(Call call) {
        // Each call gets its own periodic task on the shared executor, with the same 1200 ms first
        // delay and 900 ms spacing as the peer. The future is handed to the call so the call can
        // keep it.
        ScheduledFuture<?> scheduledFuture = executorService.scheduleWithFixedDelay(call, 1200, 900, TimeUnit.MILLISECONDS);
        call.setScheduledFuture(scheduledFuture);
    }

    // Encrypts frame data with the manager's AES encryptor
    byte[] encrypt(byte[] data) throws Exception {
        // Uses the same AES encryptor whose key was sent, RSA-encrypted, in the REGREQ access
        // hash.
        return manager.aesEncryptor().encrypt(data);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return manager.aesEncryptor().decrypt(data);
    }

    public long getUsername() {
        return username;
    }

    public byte[] getToken() {
        return token;
    }

    public int getMaxNumberOfCalls() {
        return maxNumberOfCalls;
    }

    public int getRegRefresh() {
        return regRefresh.get();
    }

    public void setRegRefresh(int refresh) {
        regRefresh.set(refresh);
    }

    public short getRemoteSourceCallNumber() {
        // Cast back to short, the width in which it was stored by setRemoteSourceCallNumber.
        return (short) remotePeerSourceCallNumber.get();
    }

    public void setRemoteSourceCallNumber(short sourceCallNumber) {
        remotePeerSourceCallNumber.set(sourceCallNumber);
    }

    @Override
    public String toString() {
        // Includes only the name built from the base call number.
        return "Peer{ peerName='" + peerName + "' }";
    }
}
