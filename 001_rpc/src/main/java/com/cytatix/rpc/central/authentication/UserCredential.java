package com.cytatix.rpc.central.authentication;

/**
 * Credential slot held by CachedUser; no member of it is used.
 */
public class UserCredential {
}
