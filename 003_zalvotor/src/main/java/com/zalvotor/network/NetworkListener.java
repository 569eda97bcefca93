package com.zalvotor.network;

import com.zalvotor.network.protocol.Peer;

/**
 * Receives application-level events forwarded from the network manager.
 */
public interface NetworkListener {

	/**
	 * Callback for raw data message
	 * 
	 * @param peerMessage
	 *            received message
	 */
	void onMessageReceived(PeerMessage peerMessage);

	/**
	 * Callback when peer wrong auth data
	 * 
	 * @param peer
	 *            owning peer
	 */
	void onPeerRejected(Peer peer);

	/**
	 * Callback peer disconnected
	 * 
	 * @param peer
	 *            owning peer
	 */
	void onPeerDisconnected(Peer peer);
}
