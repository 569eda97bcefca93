/*
 * Reads a pipe-separated file with a header line into published Description objects keyed by short
 * code. It skips rows like the bundle import does: blank rows are ignored, rows with fewer than
 * two fields, a blank code or a blank text are reported and left out, and a repeated code keeps
 * its first row.
 */
package com.zalvotor.ui.util.importer;

import com.zalvotor.model.dto.org.appendable.Description;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.TextArea;

public class DescriptionImporter {

    public static Map<String, Description> importFromCsv(File file, TextArea status) {
        Map<String, Description> bundleMap = new HashMap<>();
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
                String[] data = line.split("\\|", -1);
                if (data.length > 1) {
                    String shortCode = data[0].trim();
                    // The raw cell is cut to its first 600 characters before trimming, so the
                    // stored text is at most 600 characters and can be shorter once spaces at
                    // either end are removed.
                    String description = data[1].length() > 600 ? data[1].substring(0, 600).trim() :
                            data[1].trim();
                    if (shortCode.isBlank() || description.isBlank()) {
                        status.appendText("Skipping row: " + line + System.lineSeparator());
                    } else {
                        Description item = new Description();
                        item.setText(description);
                        item.setPublished(true);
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
            // A read error stops the loop, but rows parsed before it are still returned.
            status.appendText("Error reading the CSV file: " + e.getMessage() + System.lineSeparator());
        }
        return bundleMap;
    }
}
