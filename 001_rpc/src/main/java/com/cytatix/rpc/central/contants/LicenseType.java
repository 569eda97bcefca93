/*
 * String codes for the three license tiers: free, pro and pro+.
 */
package com.cytatix.rpc.central.contants;

public class LicenseType {
    public static final String FREE = "free";
    public static final String PRO = "pro";
    public static final String PLUS = "pro+";
}
