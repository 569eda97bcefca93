/*
 * Base for reply handlers: subclasses implement onSuccess and onError, while the class keeps an
 * action count, a timestamp and an org service name in atomic holders so several threads can read
 * and update them without locking. serialize and parse write and read nothing, so a callback adds
 * no bytes to a message.
 */
package com.zalvotor.network;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Callback<T> extends AbstractDTO {

	private final AtomicInteger actionPerformed = new AtomicInteger();
	private final AtomicLong timestamp = new AtomicLong();
	/**
	 * Stays null unless the service constructor or setOrgService sets it.
	 */
	private final AtomicReference<String> orgService = new AtomicReference<>(
			null);

	public Callback() {
	}

	public Callback(String service) {
		orgService.set(service);
	}

	@Override
	public DTOType getType() {
		return DTOType.CALLBACK;
	}

	@Override
	public void serialize(ByteBuffer message) throws Exception {
	}

	@Override
	public void parse(ByteBuffer message) throws Exception {
	}

	/**
	 * Callback after receiving answer
	 */
	public abstract void onSuccess(PeerMessage message);

	/**
	 * Callback after receiving error answer
	 */
	public abstract void onError(String message);

	public int getActionPerformed() {
		return actionPerformed.get();
	}

	/**
	 * Adds one each call, and getActionPerformed reads the running count.
	 */
	public void actionPerformed() {
		actionPerformed.getAndIncrement();
	}

	public long getTimestamp() {
		return timestamp.get();
	}

	public void setTimestamp(long timestamp) {
		this.timestamp.set(timestamp);
	}

	public String getOrgService() {
		return orgService.get();
	}

	public void setOrgService(String orgService) {
		this.orgService.set(orgService);
	}

}
