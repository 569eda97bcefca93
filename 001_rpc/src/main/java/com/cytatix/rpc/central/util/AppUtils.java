/*
 * Static helpers for the local host name and address, a timestamp string and resetting a
 * directory; both host lookups log and return null when InetAddress.getLocalHost fails instead of
 * throwing.
 */
package com.cytatix.rpc.central.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUtils {
	private static final Logger logger = LoggerFactory.getLogger(AppUtils.class);
	public static String getHostName() {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getLocalHost();
			return inetAddress.getHostName();
		} catch (UnknownHostException e) {
			logger.error("An error occurred: {}", e.getMessage());
		}
		return null;
	}
	
	public static String getServerIpAddress() {
		InetAddress inetAddress;
        String ipAddress = null ;
		try {
			inetAddress = InetAddress.getLocalHost();
			ipAddress = inetAddress.getHostAddress();
			return ipAddress;
		} catch (UnknownHostException e) {
			logger.error("An error occurred: {}", e.getMessage());
		}
		return null;
	}
	
	public static String getTimeStamp() {
		// Yields eight date digits, a dot, then six time digits in the default time zone; a new
		// SimpleDateFormat per call keeps concurrent callers from sharing one.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd.HHmmss");
		return formatter.format(new Date());
	}
	
	public static void preparePath(String path) {
		
		File dir = FileUtils.getFile(path);
		// Only the last path element is created; an existing directory is emptied entry by entry,
		// and a failed delete is logged while the loop goes on.
		if(!dir.exists()) {
			dir.mkdir();
		} else {
			File[] files = dir.listFiles();
			for(File file: files) {
				try {
					FileUtils.delete(file);
				} catch (IOException e) {
					logger.warn("Unable to clean up old file : " + path + "/" + file.getName());
				}
			}
		}
	}
}
