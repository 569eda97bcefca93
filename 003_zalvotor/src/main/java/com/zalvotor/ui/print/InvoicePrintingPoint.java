/*
 * Supplies the invoice or delivery note that InvoicePrinter draws, prints or copies.
 */
package com.zalvotor.ui.print;

public interface InvoicePrintingPoint {
    Invoice createInvoice();

    DeliveryNote createDeliveryNote();
}
