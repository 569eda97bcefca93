/*
 * Decides whether a version is below a minimum by comparing dot-separated parts in order, padding
 * the shorter version with zeros.
 */
package com.zalvotor.util;

/**
 * Compares dotted version numbers such as "1.4.10" part by part as numbers; a missing part counts
 * as 0 and only the leading digits of a part count ("2-beta" is 2).
 */
public final class VersionComparator {

    private VersionComparator() {
    }

    /**
     * True when the current version is older than the minimum, and also when either version is
     * missing, so that an unknown version never lets the program pass.
     */
    public static boolean isUpdateRequired(String currentVersion, String minVersion) {
        if (currentVersion == null || currentVersion.isBlank() || minVersion == null || minVersion.isBlank()) {
            return true;
        }
        String[] current = currentVersion.trim().split("\\.");
        String[] min = minVersion.trim().split("\\.");
        // "1.4.10" against "1.4.9" first differs at 10 > 9, so no update is required. "1.4"
        // against "1.4.0" never differs and also gives false.
        for (int i = 0; i < Math.max(current.length, min.length); i++) {
            long c = i < current.length ? number(current[i]) : 0;
            long m = i < min.length ? number(min[i]) : 0;
            if (c != m) {
                return c < m;
            }
        }
        return false;
    }

    private static long number(String part) {
        // Keeps the leading digits, so a part with none, such as "beta", counts as 0.
        String digits = part.replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
