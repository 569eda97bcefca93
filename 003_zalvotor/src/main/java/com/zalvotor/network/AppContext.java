package com.zalvotor.network;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public interface AppContext {

	long getUserId();

	String getToken();

	Properties getConfiguration();

	/**
	 * Resolves to a "Zalvotor" folder inside the user's home directory.
	 */
	default Path getAppHome() {
		return Paths.get(System.getProperty("user.home"), "Zalvotor");
	}
}
