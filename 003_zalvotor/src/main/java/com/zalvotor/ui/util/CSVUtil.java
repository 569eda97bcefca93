/*
 * Exports the visible contents of a JavaFX TableView to a timestamped CSV file under the
 * application home directory. download writes an optional parent header row for nested columns,
 * then a header row of leaf column titles, then one line per table item built from each visible
 * column's cells through getCellData. The UI module's processing flag is raised for the export and
 * cleared in a finally block. An exception is printed and ends the method without a dialog;
 * otherwise an information dialog names the target directory.
 */
package com.zalvotor.ui.util;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.ui.ZalvotorApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.ZonedDateTime;

import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.stage.Modality;
import javafx.stage.Window;

public class CSVUtil {

    public static void download(TableView<?> dataTable, String directory, String name, boolean hasNestedColumn) {
        Path path = null;

        try {
            // Raised first so the flag is on for the whole export; the finally block lowers it on
            // every exit path.
            uiModule().processingProperty().set(true);
            final String time = ZonedDateTime.now().format(TimeUtil.DATE_TIME_FILE_SUFFIX);
            // directory is resolved against the application home, so a relative name becomes a
            // subfolder of it.
            path = context().getAppHome().resolve(directory);

            final File dir = path.toFile();

            // Creates the folder when missing; if it can be neither found nor created, no file is
            // written and execution passes to the finally block and the dialog.
            if (dir.exists() || dir.mkdirs()) {
                // The time suffix gives each export its own file name: name, then the formatted
                // current time, then .csv.
                final File targetFile = path.resolve(name + time + ".csv").toFile();

                try (BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile))) {

                    String header = null;

                    // Parent row: a grouping column's title is followed by one comma fewer than
                    // its child count, so it sits above its first child. Parent Price with
                    // children Net and Gross gives Price, over Net,Gross.
                    if (hasNestedColumn) {
                        header = String.join(",",
                                dataTable.getColumns().stream()
                                        .filter(TableColumnBase::isVisible)
                                        .map(col -> {
                                            // Children are counted whether visible or not; only
                                            // top-level columns are filtered by visibility.
                                            if (!col.getColumns().isEmpty()) {
                                                return col.getText() + ",".repeat((col.getColumns().size() - 1));
                                            }

                                            return col.getText();
                                        }).toList());

                        writer.write(header);
                        writer.newLine();
                    }

                    // Leaf row: grouping columns are replaced by their child titles and plain
                    // columns keep their own, so this row lines up with the data rows.
                    header = String.join(",",
                            dataTable.getColumns().stream()
                                    .filter(TableColumnBase::isVisible)
                                    .map(col -> {
                                        if (!col.getColumns().isEmpty()) {
                                            return String.join(",", col.getColumns().stream().map(TableColumnBase::getText).toList());
                                        }

                                        return col.getText();
                                    }).toList());

                    writer.write(header);
                    writer.newLine();

                    for (int i = 0; i < dataTable.getItems().size(); i++) {
                        // Copied into an effectively final local so the lambdas below can capture
                        // the row number.
                        int index = i;
                        String data = String.join(",",
                                dataTable.getColumns().stream()
                                        .filter(TableColumnBase::isVisible)
                                        .map(col -> {
                                            if (!col.getColumns().isEmpty()) {
                                                return String.join(",", col.getColumns().stream().map(child -> getCellData(child, index)).toList());
                                            }
                                            return getCellData(col, index);
                                        }).toList());

                        writer.write(data);
                        writer.newLine();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a write error, is printed and returns before the dialog,
            // after finally has cleared the flag.
            e.printStackTrace();
            return;
        } finally {
            uiModule().processingProperty().set(false);
        }

        final Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Download");
        alert.setHeaderText("Download success!");
        // path is the export directory, not the file itself.
        alert.setContentText("File downloaded into: " + path);
        alert.initModality(Modality.APPLICATION_MODAL);
        // The dialog is owned by the main scene's window from the application context.
        alert.initOwner(owner());
        alert.show();
    }

    private static String getCellData(TableColumn<?, ?> column, int index) {
        Object o = column.getCellData(index);

        // BigDecimal values take the CurrencyUtil format instead of toString.
        if (o instanceof BigDecimal decimal) {
            return CurrencyUtil.format(decimal);
        }

        // Commas inside a value would split its cell, so they become dots: 1,5 is written 1.5;
        // null cells are written empty.
        return o != null ? o.toString().replaceAll(",", ".") : "";
    }

    private static Window owner() {
        return context().getScene().getWindow();
    }

    private static UIModule uiModule() {
        return context().getUiModule();
    }

    private static ApplicationContext context() {
        return ZalvotorApp.context();
    }

}
