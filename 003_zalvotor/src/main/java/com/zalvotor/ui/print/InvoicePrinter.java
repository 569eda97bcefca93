/*
 * Sends an invoice or delivery note from an InvoicePrintingPoint to a printer or to the clipboard,
 * choosing the route from the components on the workspace item. printInvoice sends items with the
 * thermal-printer component to printESC, which streams raw invoice bytes to the first javax.print
 * service that takes them. Everything else goes to print, which renders a drawn canvas on an A4
 * page through the JavaFX print dialog. copyInvoiceToClipboard draws the same canvas but snapshots
 * it into an image instead. A missing printer is reported through AlertUtil; other failures only
 * reach the console.
 */
package com.zalvotor.ui.print;

import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.org.AppendableComponent;

import java.io.ByteArrayInputStream;

import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;
import javafx.stage.Window;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class InvoicePrinter {

    /**
     * A null item takes the page-printing route; the thermal route ignores the item and prints
     * only an invoice, never a delivery note.
     */
    public static void printInvoice(InvoicePrintingPoint printingPoint, WorkspaceItem item, Window owner) {
        if (item != null && item.getAppendableComponentList().contains(AppendableComponent.POS_THERMAL_PRINTER)) {
            printESC(printingPoint, owner);
        } else {
            print(printingPoint, item, owner);
        }
    }

    public static void copyInvoiceToClipboard(InvoicePrintingPoint printingPoint, WorkspaceItem item, Window owner) {

        final Canvas canvas;

        // The delivery-note component picks a delivery note over an invoice, the same test print
        // uses, so pasted and printed output match.
        if (item != null && item.getAppendableComponentList().contains(AppendableComponent.POS_DELIVERY_NOTE_PRINTER)) {
            final DeliveryNote deliveryNote = printingPoint.createDeliveryNote();
            canvas = deliveryNote.drawDeliveryNote();
        } else {
            final Invoice invoice = printingPoint.createInvoice();
            canvas = invoice.drawInvoice();
        }

        // Snapshot at double resolution, but cap the image height at 4000 pixels: a 3000-high
        // canvas would give 6000, so scale drops to 4000 / 3000 ≈ 1.33.
        double scale = 2.0;

        final double MAX_ALLOWED_HEIGHT = 4000;
        if (canvas.getHeight() * scale > MAX_ALLOWED_HEIGHT) {
            scale = MAX_ALLOWED_HEIGHT / canvas.getHeight();
        }

        // Never go below native size: a 5000-high canvas would give 0.8 here and is raised to 1.0,
        // so its image stays 5000 pixels high.
        scale = Math.max(1.0, scale);

        final SnapshotParameters params = new SnapshotParameters();
        params.setTransform(Transform.scale(scale, scale));
        // Unpainted canvas areas come out white in the image instead of transparent.
        params.setFill(Color.WHITE);

        // The image is sized to the scaled canvas so the scale transform fills it; rounding stops
        // a fractional size from losing its last row or column.
        final int scaledWidth = (int) Math.round(canvas.getWidth() * scale);
        final int scaledHeight = (int) Math.round(canvas.getHeight() * scale);
        final WritableImage writableImage = new WritableImage(scaledWidth, scaledHeight);
        canvas.snapshot(params, writableImage);

        // Get the clipboard
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putImage(writableImage); // Add the snapshot image
        clipboard.setContent(content); // Set content to clipboard

        AlertUtil.alertCopiedToClipboard(owner);
    }

    public static void print(InvoicePrintingPoint printingPoint, WorkspaceItem item, Window owner) {
        // Only the system default printer is checked; with none configured the user gets an alert
        // and no dialog opens.
        final Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            AlertUtil.alertPrinterNotFound(owner);
            return;
        }
        final PageLayout layout = printer.createPageLayout(
                Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);

        final PrinterJob printerJob = PrinterJob.createPrinterJob(printer);
        // Blocks until the user confirms or cancels; false means nothing is rendered.
        final boolean proceed = printerJob.showPrintDialog(owner);
        if (proceed) {
            printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);

            final boolean success;

            if (item != null && item.getAppendableComponentList().contains(AppendableComponent.POS_DELIVERY_NOTE_PRINTER)) {
                final DeliveryNote deliveryNote = printingPoint.createDeliveryNote();
                success = printerJob.printPage(layout, deliveryNote.drawDeliveryNote());
            } else {
                final Invoice invoice = printingPoint.createInvoice();
                success = printerJob.printPage(layout, invoice.drawInvoice());
            }

            // endJob is called only after the page printed; on failure just a console message is
            // written.
            if (success) {
                printerJob.endJob();
            } else {
                System.out.println("Printing failed.");
            }
        } else {
            System.out.println("Printing canceled by the user.");
        }
    }

    public static void printESC(InvoicePrintingPoint printingPoint, Window owner) {
        // Null flavor and attributes return every installed print service; each one that accepts
        // AUTOSENSE byte streams is tried in lookup order.
        final PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        final DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

        for (PrintService service : services) {
            if (service.isDocFlavorSupported(flavor)) {

                DocPrintJob printJob = service.createPrintJob();
                // The ESC bytes are rebuilt from a fresh invoice for each service tried.
                Doc doc = new SimpleDoc(new ByteArrayInputStream(printingPoint.createInvoice().drawESCInvoice()), flavor, null);
                PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

                try {
                    printJob.print(doc, attributes);
                    // Stop at the first service that accepts the job; a PrintException is printed
                    // and the loop moves on.
                    return;
                } catch (Exception e) {  // throws PrintException
                    e.printStackTrace();
                }
            }
        }

        // Reached when no service exists, none supports the flavor, or every attempt threw.
        AlertUtil.alertPrinterNotFound(owner);
    }
}
