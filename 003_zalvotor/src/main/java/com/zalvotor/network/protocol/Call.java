/*
 * Tracks one outgoing call or chat session with a remote peer. It builds outgoing frames stamped
 * with strictly increasing millisecond timestamps and sequence numbers, and hands them to the Peer
 * for sending. Frames that need an ACK are queued by timestamp, and frames that need a reply are
 * queued by subclass. Each run() call resends queued frames until they are matched by setFrameAckd
 * or setFrameReplied, or until their retry limits run out. Incoming frames enter through
 * receiveFrame, which advances the inbound sequence number and passes the frame to the current
 * state object. startCall begins the call; stopCall or callStoppedByState end it and report back
 * to the Peer.
 */
package com.zalvotor.network.protocol;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.api.CallListener;
import com.zalvotor.network.protocol.exception.CallException;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrameSubclass;
import com.zalvotor.network.protocol.frame.full.ContainerFrame;
import com.zalvotor.network.protocol.frame.full.TextFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrameSubclass;
import com.zalvotor.network.protocol.frame.full.signaling.ie.CalledContext;
import com.zalvotor.network.protocol.frame.full.signaling.ie.CalledNumber;
import com.zalvotor.network.protocol.frame.full.signaling.ie.CallingNumber;
import com.zalvotor.network.protocol.state.AbstractCallState;
import com.zalvotor.network.protocol.state.call.Initial;
import com.zalvotor.network.protocol.state.call.Waiting;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class Call implements Runnable {
    private static final String TAG = Call.class.getSimpleName();
    private final short sourceCallNumber;
    /**
     * Stays 0 until setDestinationCallNumber is called, and is narrowed to short whenever a frame
     * is built.
     */
    private final AtomicInteger destinationCallNumber = new AtomicInteger();
    private final Long calledNumber;
    private final Long callingNumber;
    /**
     * Epoch milliseconds taken 5 ms before construction, so elapsed-time values computed from it
     * start at 5 or more.
     */
    private final long timestampCall;
    /**
     * Timestamp of the last incoming full frame, which decides whether the next one advances
     * iSeqNumber.
     */
    private final AtomicLong timestampLastReceivedFrame = new AtomicLong();
    /**
     * Holds the last value handed out by getTimestampFull, which keeps outgoing timestamps
     * strictly increasing.
     */
    private final AtomicLong timestampLastSentFrame = new AtomicLong();
    /**
     * Starts at 0, so the first run() while running performs a retransmission pass at once.
     */
    private final AtomicLong retransmitLastRun = new AtomicLong();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * The only constructor shown sets this to true, and startCall refuses to run when it is false.
     */
    private final boolean outgoing;
    private final boolean chat;

    private final AtomicReference<ScheduledFuture<?>> scheduledFuture = new AtomicReference<>();

    private final Peer peer;

    private final AtomicReference<AbstractCallState> abstractCallState = new AtomicReference<>();
    private final AtomicReference<CallListener> callListener = new AtomicReference<>();

    /**
     * Inbound counter; it is copied into every outgoing frame and grows by one for each incoming
     * frame newer than the previous one.
     */
    private final AtomicInteger iSeqNumber = new AtomicInteger();
    /**
     * Outbound counter; getOSeqNoAndIncrement hands out its current value, then advances it.
     */
    private final AtomicInteger oSeqNumber = new AtomicInteger();

    private final ConcurrentHashMap<Long, FullFrame> frameQueueAwaitingAck = new ConcurrentHashMap<>();
    /**
     * Keyed by subclass, so only one frame per subclass can wait for a reply; queuing a second one
     * replaces the first.
     */
    private final ConcurrentHashMap<Long, FullFrame> frameQueueAwaitingReply = new ConcurrentHashMap<>();

    /**
     * The call starts in the Initial state with iSeqNumber at 1 and oSeqNumber at 0; the calling
     * number is the peer's username.
     */
    public Call(final Peer peer, final short sourceCallNumber, final long calledNumber, final boolean chat) {
        this.peer = peer;
        this.sourceCallNumber = sourceCallNumber;
        this.destinationCallNumber.set(0);
        this.callingNumber = peer.getUsername();
        this.calledNumber = calledNumber;
        this.abstractCallState.set(new Initial(this));
        this.timestampCall = System.currentTimeMillis() - 5;
        this.outgoing = true;
        this.chat = chat;
        iSeqNumber.incrementAndGet();
    }

    /**
     * Precondition: the call is outgoing. The running flag is set before the peer starts the
     * call's thread so that the first run() does not skip its work. The NEW frame carries the
     * calling and called numbers, plus a context element for chats. It waits for a reply rather
     * than an ACK, and any failure is rethrown as CallException.
     */
    public void startCall() throws CallException {
        if (!outgoing) {
            Log.w(TAG, "Failed! Please create a new call");
            return;
        }
        running.set(true);
        peer.startCallThreadForCall(this);
        setCallState(new Waiting(this));
        try {
            // The destination call number comes from the peer's remote source call number, because
            // destinationCallNumber is still 0 at this point.
            final SignalingFrame newFrame = new SignalingFrame(
                    sourceCallNumber,
                    false,
                    peer.getRemoteSourceCallNumber(),
                    getTimestampFull(),
                    getOSeqNoAndIncrement(),
                    getISeqNo(),
                    SignalingFrameSubclass.NEW
            );
            newFrame.addInformationElement(new CallingNumber(callingNumber));
            newFrame.addInformationElement(new CalledNumber(calledNumber));
            if (chat) {
                newFrame.addInformationElement(new CalledContext("m"));
            }
            sendFrame(newFrame, false, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create a new call with exception: ", e);
            throw new CallException("Failed to start call");
        }
    }

    /**
     * Moves the call to Waiting and sends HANGUP so that it waits for an ACK. It then cancels the
     * scheduled task, notifies the listener, clears running and tells the peer that the call
     * stopped.
     */
    public void stopCall() {
        setCallState(new Waiting(this));
        final CallControlFrame newFrame = new CallControlFrame(
                sourceCallNumber,
                false,
                (short)destinationCallNumber.get(),
                getTimestampFull(),
                getOSeqNoAndIncrement(),
                getISeqNo(),
                CallControlFrameSubclass.HANGUP
        );
        sendFrame(newFrame, true, false);
        if (scheduledFuture.get() != null) {
            // cancel(true) may interrupt the task if it is running at that moment.
            scheduledFuture.get().cancel(true);
        }
        if (callListener.get() != null) {
            callListener.get().callHangup(this);
        }
        running.set(false);
        peer.callStopped(this);
    }

    /**
     * Does the same teardown as stopCall without sending HANGUP, and returns the state to Initial
     * after clearing running.
     */
    public void callStoppedByState() {
        if (scheduledFuture.get() != null) {
            scheduledFuture.get().cancel(true);
        }
        if (callListener.get() != null) {
            callListener.get().callHangup(this);
        }
        running.set(false);
        setCallState(new Initial(this));
        peer.callStopped(this);
    }

    /**
     * An ACK whose timestamp matches nothing in the queue removes nothing, and then the instanceof
     * test fails. Only container frames report success, using the request ID attached in
     * sendRawData.
     */
    public void setFrameAckd(SignalingFrame signalingFrame) {
        // ACKs are matched by timestamp, which getTimestampFull keeps apart for each frame.
        final FullFrame sentFrame = frameQueueAwaitingAck.remove(signalingFrame.getTimestamp());
        if (sentFrame instanceof ContainerFrame) {
            callListener.get().onMessageSent(this, sentFrame.getRequestId());
        }
    }

    /**
     * Removes the single frame waiting on this subclass; if none is waiting, nothing happens.
     */
    public void setFrameReplied(long subclass) {
        frameQueueAwaitingReply.remove(subclass);
    }

    /**
     * Does nothing unless running. If run() is scheduled periodically, catching every exception
     * here stops one failure from ending the later runs.
     */
    @Override
    public void run() {
        try {
            if (this.running.get()) {
                long now = System.currentTimeMillis();
                // Limits passes to one per 1200 ms: after a pass at 10000, the next pass happens
                // only once now exceeds 11200.
                if (retransmitLastRun.get() + Constants.CALL_TIME_BETWEEN_RETRANSMITS < now) {
                    retransmitFrames();
                    retransmitLastRun.set(now);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Call run:", e);
        }
    }

    boolean running() {
        return this.running.get();
    }

    /**
     * A frame arriving with the same or an older timestamp, such as a duplicate, leaves iSeqNumber
     * unchanged. The stored timestamp is still overwritten by that frame's timestamp. A null frame
     * is ignored.
     */
    private void handleIncomingFullFrame(FullFrame fullFrame) {
        if (fullFrame != null) {
            if (fullFrame.getTimestamp() > timestampLastReceivedFrame.get()) {
                iSeqNumber.incrementAndGet();
            }
            timestampLastReceivedFrame.set(fullFrame.getTimestamp());
            abstractCallState.get().receiveFrame(fullFrame);
        }
    }

    /**
     * The ACK queue is handled before the reply queue, within the same pass.
     */
    private void retransmitFrames() {
        retransmitFramesAwaitingAck();
        retransmitFramesAwaitingReply();
    }

    /**
     * Frames whose next retransmit time has not arrived are skipped. The others are resent while
     * they have fewer than 9 retries and were sent less than 18000 ms ago by their local
     * timestamp. Otherwise they are dropped, and for container frames the listener hears of the
     * failure. For example, a frame at retry count 9 is dropped even if only 10 s old.
     */
    private void retransmitFramesAwaitingAck() {
        for (Iterator<Map.Entry<Long, FullFrame>> it = frameQueueAwaitingAck.entrySet().iterator(); it.hasNext(); ) {
            FullFrame retryFrame = it.next().getValue();
            long now = System.currentTimeMillis();
            if (retryFrame.getNextRetransmitTimestamp() > now) {
                continue;
            }
            retryFrame.setRetransmitted(true);
            if ((retryFrame.getRetransmitCount() < Constants.TRANSMISSION_MAX_RETRIES)
                    && (retryFrame.getLocalTimestamp() + Constants.TRANSMISSION_RETRY_MAX_MS > now)) {
                Log.d(TAG, String.format("Retransmit ACK {%d} for frame={%s}", retryFrame.getRetransmitCount(), retryFrame));
                // Sent with both await flags false so the frame is not queued a second time; its
                // entry stays under the original key.
                this.sendFrame(retryFrame, false, false);
                retryFrame.incRetransmitCount();
            } else {
                Log.e(TAG, String.format("No ACK for frame={%s} after {%d} retries and {%d} ms", retryFrame, retryFrame.getRetransmitCount(), now - retryFrame.getLocalTimestamp()));
                if (retryFrame instanceof ContainerFrame) {
                    callListener.get().onMessageSendingError(this, retryFrame.getRequestId());
                }
                // Removing through the map's own iterator is allowed on a ConcurrentHashMap while
                // it is being iterated.
                it.remove();
            }
        }
    }

    /**
     * Same retry rules as the ACK queue, but an expired frame is only logged and removed, with no
     * listener callback.
     */
    private void retransmitFramesAwaitingReply() {
        for (final Iterator<Map.Entry<Long, FullFrame>> it = frameQueueAwaitingReply.entrySet().iterator(); it.hasNext(); ) {
            FullFrame retryFrame = it.next().getValue();
            long now = System.currentTimeMillis();
            if (retryFrame.getNextRetransmitTimestamp() > now) {
                continue;
            }
            retryFrame.setRetransmitted(true);
            if ((retryFrame.getRetransmitCount() < Constants.TRANSMISSION_MAX_RETRIES)
                    && (retryFrame.getLocalTimestamp() + Constants.TRANSMISSION_RETRY_MAX_MS > now)) {
                Log.d(TAG, String.format("Retransmit REPLY {%d} for frame={%s}", retryFrame.getRetransmitCount(), retryFrame));
                this.sendFrame(retryFrame, false, false);
                retryFrame.incRetransmitCount();
            } else {
                Log.e(TAG, String.format("No REPLY for frame={%s} after {%d} retries and {%d} ms", retryFrame, retryFrame.getRetransmitCount(), now - retryFrame.getLocalTimestamp()));
                it.remove();
            }
        }
    }

    public Peer getPeer() {
        return peer;
    }

    /**
     * Narrowed to short, so the value wraps: an inner count of 32768 is sent as -32768.
     */
    public short getISeqNo() {
        return (short)iSeqNumber.get();
    }

    public void resetISeqNo() {
        iSeqNumber.set(0);
    }

    /**
     * Post-increment: the first frame built after a reset gets 0.
     */
    public short getOSeqNoAndIncrement() {
        return (short)oSeqNumber.getAndIncrement();
    }

    /**
     * Reads the next outbound number without using it up.
     */
    public short getOSeqNoUnchanged() {
        return (short)oSeqNumber.get();
    }

    public void resetOSeqNo() {
        oSeqNumber.set(0);
    }

    public short getSourceCallNumber() {
        return sourceCallNumber;
    }

    public short getDestinationCallNumber() {
        return (short)destinationCallNumber.get();
    }

    public void setDestinationCallNumber(final short destinationCallNumber) {
        this.destinationCallNumber.set(destinationCallNumber);
    }

    public void setScheduledFuture(final ScheduledFuture<?> scheduledFuture) {
        this.scheduledFuture.set(scheduledFuture);
    }

    public AbstractCallState getCallState() {
        return abstractCallState.get();
    }

    public void setCallState(final AbstractCallState callState) {
        abstractCallState.set(callState);
        Log.d(TAG, "Client: new call state for srcCN " + sourceCallNumber + " is " + callState.getClass().getSimpleName());
    }

    public CallListener getCallListener() {
        return callListener.get();
    }

    public void setCallListener(final CallListener callListener) {
        this.callListener.set(callListener);
    }

    public long getCalledNumber() {
        return calledNumber;
    }

    public long getCallingNumber() {
        return callingNumber;
    }

    /**
     * Allowed only while the state is linked; otherwise it throws. The text frame waits for an
     * ACK, and the method never returns false.
     */
    public boolean sendText(final String msg) throws Exception {
        if (getCallState().isLinked()) {
            final TextFrame frame = new TextFrame(sourceCallNumber, false, (short) destinationCallNumber.get(), getTimestampFull(), getOSeqNoAndIncrement(), getISeqNo(), msg);
            this.sendFrame(frame, true, false);
            return true;
        } else {
            throw new IllegalStateException("The call " + sourceCallNumber + " is currently not sending text messages.");
        }
    }

    /**
     * The payload is encrypted by the peer before framing. The request ID is attached so that a
     * later ACK or a failed retry can report which request it was.
     */
    public boolean sendRawData(final byte[] serializedContainer, final long requestID) throws Exception {
        if (getCallState().isLinked()) {

            final ContainerFrame frame = new ContainerFrame(sourceCallNumber, false, (short) destinationCallNumber.get(), getTimestampFull(), getOSeqNoAndIncrement(), getISeqNo(), peer.encrypt(serializedContainer));
            frame.setRequestId(requestID);
            this.sendFrame(frame, true, false);
            return true;
        } else {
            throw new IllegalStateException("The call " + sourceCallNumber + " is currently not sending raw data.");
        }
    }

    public void receiveFrame(final FullFrame fullFrame) {
        handleIncomingFullFrame(fullFrame);
    }

    /**
     * Queues a frame only if the peer reports the send succeeded. When both flags are true, only
     * the ACK queue is used. The peer is called with both flags false because the waiting is
     * tracked here.
     */
    public void sendFrame(final FullFrame fullFrame, final boolean awaitAckFrame, final boolean awaitReplyFrame) {
        if (peer.sendFrame(fullFrame, false, false)) {
            if (awaitAckFrame) {
                frameQueueAwaitingAck.put(fullFrame.getTimestamp(), fullFrame);
            } else if (awaitReplyFrame) {
                frameQueueAwaitingReply.put((long) fullFrame.getSubclass(), fullFrame);
            }
        }
    }

    public long getTimestampFull() {
        // Milliseconds since call start, e.g. 1234 ms after construction gives 1239 because of the
        // 5 ms offset; a frame sent in the same millisecond as the one before gets the next one.
        return timestampLastSentFrame.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() - timestampCall));
    }

    /**
     * Keeps the low 16 bits of the elapsed milliseconds, so it wraps every 65536 ms: an elapsed
     * 70000 gives 4464.
     */
    public int getTimestampMini() {
        return (int)((System.currentTimeMillis() - timestampCall) & 0xffff);
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isChat() {
        return chat;
    }

    public boolean canSendMessage() {
        return getCallState().isLinked();
    }

    public boolean isLinked() {
        return getCallState().isLinked();
    }

    @Override
    public String toString() {
        return String.format("Call(sourceCallNumber=%d, destinationCallNumber=%d, callingNumber=%d)", sourceCallNumber, destinationCallNumber.get(), callingNumber);
    }
}
