/*
 * Labels an inventory with its warehouse name in brackets followed by its timestamp in ISO offset
 * form. Each label is remembered as it is produced, so fromString can only return inventories that
 * this instance has already displayed and gives null for any other text.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javafx.util.StringConverter;

public class InventoryStringConverter
        extends StringConverter<Inventory> implements Converter {

    private final Map<String, Inventory> inventoryMap = new HashMap<>();

    @Override
    public String toString(Inventory i) {
        if (i != null) {
            String item = warehouse(i.getWarehouseId()) +
                    i.getZonedDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            // Two inventories with the same label share one key, so the one shown later replaces
            // the earlier one.
            inventoryMap.put(item, i);
            return item;
        }
        return null;
    }

    @Override
    public Inventory fromString(String s) {
        if (s == null) return null;
        return inventoryMap.getOrDefault(s, null);
    }

    private String warehouse(String id) {
        Warehouse warehouse = org().getWarehouse(id);
        // If the warehouse is not found, the prefix is empty and the label is just the timestamp.
        if (warehouse != null) {
            return String.format("[%s] ", warehouse.getName());
        }
        return "";
    }
}
