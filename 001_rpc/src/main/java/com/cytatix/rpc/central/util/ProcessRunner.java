/*
 * Thread subclass adding only a logger; it runs as a plain Thread.
 */
package com.cytatix.rpc.central.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessRunner extends Thread{
	private static final Logger logger = LoggerFactory.getLogger(ProcessRunner.class);
}
