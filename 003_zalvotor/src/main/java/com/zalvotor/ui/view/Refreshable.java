/*
 * Contract for anything that can be asked to reload its content.
 */
package com.zalvotor.ui.view;

public interface Refreshable {

    void refresh();
}
