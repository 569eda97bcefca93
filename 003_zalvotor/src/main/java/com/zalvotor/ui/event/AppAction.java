/*
 * Lists the app-wide commands that keyboard shortcuts can trigger.
 */
package com.zalvotor.ui.event;

public enum AppAction {
    EXPAND_MENU,
    EXPAND_BUNDLE,
    PRINT,
    REFRESH,
    SEARCH,
    TOTAL_AMOUNT,
}
