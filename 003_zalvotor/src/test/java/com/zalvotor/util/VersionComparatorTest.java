/*
 * Checks isUpdateRequired(current, minimum). Versions compare component by component as numbers,
 * and missing trailing components count as zero. A missing or blank version on either side always
 * requires an update.
 */
package com.zalvotor.util;

import org.junit.jupiter.api.Test;

import static com.zalvotor.util.VersionComparator.isUpdateRequired;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionComparatorTest {

    @Test
    void olderVersionsMustUpdateByNumberNotText() {
        assertTrue(isUpdateRequired("1.0.0", "1.0.1"));
        // As text, "1.10" sorts before "1.9"; as numbers, 10 is greater than 9.
        assertTrue(isUpdateRequired("1.9", "1.10"));
        assertTrue(isUpdateRequired("1.0", "1.0.1"));
        // The second components, 0 against 1, already decide the result.
        assertTrue(isUpdateRequired("2.0-beta", "2.1"));
    }

    @Test
    void sameOrNewerVersionsPass() {
        assertFalse(isUpdateRequired("1.0.0", "1.0.0"));
        assertFalse(isUpdateRequired("1.0", "1.0.0"));
        assertFalse(isUpdateRequired("1.10", "1.9"));
        assertFalse(isUpdateRequired("2.0.0", "1.99.99"));
    }

    @Test
    void aMissingVersionNeverPasses() {
        assertTrue(isUpdateRequired(null, "1.0.0"));
        assertTrue(isUpdateRequired("", "1.0.0"));
        assertTrue(isUpdateRequired("1.0.0", null));
        assertTrue(isUpdateRequired("1.0.0", " "));
    }
}
