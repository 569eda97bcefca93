/*
 * Extends the mvvmFX facade with one lookup of a key in the global resource bundle.
 */
package com.zalvotor.ui.util;

import de.saxsys.mvvmfx.internal.viewloader.ResourceBundleManager;

/**
 * The mvvmFX facade plus i18n(key): the text of a key in the global resource bundle that
 * ZalvotorApp sets through setGlobalResourceBundle.
 */
public class MvvmFX extends de.saxsys.mvvmfx.MvvmFX {

    public static String i18n(String key) {
        // getString throws MissingResourceException for an unknown key.
        return ResourceBundleManager.getInstance().getGlobalResourceBundle().getString(key);
    }
}
