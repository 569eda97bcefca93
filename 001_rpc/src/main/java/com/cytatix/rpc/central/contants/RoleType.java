/*
 * String codes for the admin, user and sync role names.
 */
package com.cytatix.rpc.central.contants;

public class RoleType {
    public static final String ADMIN = "admin";
    public static final String USER = "user";
    public static final String SYNC = "sync";
}
