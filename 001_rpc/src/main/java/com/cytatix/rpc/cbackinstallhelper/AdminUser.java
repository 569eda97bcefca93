/*
 * Keeps the admin user built from the installer form in one static slot that the whole process
 * shares.
 */
package com.cytatix.rpc.cbackinstallhelper;

import com.cytatix.rpc.central.authentication.User;

public class AdminUser {
	
	private static User user;

	public static User getUser() {
		return user;
	}

	public static void setUser(User user) {
		AdminUser.user = user;
	}
	
	

}
