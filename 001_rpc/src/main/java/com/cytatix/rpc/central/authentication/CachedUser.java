/*
 * Holds one process-wide user credential and one user-details object in static fields. Every
 * caller shares whatever value was set last, and both stay null until a setter runs.
 */
package com.cytatix.rpc.central.authentication;

public class CachedUser {
    private static UserCredential userCredential = null;
    private static RPCUserDetails rpcUserDetails = null;

    public static UserCredential getUserCredential(){
        return userCredential;
    }

    public static void setUserCredential(UserCredential credential){
        userCredential = credential;
    }

    public static RPCUserDetails getRpcUserDetails(){
        return rpcUserDetails;
    }

    public static void setRpcUserDetails(RPCUserDetails rpcUserDetailsParam){
        rpcUserDetails = rpcUserDetailsParam;
    }
}
