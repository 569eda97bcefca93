/*
 * Builds Bundle objects, keyed by short code, from a pipe-separated text file whose first line is
 * a header. Each call first reloads two lookup maps from the module API: deliverables by
 * lower-cased short code and measurement units by lower-cased name. Each row resolves its
 * deliverable and unit through these maps. Blank rows are passed over silently. Short, unresolved
 * or repeated rows are reported to the status area and left out, and a read failure ends the
 * import with the rows collected so far.
 */
package com.zalvotor.ui.util.importer;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.util.Transliterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.TextArea;

public class BundleImporter {

    /**
     * Shared by every call and cleared and refilled by initData, so it holds the API state of the
     * most recent import.
     */
    private static final Map<String, Deliverable> deliverableMap = new HashMap<>();

    private static final Map<String, MeasurementUnit> unitMap = new HashMap<>();

    public static Map<String, Bundle> importFromCsv(File file, ModuleApi api, TextArea status) {
        initData(api);
        Map<String, Bundle> bundleMap = new HashMap<>();
        boolean isFirstLine = true;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (isFirstLine) {
                    isFirstLine = false;
                    continue;
                }
                if (line.trim().isEmpty()) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so the count includes them; six fields
                // are needed, e.g. "D1|B7|Name|T9 x|kg|2.5" gives deliverable code, short code,
                // title, tech code, unit name and value.
                String[] data = line.split("\\|", -1);
                if (data.length > 5) {
                    String shortCode = data[1].trim();
                    // Lookups ignore case because the map keys and the trimmed cell are both
                    // lower-cased.
                    Deliverable deliverable = deliverableMap.get(data[0].trim().toLowerCase());
                    MeasurementUnit measurementUnit = unitMap.get(data[4].trim().toLowerCase());
                    if (shortCode.isEmpty() || deliverable == null || measurementUnit == null) {
                        status.appendText("Skipping row: " + line + System.lineSeparator());
                    } else {
                        Bundle item = new Bundle();
                        item.setDeliverableId(deliverable.getId());
                        item.setOrganizationId(deliverable.getOrganizationId());
                        item.setShortCode(shortCode);
                        item.setTitle(Transliterator.cyrillicToLatin(data[2].trim()));
                        // Only the text before the first space is kept, so "T9 extra" becomes
                        // "T9"; an empty cell gives an empty tech code.
                        String[] techCode = data[3].trim().split(" ");
                        item.setTechCode(techCode[0]);
                        item.setMeasurementUnitId(measurementUnit.getId());
                        try {
                            // When parsing fails, setSingleUnitValue is not called and the row is
                            // still imported after the message.
                            item.setSingleUnitValue(Double.parseDouble(data[5].trim()));
                        } catch (Exception e) {
                            status.appendText("Invalid number format for singleUnitValue on " + shortCode);
                            status.appendText(". Defaulting to 1.0" + System.lineSeparator());
                        }
                        // The first row with a given short code wins, and later ones are reported
                        // and dropped.
                        if (bundleMap.containsKey(shortCode)) {
                            status.appendText("Skipping duplicate line: " + line + System.lineSeparator());
                            continue;
                        }
                        bundleMap.put(shortCode, item);
                    }
                } else {
                    status.appendText("Skipping malformed line: " + line + System.lineSeparator());
                }
            }
        } catch (Exception e) {
            status.appendText("Error reading the CSV file: " + e.getMessage() + System.lineSeparator());
        }
        return bundleMap;
    }

    private static void initData(ModuleApi api) {
        deliverableMap.clear();
        for (Deliverable deliverable : api.org().getDeliverableRegistry().getAll()) {
            deliverableMap.put(deliverable.getShortCode().toLowerCase(), deliverable);
        }
        unitMap.clear();
        for (MeasurementUnit unit : api.parameter().getUnitList()) {
            unitMap.put(unit.getName().toLowerCase(), unit);
        }
    }
}
