/*
 * Prepares a working directory: creates it when missing, or else deletes every entry inside it,
 * logging a warning and moving on for each entry that cannot be removed.
 */
package com.cytatix.rpc.central.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
	private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);
	
		
	public static void preparePath(String path) {
		
		File dir = FileUtils.getFile(path);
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
