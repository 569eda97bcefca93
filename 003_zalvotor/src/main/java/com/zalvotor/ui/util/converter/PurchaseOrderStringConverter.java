/*
 * Shows a purchase order as its bracketed order number followed by its supplier's name. Every
 * displayed order is remembered under its number, and fromString looks it up again through
 * extractId.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;

import java.util.HashMap;
import java.util.Map;

import javafx.util.StringConverter;

public class PurchaseOrderStringConverter
        extends StringConverter<PurchaseOrder> implements Converter {

    private final Map<String, PurchaseOrder> purchaseOrderMap = new HashMap<>();

    @Override
    public String toString(PurchaseOrder po) {
        if (po != null) {
            String number = po.getOrderNumber().toString();
            // Only the number is used as the key, not the full label, so supplier name changes
            // don't break the lookup; an order that was never displayed cannot be found.
            purchaseOrderMap.put(number, po);
            Supplier supplier = org().getSupplier(po.getSupplierId());
            return String.format("[%s] %s", number, supplier.getName());
        }
        return null;
    }

    @Override
    public PurchaseOrder fromString(String s) {
        if (s == null) return null;
        // The result of extractId is turned into a string so that it matches the order-number keys
        // stored by toString.
        return purchaseOrderMap.getOrDefault(extractId(s).toString(), null);
    }
}
