/*
 * Process-wide static registry of users treated as logged in, keyed by e-mail and used from any
 * thread through static methods. Every method lower-cases its argument before touching the map, so
 * callers may pass mixed-case addresses.
 */
package com.cytatix.rpc.central.security;

import com.cytatix.rpc.central.authentication.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggedUsers {
    private static final Logger logger = LoggerFactory.getLogger(LoggedUsers.class);
    /**
     * Shared static concurrent map; keys are always lower-case emails.
     */
    private static Map<String, User> users = new ConcurrentHashMap<>();

    /**
     * Being synchronized makes the check-then-put one step, so two concurrent logins passing the
     * same address store a single entry.
     */
    public static synchronized void addLoggedUser(String email, User user) {
        if(!users.containsKey(email.toLowerCase())) {
            users.put(user.getEmail().toLowerCase(), user);
        }
    }

    public static void deleteLoggedUser(String email) {
        users.remove(email.toLowerCase());
    }

    public static Integer getLoggedUserCount() {
        return users.size();
    }

    public static User getLoggedUser(String email) {
        return users.get(email.toLowerCase());
    }

    public static boolean isUserLoggedIn(String email) {
        return users.containsKey(email.toLowerCase());
    }
}
