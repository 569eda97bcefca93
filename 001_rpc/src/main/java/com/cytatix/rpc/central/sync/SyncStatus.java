/*
 * Six states of a sync run; name() and valueOf use these lower-case spellings.
 */
package com.cytatix.rpc.central.sync;

public enum SyncStatus {
    idle,
    processing,
    aborting,
    aborted,
    fulfilled,
    failed,
}
