/*
 * Produces a fresh random version-4 UUID per call as a synchronization id.
 */
package com.cytatix.rpc.central.util;

import java.util.UUID;

public class IdGenerator {

	public static UUID getNextSynchronizationId() {
		return UUID.randomUUID();
	}
}
