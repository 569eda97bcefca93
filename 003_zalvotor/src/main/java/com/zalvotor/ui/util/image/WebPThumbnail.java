/*
 * Builds a scaled thumbnail from an image file or a BufferedImage and either returns it or writes
 * it as lossy WebP. The setters return the same instance, so size, quality and aspect handling can
 * be chained before a final toFile or asBufferedImage call. Only that final call reads the
 * settings, works out the target size and redraws the source with bilinear, quality-oriented
 * rendering. Writing needs an ImageIO writer registered for the image/webp MIME type.
 */
package com.zalvotor.ui.util.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public class WebPThumbnail {

    private final BufferedImage sourceImage;
    private File outputFile;
    /**
     * A value of -1, or any non-positive value, means the dimension is not set and will be derived
     * from the other one or from the source.
     */
    private int width = -1;
    private int height = -1;
    private float quality = 0.8f; // 0.0 - 1.0
    private boolean keepAspectRatio = true;

    private WebPThumbnail(File sourceFile) throws IOException {
        // ImageIO.read returns null when no reader can decode the file, and processImage then
        // reports this as an IllegalStateException.
        this.sourceImage = ImageIO.read(sourceFile);
    }

    private WebPThumbnail(BufferedImage sourceImage) {
        this.sourceImage = sourceImage;
    }

    public static WebPThumbnail of(File sourceFile) throws IOException {
        return new WebPThumbnail(sourceFile);
    }

    public static WebPThumbnail of(BufferedImage sourceImage) {
        return new WebPThumbnail(sourceImage);
    }

    /**
     * Set the target thumbnail width and height
     */
    public WebPThumbnail size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Set only the target width, height will be calculated to maintain aspect
     * ratio
     */
    public WebPThumbnail width(int width) {
        this.width = width;
        this.height = -1;
        return this;
    }

    /**
     * Set only the target height, width will be calculated to maintain aspect
     * ratio
     */
    public WebPThumbnail height(int height) {
        this.width = -1;
        this.height = height;
        return this;
    }

    /**
     * Ignore the original aspect ratio and scale to exactly the target size
     */
    public WebPThumbnail forceSize() {
        this.keepAspectRatio = false;
        return this;
    }

    public WebPThumbnail quality(float quality) {
        // The value is clamped into range, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        this.quality = Math.max(0, Math.min(1, quality));
        return this;
    }

    public void toFile(File outputFile) throws IOException {
        // The target is stored in a field before processing because processAndSave reads it from
        // there.
        this.outputFile = outputFile;
        processAndSave();
    }

    public void toFile(String outputFilePath) throws IOException {
        toFile(new File(outputFilePath));
    }

    /**
     * This scales without writing anything, so no WebP writer is needed here.
     */
    public BufferedImage asBufferedImage() throws IOException {
        return processImage();
    }

    private void processAndSave() throws IOException {
        BufferedImage processedImage = processImage();
        saveAsWebP(processedImage, outputFile, quality);
    }

    private BufferedImage processImage() throws IOException {
        if (sourceImage == null) {
            throw new IllegalStateException("Source Image not loaded");
        }

        int targetWidth = width;
        int targetHeight = height;

        // With forceSize the raw fields go straight to the BufferedImage constructor, so both must
        // have been set positive, because non-positive sizes are rejected there.
        if (keepAspectRatio) {
            if (targetWidth > 0 && targetHeight <= 0) {
                double ratio = (double) targetWidth / sourceImage.getWidth();
                // The int cast truncates: a 1000x500 source at width 300 has a ratio of 0.3 and
                // gets a height of 150.
                targetHeight = (int) (sourceImage.getHeight() * ratio);
            } else if (targetHeight > 0 && targetWidth <= 0) {
                double ratio = (double) targetHeight / sourceImage.getHeight();
                targetWidth = (int) (sourceImage.getWidth() * ratio);
            } else if (targetWidth > 0 && targetHeight > 0) {
                double widthRatio = (double) targetWidth / sourceImage.getWidth();
                double heightRatio = (double) targetHeight / sourceImage.getHeight();
                // The smaller ratio makes the image fit inside the box: a 1000x500 source at
                // 200x200 gives ratios 0.2 and 0.4, so the result is 200x100.
                double ratio = Math.min(widthRatio, heightRatio);
                targetWidth = (int) (sourceImage.getWidth() * ratio);
                targetHeight = (int) (sourceImage.getHeight() * ratio);
            } else {
                // With neither dimension set, the thumbnail keeps the source size.
                targetWidth = sourceImage.getWidth();
                targetHeight = sourceImage.getHeight();
            }
        }

        // Opaque sources get an RGB buffer, and all others get ARGB so that their transparency
        // survives the redraw.
        BufferedImage scaledImage = new BufferedImage(targetWidth, targetHeight,
                sourceImage.getTransparency() == Transparency.OPAQUE
                        ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = scaledImage.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Independent x and y scale factors stretch the source to fill the target exactly,
            // which is what forceSize relies on.
            g.drawImage(sourceImage, AffineTransform.getScaleInstance(
                    (double) targetWidth / sourceImage.getWidth(),
                    (double) targetHeight / sourceImage.getHeight()), null);
        } finally {
            g.dispose();
        }
        return scaledImage;
    }

    private void saveAsWebP(BufferedImage image, File outputFile, float quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType("image/webp");
        if (!writers.hasNext()) {
            throw new IOException("WebP writer not found. Make sure the TwelveMonkeys ImageIO WebP Plugin is in the classpath.");
        }

        ImageWriter writer = writers.next();

        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        // Quality is only applied when the writer supports compression; otherwise the writer's
        // default parameters are used and the quality setting is ignored.
        if (writeParam.canWriteCompressed()) {
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionType("Lossy");
            writeParam.setCompressionQuality(quality);
        }

        // The stream is closed by try-with-resources before the finally block disposes the writer,
        // even if writing throws.
        try (FileImageOutputStream output = new FileImageOutputStream(outputFile)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), writeParam);
        } finally {
            writer.dispose();
        }
    }
}
