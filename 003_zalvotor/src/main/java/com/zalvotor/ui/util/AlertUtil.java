/*
 * Shows the application's warning and information dialogs. Each public method builds a new Alert
 * with fixed title, header and content text, makes it application-modal, attaches it to the given
 * owner window and shows it without waiting for the user to close it. The four methods reporting
 * item create, update, delete and loading errors, and the favorite confirmation, first clear the
 * UI module's processing flag, reached through ZalvotorApp's context, so the flag is off whenever
 * one of these dialogs appears.
 */
package com.zalvotor.ui.util;

import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.ZalvotorApp;

import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Window;

public class AlertUtil {

    /**
     * The currency is inserted with %s, so a null currency shows as the word null.
     */
    public static void alertExchangeRateNotFound(String currency, Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Exchange rate not found!");
        alert.setContentText(String.format("Please add exchange rate for %s in settings first.", currency));
        alert.initModality(Modality.APPLICATION_MODAL);
        // Modality and owner must be set before show; JavaFX rejects both on a dialog already
        // showing.
        alert.initOwner(owner);
        // show returns at once, so the caller carries on while the warning is still open.
        alert.show();
    }

    public static void alertErrorOnCreateItem(String message, Window owner) {
        // Clearing the flag before building the dialog ends the processing state as soon as the
        // failed create is reported.
        uiModule().processingProperty().set(false);

        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Error on create item!");
        alert.setContentText(message);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * Same flag reset as the create error, for a failed save.
     */
    public static void alertErrorOnUpdateItem(String message, Window owner) {
        uiModule().processingProperty().set(false);

        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Error on save item!");
        alert.setContentText(message);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);

        alert.show();
    }

    /**
     * Same flag reset, for a failed delete.
     */
    public static void alertErrorOnDeleteItem(String message, Window owner) {
        uiModule().processingProperty().set(false);

        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Error on delete item!");
        alert.setContentText(message);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * Same flag reset, for a failed load; the message text is shown unchanged.
     */
    public static void alertErrorOnLoadingData(String message, Window owner) {
        uiModule().processingProperty().set(false);

        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Error on loading data!");
        alert.setContentText(message);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * The limit of 100 appears only in the text; nothing here checks it.
     */
    public static void alertMaxItemSizeReached(Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Warning");
        alert.setHeaderText("Max item size reached!");
        alert.setContentText("You can sell max 100 different items per order.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * Shares its header text with alertMaxItemSizeReached; only the content line differs.
     */
    public static void alertMaxBundleNumberReached(Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Warning");
        alert.setHeaderText("Max item size reached!");
        alert.setContentText("Please contact Zalvotor Team to increase this limit.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertAdjustPriceNotAllowed(Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Warning");
        alert.setHeaderText("Adjust price not allowed!");
        alert.setContentText("Adjust price on POS not allowed, see Org Settings.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * InvoicePrinter shows this both when no default printer exists and when no print service took
     * a thermal job.
     */
    public static void alertPrinterNotFound(Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Printer not found!");
        alert.setContentText("Default printer not found, please add a printer first.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * An information alert that leaves the processing flag untouched.
     */
    public static void alertCopiedToClipboard(Window owner) {
        final Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Info");
        alert.setHeaderText("Copied successfully!");
        alert.setContentText("Copied to clipboard.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * The only information alert here that also clears the processing flag.
     */
    public static void alertAddedToFavorite(Window owner) {
        uiModule().processingProperty().set(false);

        final Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Info");
        alert.setHeaderText("Added successfully!");
        alert.setContentText("Item added to Favorite.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * warehouse must be non-null: its name is read directly, so null throws NullPointerException
     * before the text is set.
     */
    public static void alertReservationAddedToCart(Warehouse warehouse, Window owner) {
       final Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Info");
        alert.setHeaderText("Added successfully!");
        alert.setContentText(String.format("Reservations for %s added to cart.", warehouse.getName()));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertReservationTransformedToSalesOrder(SalesOrder order, Window owner) {
        final Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Info");
        alert.setHeaderText("Transformed successfully!");
        // %d needs getOrderNumber to return an integral value; any other type throws
        // IllegalFormatConversionException, and a null order throws NullPointerException.
        alert.setContentText(String.format("New SalesOrder %d from Reservations created.", order.getOrderNumber()));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertSelectWarehouseFirst(Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Warning");
        alert.setHeaderText("Warehouse not selected!");
        alert.setContentText("Please select a Warehouse on POS first.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * The rejected input is echoed in quotes: input abc gives 'abc' is not valid number.
     */
    public static void alertInvalidNumber(String input, Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Invalid number!");
        alert.setContentText(String.format("'%s' is not valid number.", input));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertInvalidFile(Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Invalid file!");
        alert.setContentText("File couldn't be opened.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertInvalidCSVFile(String input, Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Invalid CSV file!");
        alert.setContentText(String.format("'%s' is not valid CSV file.", input));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertInvalidImageFile(String input, Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Invalid image file!");
        alert.setContentText(String.format("'%s' is not valid image file.", input));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * input is the permitted maximum, not the offending size: passing 5 MB gives Max '5 MB' is
     * allowed to process.
     */
    public static void alertInvalidFileSize(String input, Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Invalid file size!");
        alert.setContentText(String.format("Max '%s' is allowed to process.", input));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * input is shown quoted after the retry prompt.
     */
    public static void alertErrorOnFileUpload(String input, Window owner) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Upload failed!");
        alert.setContentText(String.format("Please try again: '%s'", input));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * Looks the UI module up on each call instead of caching it, so the context current at that
     * moment is used.
     */
    private static UIModule uiModule() {
        return ZalvotorApp.context().getUiModule();
    }
}
