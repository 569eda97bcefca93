/*
 * Contract for views given a main view and their own root node.
 */
package com.zalvotor.ui.view;

import javafx.scene.Parent;

public interface MasterDetailView {

    void setMainView(MainView mainView);

    void setOwnRootView(Parent ownRootView);
}
