/*
 * Owns one non-blocking UDP channel, bound to an ephemeral local port, and moves frames between it
 * and peers. Outgoing frames are serialized, prefixed with an 8-byte CRC32 of their bytes and sent
 * under a lock. A single-thread scheduler runs Receiver every 12 ms. Receiver drains all waiting
 * datagrams, drops those whose checksum does not match, and parses full frames by a type byte. It
 * then hands each frame to the Peer that the Manager maps to the sender's address. start must be
 * called before anything is received, and stop ends polling and closes the channel.
 */
package com.zalvotor.network.protocol;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.frame.Frame;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrame;
import com.zalvotor.network.protocol.frame.full.ContainerFrame;
import com.zalvotor.network.protocol.frame.full.TextFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.util.ByteBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

final class Connection {
    private static final String TAG = Connection.class.getSimpleName();
    private final Manager manager;
    /**
     * Prevents start from scheduling the receiver twice; each Receiver run also checks it and
     * returns early once it is cleared.
     */
    private final AtomicBoolean threadRunning = new AtomicBoolean(false);
    private final DatagramChannel udpChannel;
    private final ScheduledExecutorService receiverExecutorService;
    /**
     * Serializes concurrent sendFrame calls on the shared channel.
     */
    private final ReentrantLock senderLock = new ReentrantLock();

    public Connection(final Manager manager) throws IOException {
        this.manager = manager;
        this.udpChannel = DatagramChannel.open();
        // Binding to null picks an ephemeral port on the wildcard address.
        this.udpChannel.socket().bind(null);
        // Non-blocking mode makes receive return null when nothing is waiting, so each polling run
        // can finish.
        this.udpChannel.configureBlocking(false);
        this.receiverExecutorService = Executors.newSingleThreadScheduledExecutor();
    }


    /**
     * shutdown does not interrupt a run already in progress. The cleared flag stops later runs,
     * and closing the channel makes a pending receive fail with a ClosedChannelException that
     * Receiver logs.
     */
    public void stop() {
        threadRunning.set(false);
        receiverExecutorService.shutdown();
        try {
            udpChannel.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once stop has shut the executor down, scheduling again is rejected, so a Connection cannot
     * be restarted.
     */
    public void start() {
        if (!threadRunning.get()) {
            final Runnable receiver = new Receiver(3);
            // First poll after 300 ms, then every 12 ms; on a single thread the runs never
            // overlap.
            receiverExecutorService.scheduleAtFixedRate(receiver, 300, 12, TimeUnit.MILLISECONDS);
            threadRunning.set(true);
        }
    }

    /**
     * The datagram is the checksum followed by the serialized frame, so a 20-byte frame goes out
     * as 28 bytes. Serialization and checksumming happen outside the lock, and IOException from
     * the send reaches the caller.
     */
    public void sendFrame(final Frame frame, final Peer remotePeer) throws IOException {
        final byte[] data = frame.serialize();
        final long checksum = ByteBuffer.getCRC32Checksum(data);
        final com.zalvotor.util.ByteBuffer byteBuffer = new com.zalvotor.util.ByteBuffer(8 + data.length);
        byteBuffer.put64bits(checksum);
        byteBuffer.putBytes(data);
        final java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(byteBuffer.getBuffer());
        senderLock.lock();
        try {
            udpChannel.send(bb, remotePeer.getRemotePeersAddress());
        } finally {
            senderLock.unlock();
        }
    }

    private class Receiver implements Runnable {
        /**
         * Datagrams larger than 1212 bytes are cut off by receive, which leaves at most 1204 bytes
         * of frame data.
         */
        private final java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(1212);
        private final int id;

        public Receiver(int id) {
            this.id = id;
        }

        @Override
        public void run() {
            if (!threadRunning.get()) {
                return;
            }
            try {
                buffer.clear();
                InetSocketAddress remotePeersSocketAddress;
                while((remotePeersSocketAddress = (InetSocketAddress)udpChannel.receive(buffer)) != null) {
                    // After receive, position equals the number of bytes received, checksum
                    // included.
                    handleReceivedData(buffer.array(), buffer.position(), remotePeersSocketAddress);
                    buffer.clear();
                }
            } catch (ClosedChannelException e) {
                Log.e(TAG, "Received ClosedChannelException, id=" + id);
            } catch (Exception e) {
                Log.w(TAG, "Caught exception in worker thread, id=" + id, e);
            }
        }

        /**
         * The first 8 bytes are read as the sent checksum and the following length - 8 bytes as
         * frame data. The checksum is recomputed over that data, and on a mismatch the datagram is
         * dropped.
         */
        private void handleReceivedData(byte[] buffer, int length, final InetSocketAddress remotePeersSocketAddress) throws Exception {
            final com.zalvotor.util.ByteBuffer byteBuffer = new com.zalvotor.util.ByteBuffer(buffer);
            final long checksumReceived = byteBuffer.get64bits();

            final byte[] data = byteBuffer.getBytes(length - 8);
            final long checksumCalculated = ByteBuffer.getCRC32Checksum(data);
            if (checksumReceived != checksumCalculated) {
                Log.d(TAG, "Invalid checksum from " + remotePeersSocketAddress.getAddress().getHostAddress());
                return;
            }
            // A set high bit in the first data byte marks a full frame; every other frame is
            // dropped.
            if ((data[0] & 0x80) != 0) {
                handleFullFrame(data, data.length, remotePeersSocketAddress);
            } else {
                Log.w(TAG, "Other Frames are not supported yet!");
            }
        }

        /**
         * Rejects data shorter than the full-frame header, picks the frame class from the byte at
         * index 10, and drops unknown types. Frames from addresses with no registered Peer are
         * also dropped.
         */
        private void handleFullFrame(byte[] buffer, int length, final InetSocketAddress remotePeersSocketAddress) throws Exception {
            if (buffer.length < FullFrame.HEADER_LENGTH) {
                Log.w(TAG, String.format("Received FullFrame with only {%d} bytes, expected 12 bytes minimum, discarding...", buffer.length));
                return;
            }
            Frame fullFrame;
            // A byte cast to short is sign-extended, so values from 0x80 upwards become negative.
            final short subclass = (short)buffer[10];
            switch (subclass) {
                case CallControlFrame.TYPE:
                    fullFrame = new CallControlFrame(buffer, length);
                    break;
                case ContainerFrame.TYPE:
                    fullFrame = new ContainerFrame(buffer, length);
                    break;
                case SignalingFrame.TYPE:
                    fullFrame = new SignalingFrame(buffer, length);
                    break;
                case TextFrame.TYPE:
                    fullFrame = new TextFrame(buffer, length);
                    break;
                default:
                    Log.w(TAG, "Invalid FullFrame type " + subclass + ", discarding...");
                    return;
            }
            final Peer peer = manager.getPeer(remotePeersSocketAddress);
            if (peer != null) {
                peer.handleIncomingFullFrame((FullFrame)fullFrame);
            } else {
                Log.d(TAG, "getPeer(remoteAddress) returns null " + remotePeersSocketAddress + ", discarding...");
            }
        }
    }
}
