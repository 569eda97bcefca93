/*
 * Shows a warehouse by its name, and resolves text to the first warehouse in org()'s warehouse
 * list whose name equals the trimmed text, or null otherwise.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.warehouse.Warehouse;

import javafx.util.StringConverter;

public class WarehouseStringConverter
        extends StringConverter<Warehouse> implements Converter {

    @Override
    public String toString(Warehouse warehouse) {
        return warehouse != null ? warehouse.getName() : null;
    }

    @Override
    public Warehouse fromString(String s) {
        return org().getWarehouseList().stream()
                .filter(c -> c.getName().equals(s.trim()))
                .findFirst().orElse(null);
    }
}
