/*
 * Holds one process-wide busy flag; both accessors synchronize on the class, so writes are seen by
 * other threads.
 */
package com.cytatix.rpc.central.util;

public class ProcessUtil {
	
	private static boolean isProcessing = false;
	
	public static synchronized boolean isIsProcessing() {
		return isProcessing;
	}
	
	public static synchronized void setIsProcessing(boolean isProcessing) {
		ProcessUtil.isProcessing = isProcessing;
	}
}
