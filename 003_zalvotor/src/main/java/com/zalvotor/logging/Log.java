/*
 * Static logging helpers that send each message to the java.util.logging logger named by the tag.
 */
package com.zalvotor.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tagged logging on java.util.logging: d is FINE, i is INFO, w is WARNING, e is SEVERE.
 */
public final class Log {

    private Log() {
    }

    private static void log(Level level, String tag, String msg, Throwable t) {
        // logp records the tag as the source class with no method, so the JDK need not infer the
        // caller.
        Logger.getLogger(tag).logp(level, tag, null, msg, t);
    }

    public static void d(String tag, String msg) {
        // FINE is below the default INFO threshold, so these messages stay hidden unless logging
        // is set lower.
        log(Level.FINE, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Level.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Level.WARNING, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        log(Level.WARNING, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        log(Level.SEVERE, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        log(Level.SEVERE, tag, msg, t);
    }
}
