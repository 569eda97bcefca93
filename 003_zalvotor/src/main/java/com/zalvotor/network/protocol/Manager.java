/*
 * Creates and starts the UDP Connection when constructed and keeps the registry of Peers, one for
 * each remote host and port. Each peer holds a distinct base source call number. The Connection
 * looks peers up by sender address to deliver incoming frames. createNewPeer allocates and
 * registers a peer, deletePeer unregisters it, and shutdown stops the socket. The credentials,
 * listeners and executor are passed into every new Peer, and the encryptors are available to
 * package code.
 */
package com.zalvotor.network.protocol;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.api.CallListener;
import com.zalvotor.network.protocol.api.PeerListener;
import com.zalvotor.security.AESEncryptor;
import com.zalvotor.security.RSAEncryptor;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;

public class Manager {

    private static final String TAG = Manager.class.getSimpleName();
    private final Connection socketService;
    private final ReentrantLock reentrantLock = new ReentrantLock();
    /**
     * Keys take the form host_port, as built by getRemoteID.
     */
    private final Map<String, Peer> remoteAddressToPeerMap = new ConcurrentHashMap<>();
    /**
     * Maps each base source call number that is in use to its address key; a key present here
     * marks that base as taken.
     */
    private final Map<Short, String> srcCallNumToAddressMap = new ConcurrentHashMap<>();
    private final Long username;
    private final byte[] token;
    private final RSAEncryptor rsaEncryptor;
    private final AESEncryptor aesEncryptor;
    private final PeerListener peerListener;
    private final CallListener callListener;
    private final ScheduledExecutorService executorService;


    public Manager(final long username, final byte[] token, final RSAEncryptor rsaEncryptor, final AESEncryptor aesEncryptor, final PeerListener peerListener, final CallListener callListener, final ScheduledExecutorService executorService) throws Exception {
        this.username = username;
        this.token = token;
        this.rsaEncryptor = rsaEncryptor;
        this.aesEncryptor = aesEncryptor;
        this.peerListener = peerListener;
        this.callListener = callListener;
        this.executorService = executorService;
        this.socketService = new Connection(this);
        this.socketService.start();
    }

    /**
     * Scans the bases 25, 50, up to 2475, which is 99 slots, and uses the first one not in use.
     * Holding the lock means two callers cannot take the same base or write the two maps in
     * between each other. It returns null once all 99 slots are taken.
     */
    public Peer createNewPeer(final InetSocketAddress remoteAddress) {
        final String remoteAddressID = getRemoteID(remoteAddress);
        reentrantLock.lock();
        try {
            for (short i = Constants.PEER_MAX_NUMBER_OF_CALLS; i < Constants.PEER_MAX_SOURCE_CALL_NUMBER; i += Constants.PEER_MAX_NUMBER_OF_CALLS) {
                if (!srcCallNumToAddressMap.containsKey(i)) {
                    final Peer peer = new Peer(username, token, Constants.PEER_MAX_NUMBER_OF_CALLS, peerListener, callListener, i, remoteAddress, socketService, this, executorService);
                    // An existing peer at the same address is replaced in the address map, and its
                    // source call number is released.
                    final Peer replacedPeer = remoteAddressToPeerMap.put(remoteAddressID, peer);
                    if (replacedPeer != null) {
                        srcCallNumToAddressMap.remove(replacedPeer.getSourceCallNumber());
                    }
                    srcCallNumToAddressMap.put(i, remoteAddressID);
                    return peer;
                }
            }
        } finally {
            reentrantLock.unlock();
        }
        Log.e(TAG, "Failed to create new Peer");
        return null;
    }

    /**
     * Removes the entries only if the peer registered at that address is this very object. A peer
     * already replaced by createNewPeer therefore cannot evict its replacement; it only logs a
     * warning, since its base was released when it was replaced.
     */
    public void deletePeer(final Peer peer) {
        final String remoteAddressID = getRemoteID(peer.getRemotePeersAddress());
        final Peer removedPeer = this.remoteAddressToPeerMap.get(remoteAddressID);
        if (removedPeer != null && peer == removedPeer) {
            this.remoteAddressToPeerMap.remove(remoteAddressID);
            srcCallNumToAddressMap.remove(removedPeer.getSourceCallNumber());
        } else {
            Log.w(TAG, String.format("Tried to remove peer with sourceCallNumber=%d, but is not in list!", peer.getSourceCallNumber()));
        }
    }

    public void shutdown() {
        socketService.stop();
    }

    RSAEncryptor rsaEncryptor() {
        return rsaEncryptor;
    }

    AESEncryptor aesEncryptor() {
        return aesEncryptor;
    }

    /**
     * Returns null for an address with no registered peer.
     */
    protected Peer getPeer(final InetSocketAddress remoteAddress) {
        return remoteAddressToPeerMap.get(getRemoteID(remoteAddress));
    }

    /**
     * An address with host text H and port 4569 gives "H_4569".
     */
    private String getRemoteID(final InetSocketAddress inetAddress) {
        return inetAddress.getAddress().getHostAddress() + "_" + inetAddress.getPort();
    }
}
