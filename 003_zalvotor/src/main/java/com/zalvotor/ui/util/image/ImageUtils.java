/*
 * Turns an AWT image into a JavaFX image.
 */
package com.zalvotor.ui.util.image;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import java.awt.image.BufferedImage;

/**
 * Image conversions.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Null (an unreadable image) gives null.
     */
    public static Image toFXImage(BufferedImage image) {
        // The null second argument makes SwingFXUtils create a new WritableImage.
        return image == null ? null : SwingFXUtils.toFXImage(image, null);
    }
}
