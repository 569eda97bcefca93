/*
 * Single-method callback notified of an event, with no event data passed.
 */
package com.zalvotor.ui.view;

public interface ViewListener {

    void onEvent();
}
