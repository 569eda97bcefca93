/*
 * Tuning values for call-number allocation, peer refresh and inactivity, frame retransmission
 * limits and ping spacing.
 */
package com.zalvotor.network.protocol;

public final class Constants {

    public static final short PEER_MAX_SOURCE_CALL_NUMBER = 2500;
    public static final short PEER_MAX_NUMBER_OF_CALLS = 25;

    public static final short PEER_REGISTRATION_REFRESH = 180;
    /**
     * 180 s times 1000 gives 180000 ms.
     */
    public static final long PEER_INACTIVITY_TIMEOUT_IN_MS = PEER_REGISTRATION_REFRESH * 1000L;

    public static final long TRANSMISSION_RETRY_MAX_MS = 18000;
    public static final int TRANSMISSION_MAX_RETRIES = 9;
    public static final long FRAME_RETRANSMIT_TIMEOUT_IN_MS = 900;

    public static final long CALL_TIME_BETWEEN_RETRANSMITS = 1200;

    /**
     * 180000 ms divided by 9 gives 20000 ms.
     */
    public static final long CALL_TIME_BETWEEN_PINGS = (PEER_REGISTRATION_REFRESH * 1000) / 9;// PEER_REGISTRATION_REFRESH = 180
}
