/*
 * Maps signaling subclass codes to names. Codes that are not listed, such as 5 or 8, give null
 * from fromSubclass, so callers of SignalingFrame.getSignalingSubclass must be ready for null.
 */
package com.zalvotor.network.protocol.frame.full.signaling;

import java.util.Arrays;

/**
 * Subclasses of signaling frames: call set-up, keep-alive, lag measurement and registration.
 */
public enum SignalingFrameSubclass {
    NEW(1),
    PING(2),
    PONG(3),
    ACK(4),
    REJECT(6),
    ACCEPT(7),
    LAGRQ(11),
    LAGRP(12),
    REGREQ(13),
    REGAUTH(14),
    REGACK(15),
    REGREJ(16),
    REGREL(17),
    POKE(30);

    private final int subclass;

    SignalingFrameSubclass(int subclass) {
        this.subclass = subclass;
    }

    public int getSubclass() {
        return subclass;
    }

    /**
     * Null for a code that is not listed.
     */
    public static SignalingFrameSubclass fromSubclass(int subclass) {
        // A linear scan in which the first constant with a matching code wins; the listed codes
        // are all distinct.
        return Arrays.stream(values()).filter(s -> s.subclass == subclass).findFirst().orElse(null);
    }
}
