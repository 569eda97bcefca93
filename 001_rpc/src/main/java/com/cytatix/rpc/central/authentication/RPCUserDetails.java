package com.cytatix.rpc.central.authentication;

/**
 * Details slot held by CachedUser; no member of it is used.
 */
public class RPCUserDetails {
}
