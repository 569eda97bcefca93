/*
 * Shows a supplier by its name, and resolves text to the first supplier in org()'s supplier list
 * whose name equals the trimmed text, or null when there is none.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.purchase.Supplier;

import javafx.util.StringConverter;

public class SupplierStringConverter
        extends StringConverter<Supplier> implements Converter {

    @Override
    public String toString(Supplier supplier) {
        return supplier != null ? supplier.getName() : null;
    }

    @Override
    public Supplier fromString(String s) {
        return org().getSupplierList().stream()
                .filter(c -> c.getName().equals(s.trim()))
                .findFirst().orElse(null);
    }
}
