/*
 * Shared defaults for the string converters, built on module access.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.core.module.ModuleApi;

/**
 * Shared part of the string converters: module access, and the id of a "name [id]" text.
 */
public interface Converter extends ModuleApi {

    /**
     * The number between the last "[" and the "]" after it: "Ali [10001]" gives 10001.
     */
    default Long extractId(String text) {
        // Text without both brackets throws either StringIndexOutOfBoundsException or
        // NumberFormatException.
        return Long.valueOf(text.substring(text.lastIndexOf('[') + 1, text.lastIndexOf(']')));
    }
}
