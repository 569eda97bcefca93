// Stand-in for the vendor's cloud library, which starts and stops load-generator machines in the
// clouds of the clouds file. No cloud account is reachable from here, so it finds no machine and
// terminates none.
package com.zentera.cloud;

import org.slf4j.LoggerFactory;

/**
 * Lists and terminates the cloud machines of a load session.
 */
public final class CloudLoad {
    private CloudLoad() {
    }

    /** The machines of the execution still up in the cloud: none are reachable from here. */
    public static String[] getAMInstances(String cloudsDataPath, String cloudName, int state, String executionId) {
        LoggerFactory.getLogger(CloudLoad.class).info("No machines of cloud {} for execution {} (no cloud reachable)",
                cloudName, executionId);
        return new String[0];
    }

    public static void terminateAMIs(String cloudsDataPath, String cloudName, String executionId) {
        LoggerFactory.getLogger(CloudLoad.class).info("Nothing to terminate in cloud {} for execution {}", cloudName,
                executionId);
    }
}
