/*
 * Maps call control subclass codes. fromSubclass returns HANGUP only for 1 and INVALID for every
 * other code, including 0, so it never returns null.
 */
package com.zalvotor.network.protocol.frame.full;

/**
 * Subclasses of call control frames; an unknown code reads as INVALID.
 */
public enum CallControlFrameSubclass {
    INVALID(0),
    HANGUP(1);

    private final int subclass;

    CallControlFrameSubclass(int subclass) {
        this.subclass = subclass;
    }

    public int getSubclass() {
        return subclass;
    }

    public static CallControlFrameSubclass fromSubclass(int subclass) {
        return subclass == HANGUP.subclass ? HANGUP : INVALID;
    }
}
