package com.zalvotor.network;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOFactory;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RequestID;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.protocol.Call;
import com.zalvotor.network.protocol.Manager;
import com.zalvotor.network.protocol.Peer;
import com.zalvotor.network.protocol.api.CallListener;
import com.zalvotor.network.protocol.api.PeerListener;
import com.zalvotor.network.protocol.frame.Frame;
import com.zalvotor.security.AESEncryptor;
import com.zalvotor.security.RSAEncryptor;
import com.zalvotor.util.ByteBuffer;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Network manager
 */
public final class NetworkManager implements PeerListener, CallListener {

	private static final String TAG = NetworkManager.class.getSimpleName();

	private final AtomicReference<Peer> idmService = new AtomicReference<>();
	private final AtomicReference<Peer> parameterService = new AtomicReference<>();
	private final AtomicReference<Peer> cmsService = new AtomicReference<>();

	private final AtomicReference<Manager> manager = new AtomicReference<>();

	/**
	 * Organisation peers keyed by address; a second add for the same address is ignored.
	 */
	private final Map<String, Peer> orgServiceMap = new ConcurrentHashMap<>();
	/**
	 * Unacknowledged sends keyed by request id, retried by the scheduled task.
	 */
	private final Map<Long, Retransmission> retransmissions = new ConcurrentHashMap<>();

	/**
	 * Starts true and becomes false only after init has queued its setup, so sends before
	 * construction ends are dropped.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(true);

	private final AppContext context;
	private final NetworkListener networkListener;

	private final RSAEncryptor rsaEncryptor;
	private final AESEncryptor aesEncryptor;

	/**
	 * A single thread runs all peer work, so tasks on it never run concurrently.
	 */
	private ScheduledExecutorService executor;

	public NetworkManager(AppContext context, NetworkListener networkListener)
			throws Exception {
		this.context = context;
		this.networkListener = networkListener;

		// The RSA public key and its id come from the configuration; a missing id makes parseInt
		// throw and construction fail.
		this.rsaEncryptor = new RSAEncryptor();
		this.rsaEncryptor.initPublicKey(
				context.getConfiguration().getProperty("sec.enc.rsa.pub.key"));
		this.rsaEncryptor.setKeyID(
				Integer.parseInt(context.getConfiguration().getProperty("sec.enc.rsa.pub.key.id")));

		this.aesEncryptor = new AESEncryptor();
		this.aesEncryptor.generateKey();

		// The token is Base64url-decoded and encrypted with the freshly generated AES key before
		// peers are created.
		init(context.getUserId(),
				aesEncryptor.encrypt(Base64.getUrlDecoder().decode(context.getToken())));

		closed.set(false);
	}

	/**
	 * Initiate all 3 central services.
	 * 
	 * @throws Exception
	 */
	private void init(long username, byte[] token) throws Exception {
		// User ids below 1 are rejected before any thread is started.
		if (username < 1 || token == null)
			throw new RuntimeException("Invalid auth data");

		executor = Executors.newSingleThreadScheduledExecutor();

		executor.execute(() -> {
			try {
				// Create manager
				manager.set(new Manager(username, token, rsaEncryptor, aesEncryptor,
						this, this, executor));

				String iHost = context.getConfiguration().getProperty("idm.service.host");
				String pHost = context.getConfiguration().getProperty("parameter.service.host");
				String cHost = context.getConfiguration().getProperty("cms.service.host");
				// create central services
				idmService.set(manager.get()
						.createNewPeer(new InetSocketAddress(iHost, 3618)));
				parameterService.set(manager.get()
						.createNewPeer(new InetSocketAddress(pHost, 4518)));
				cmsService.set(manager.get()
						.createNewPeer(new InetSocketAddress(cHost, 6318)));
				// register the services after 1200 ms

				executor.schedule(() -> {
					try {
						idmService.get().register();
						parameterService.get().register();
						cmsService.get().register();
					} catch (Exception e) {
						Log.w(TAG, "Server connection error: ", e);
					}
				}, 1200L, TimeUnit.MILLISECONDS);

				initRetransmission();
			} catch (Exception e) {
				Log.w(TAG, "Create services: ", e);
			}
		});
	}

	/**
	 * Add single service to receive and send messages.
	 * 
	 * @param address
	 */
	public void addOrgService(String address) {
		executor.execute(() -> {
			try {
				// Only user ids above 9999, or exactly 333, may add organisation services; others
				// are silently skipped.
				if ((context.getUserId() > 9999 || context.getUserId() == 333)
						&& !orgServiceMap.containsKey(address)) {
					Peer service = manager.get()
							.createNewPeer(new InetSocketAddress(address, 7218));
					if (service != null) {
						service.register();
						orgServiceMap.put(address, service);
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "Org service error: ", e);
			}
		});
	}

	/**
	 * Serialize chain of dtos and send it via network.
	 * 
	 * @param signal
	 * @param message
	 * @param requestId
	 * @param service
	 */
	public void sendMessage(SignalingType signal,
			Map<DTOType, AbstractDTO> message, long requestId, String service) {
		executor.execute(() -> {
			try {
				// If either the IDM or parameter service is down, the listener is told and the
				// message is dropped, not queued. The CMS service is not checked.
				if (idmService.get().disconnected() || parameterService.get().disconnected()) {
					networkListener.onPeerDisconnected(idmService.get().disconnected()
							? idmService.get() : parameterService.get());
					return;
				}
				serializeAndSend(signal, message, requestId, service);
			} catch (Exception e) {
				Log.e(TAG, "Send message:", e);
			}
		});
	}

	/**
	 * Serialize and send data. Only callable from internal executor
	 * 
	 * @param signal
	 * @param message
	 * @param id
	 * @param service
	 * @throws Exception
	 */
	private void serializeAndSend(final SignalingType signal,
			Map<DTOType, AbstractDTO> message, final long id, String service)
			throws Exception {
		ByteBuffer buffer = new ByteBuffer(calcBufferSize(signal, message));
		// DTOs are written in the map's iteration order, followed by the request id trailer.
		for (DTOType dtoType : message.keySet()) {
			message.get(dtoType).serialize(buffer);
		}
		new RequestID(id).serialize(buffer); // This id is not of the same as call
												// id, this is id of request
												// which will be sent to server.
		sendToService(buffer, id, signal, service);
	}

	/**
	 * Calculate buffer size depending of dto map.
	 * 
	 * @param signal
	 * @param message
	 * @return
	 */
	private int calcBufferSize(final SignalingType signal,
			final Map<DTOType, AbstractDTO> message) {
		if (signal.getTarget() == DTOType.SALES_ORDER) {
			Container container = (Container) message.get(DTOType.CONTAINER);
			// Sales orders with more than 21 container entries get 2424 bytes instead of the
			// default 1212.
			if (container != null && container.getDtoSet().size() > 21)
				return 2424; // larger buffer for sales orders with many items
		}
		return 1212; // default buffer size
	}

	/**
	 * Send data to central services.
	 * 
	 * @param buffer
	 * @param requestId
	 * @param signal
	 * @param service
	 */
	private void sendToService(ByteBuffer buffer, long requestId,
			SignalingType signal, String service) {
		Peer peer;
		// All messages are sent to fixed remote id 1818.
		long masterId = 1818L;
		// ORG, INDEX and E_COM go to the organisation peer named by the service; PARAMETER and CMS
		// go to their services; everything else goes to IDM.
		if (signal.getTag() == SignalingType.Tag.ORG
				|| signal.getTag() == SignalingType.Tag.INDEX
				|| signal.getTag() == SignalingType.Tag.E_COM) {
			peer = orgServiceMap.get(service);
		} else {
			if (signal.getTag() == SignalingType.Tag.PARAMETER)
				peer = parameterService.get();
			else if (signal.getTag() == SignalingType.Tag.CMS)
				peer = cmsService.get();
			else
				peer = idmService.get();
		}

		if (peer != null) {
			byte[] data = getRawData(buffer);
			sendRawMessage(peer, masterId, data, requestId, true);
		} else {
			Log.i(TAG, "Peer not found while sending message.");
		}
	}

	/**
	 * Get byte array from buffer, without copying resized space
	 * 
	 * @param buffer
	 * @return
	 */
	private byte[] getRawData(ByteBuffer buffer) {
		// Only bytes up to the write position are sent, e.g. 300 bytes written into a 1212-byte
		// buffer yields 300 bytes.
		int dataLength = buffer.getPosition();
		buffer.setPosition(0);
		return buffer.getBytes(dataLength);
	}

	/**
	 * Send raw data through peer.
	 * 
	 * @param peer
	 * @param remoteId
	 * @param data
	 * @param requestId
	 */
	private void sendRawMessage(Peer peer, long remoteId, byte[] data,
			long requestId, boolean retransmit) {
		try {
			// Once closed, messages are dropped and not queued for retry.
			if (closed.get())
				return;
			Call call = getStartedChatCall(peer, remoteId);
			if (call != null && call.canSendMessage()) {
				call.sendRawData(data, requestId);
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, "Send message:", e);
		}
		// Failed first attempts are queued; retries pass false so they never queue themselves
		// again.
		if (retransmit)
			retransmit(peer, remoteId, data, requestId);
	}

	/**
	 * Create new call in peer
	 * 
	 * @param peer
	 * @param destPeerID
	 * @return call
	 */
	private Call newCall(Peer peer, long destPeerID, boolean chat) {
		return peer.createCall(destPeerID, chat);
	}

	/**
	 * Find the active chat call of the peer or create and start a new one
	 * 
	 * @param peer
	 * @param destPeerID
	 * @return chat call, or null if peer is null or destPeerID is invalid
	 */
	private Call getStartedChatCall(Peer peer, long destPeerID) {
		if (peer == null || destPeerID < 1) return null;
		Call call = null;
		// Reuses the existing chat call if any; otherwise creates and starts one. A start failure
		// is only logged, and the unstarted call is still returned.
		if (peer.getNumberOfActiveCalls() > 0) {
			call = peer.getActiveChatCall();
		}
		if (call == null) {
			Log.d(TAG, "No chat call found. All active calls in peer: " + peer.getNumberOfActiveCalls());
			call = newCall(peer, destPeerID, true);
			try {
				if (call != null) {
					call.startCall();
				}
			} catch (Exception e) {
				Log.e(TAG, "Get chat call: ", e);
			}
		}
		return call;
	}

	/**
	 * Add message to queue, which will be checked if retransmission should be
	 * done.
	 * 
	 * @param peer
	 * @param remoteId
	 * @param data
	 * @param requestId
	 */
	private void retransmit(Peer peer, long remoteId, byte[] data,
			long requestId) {
		// putIfAbsent keeps the original timestamp and count if the same request id is queued
		// again.
		retransmissions.putIfAbsent(requestId, new Retransmission(data, peer,
				remoteId, requestId, System.currentTimeMillis()));
		Log.d(TAG, "Retransmit id: " + requestId);
	}

	/**
	 * Initiate scheduled tasks of retransmissions.
	 */
	private void initRetransmission() {
		Runnable runnable = () -> {
			long now = System.currentTimeMillis();
			// Entries older than 3 s are resent oldest first. After three attempts, a count above
			// 2, they are dropped.
			long his = now - 3000; // retransmission to be done if resend value older than 3 sec.
			retransmissions.values().stream()
					.filter(r -> r.getTimestamp() < his)
					.sorted(Comparator.comparingLong(Retransmission::getTimestamp))
					.forEach(r -> {
						if (closed.get())
							return;
						sendRawMessage(r.getPeer(), r.getRemoteId(), r.getData(),
								r.getRequestId(), false);
						r.increment(now);
					});
			retransmissions.values().removeIf(r -> r.getRetransmitCount() > 2);
		};
		// First run after 9 s, then 3 s after each run finishes.
		executor.scheduleWithFixedDelay(runnable, 9000L, 3000L,
				TimeUnit.MILLISECONDS);
	}

	public boolean isClosed() {
		return closed.get();
	}

	/**
	 * Close all peers and manager
	 */
	public void stop() {
		try {
			// Set before the exit task is submitted, so queued sends and retries bail out.
			closed.set(true);
			retransmissions.clear();
			// Shutdown gracefully and execute shutdown after last task is done.
			Future<?> future = executor.submit(() -> {
				try {
					idmService.get().exit();
					parameterService.get().exit();
					cmsService.get().exit();

					orgServiceMap.values().forEach(Peer::exit);

					manager.get().shutdown();
				} catch (Exception e) {
					Log.e(TAG, "On shutdown tasks:", e);
				}
			});
			// Blocks until the peers have exited. Calling from the executor thread would deadlock.
			future.get();
			executor.shutdown();
		} catch (Exception e) {
			Log.e(TAG, "On shutdown:", e);
		}
	}

	/**
	 * Restart all peers and manager
	 */
	public void restart() {
		try {
			if (!closed.get()) {
				stop();
			}
			// Peer references are cleared so init creates fresh ones; a new executor replaces the
			// stopped one.
			idmService.set(null);
			parameterService.set(null);
			cmsService.set(null);

			orgServiceMap.clear();
			manager.set(null);

			init(context.getUserId(), aesEncryptor.encrypt(Base64.getUrlDecoder().decode(context.getToken())));
			closed.set(false);
		} catch (Exception e) {
			Log.e(TAG, "On restarting:", e);
		}
	}

	/**
	 * Callback when peer status changed, not implemented
	 * 
	 * @param peer
	 * @param remoteUsername
	 *            - remote contact
	 * @param status
	 *            - status infos
	 */
	private void onPeerStatusChanged(Peer peer, long remoteUsername, SignalingType status) {
	}

	/**
	 * Callback peer registered on server
	 * 
	 * @param peer
	 *            owning peer
	 */
	@Override
	public void onPeerConnected(Peer peer) {
		if (peer == null) return;
		// Opens a chat call to id 1818 as soon as the peer registers.
		getStartedChatCall(peer, 1818L);
		Log.d(TAG, "onPeerConnected, username = " + peer.getUsername());

	}

	/**
	 * Callback peer disconnected
	 * 
	 * @param peer
	 *            owning peer
	 */
	@Override
	public void onPeerDisconnected(Peer peer) {
		// Disconnects during shutdown are ignored so exiting peers are not deleted twice.
		if (closed.get()) return;
		if (manager.get() != null) {
			manager.get().deletePeer(peer);
		}
		Log.d(TAG, "onPeerDisconnected, username = " + peer.getUsername());
	}

	/**
	 * Callback when peer wrong auth data
	 * 
	 * @param peer
	 *            owning peer
	 */
	@Override
	public void onPeerRejected(Peer peer) {
		if (networkListener != null)
			networkListener.onPeerRejected(peer);
		Log.d(TAG, "onPeerRejected, username = " + peer.getUsername());
	}

	/**
	 * Callback peer retransmission failed
	 * 
	 * @param peer
	 * @param notReceivedFrame
	 */
	@Override
	public void onPeerRetransmitError(Peer peer, Frame notReceivedFrame) {
		Log.i(TAG,
				"PeerRetransmitError: " + peer.getSourceCallNumber());
	}

	/**
	 * Error which may occur during Frame reply sending
	 * 
	 * @param peer
	 * @param frameInError
	 */

	@Override
	public void onPeerReplyError(Peer peer, Frame frameInError) {
		Log.i(TAG, "PeerReplyError: " + peer.getSourceCallNumber());
	}

	/**
	 * Status is received from remote peer
	 * 
	 * @param peer
	 * 
	 * @param remoteID
	 * @param remotePeerAddress
	 */
	@Override
	public void onRemoteStatusReceived(Peer peer, long remoteID,
			InetSocketAddress remotePeerAddress) {
		Log.d(TAG, "Remote status " + remoteID + " address: " + remotePeerAddress);
	}

	/**
	 * Call was hung up
	 * 
	 * @param call
	 */
	@Override
	public void callHangup(final Call call) {
		Log.d(TAG, "callHangup " + call.getPeer().getUsername());
	}

	/**
	 * Text notification is received from remote peer
	 * 
	 * @param call
	 * @param text
	 */
	@Override
	public void textReceived(final Call call, String text) {
		Log.d(TAG, "Notification received " + text);
	}

	/**
	 * Raw data message is received from remote peer
	 * 
	 * @param call
	 */
	@Override
	public void rawDataReceived(final Call call, byte[] data) {
		if (call == null) return;
		try {
			ByteBuffer buffer = new ByteBuffer(data);
			Map<DTOType, AbstractDTO> dtoMap = DTOFactory.getDTOs(buffer);
			SignalingType signal = (SignalingType) dtoMap.get(DTOType.SIGNALING_TYPE);
			if (signal == null) {
				Log.d(TAG, "Message received without signal");
				return;
			}
			Log.d(TAG, String.format("Message received: tag = %s, event = %s," +
							" target %s, byte size = %d",
					signal.getTag().name(), signal.getEvent().name(),
					signal.getTarget().name(), data.length));
			networkListener.onMessageReceived(new PeerMessage(signal, dtoMap, call));
		} catch (Exception e) {
			Log.e(TAG, "Error while raw data handling: ", e);
		}
	}

	/**
	 * Remove message from queued message.
	 * 
	 * @param call
	 * @param requestId
	 */
	@Override
	public void onMessageSent(final Call call, long requestId) {
		// An acknowledgement removes the pending retry even when the call is null.
		retransmissions.remove(requestId);
		if (call == null) return;
	}

	/**
	 * Callback when error occurs during message sending.
	 * 
	 * @param call
	 * @param requestId
	 */
	@Override
	public void onMessageSendingError(final Call call, final long requestId) {
		if (call == null) return;
		Log.d(TAG, String.format("Message sending error: username = %d, request id = %d",
				call.getPeer().getUsername(), requestId));
	}

}
