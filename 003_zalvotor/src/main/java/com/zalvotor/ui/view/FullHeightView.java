/*
 * Binds the view's parent region's minimum height to the height of the given bounds property, so
 * the region grows with that area.
 */
package com.zalvotor.ui.view;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Bounds;
import javafx.scene.layout.Region;

public interface FullHeightView {
    default void bind(ObjectProperty<Bounds> screenBoundsProperty) {
        getParentView().minHeightProperty().bind(screenBoundsProperty.map(Bounds::getHeight));
    }

    Region getParentView();
}
