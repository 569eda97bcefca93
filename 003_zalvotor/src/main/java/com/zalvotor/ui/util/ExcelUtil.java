/*
 * Exports the visible columns and all rows of a JavaFX TableView into a new .xlsx workbook in a
 * folder under the application home, then shows an information alert with the folder path.
 * download drives the export: it builds shared header and number styles, writes one or two header
 * rows depending on hasNestedColumn, fills the data rows from the matching row offset, freezes the
 * header and caps the auto-sized widths. The nested header writer, writeData and
 * getExcelColumnCount all expand a column that has children into one sheet column per child, so
 * headers, data cells and widths line up. The UI module's processing flag stays raised while the
 * export runs.
 */
package com.zalvotor.ui.util;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.ui.ZalvotorApp;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class ExcelUtil {

    private ExcelUtil() {
    }

    /**
     * Raises processing first and clears it in finally, so the flag is reset when the export fails
     * too. An exception is printed and the method returns before the alert, so the alert appears
     * only after a completed write. The file name is name, then a timestamp suffix, then .xlsx.
     */
    public static void download(TableView<?> dataTable, String directory, String name, boolean hasNestedColumn) {
        Path path;
        try {
            uiModule().processingProperty().set(true);

            String time = ZonedDateTime.now().format(TimeUtil.DATE_TIME_FILE_SUFFIX);
            path = context().getAppHome().resolve(directory);
            File dir = path.toFile();
            // Goes on when the folder already exists or has just been created; mkdirs also creates
            // any missing parent folders.
            if (dir.exists() || dir.mkdirs()) {
                File targetFile = path.resolve(name + time + ".xlsx").toFile();
                // try-with-resources closes both the workbook and the stream, even when writing
                // fails.
                try (Workbook workbook = new XSSFWorkbook(); FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                    Sheet sheet = workbook.createSheet(name);
                    // Each style is created once and shared by many cells, since POI keeps cell
                    // styles in the workbook rather than in each cell.
                    CellStyle headerStyle = createHeaderStyle(workbook);
                    CellStyle numberStyle = createNumberStyle(workbook);
                    List<TableColumnBase<?, ?>> columns = new ArrayList<>();
                    // Only visible top-level columns are kept; when one of them is a group,
                    // writeData and the nested header still take every child it has.
                    for (TableColumn<?, ?> column : dataTable.getColumns()) {
                        if (column.isVisible()) {
                            columns.add(column);
                        }
                    }
                    // The nested layout uses header rows 0 and 1, so data begins at row 2 and the
                    // freeze pane keeps both header rows on screen while scrolling; the flat
                    // layout uses only row 0.
                    if (hasNestedColumn) {
                        createNestedHeader(sheet, columns, headerStyle);
                        writeData(sheet, dataTable, columns, 2, numberStyle);
                        sheet.createFreezePane(0, 2);
                    } else {
                        createSimpleHeader(sheet, columns, headerStyle);
                        writeData(sheet, dataTable, columns, 1, numberStyle);
                        sheet.createFreezePane(0, 1);
                    }
                    // Sizing runs after the data is written, so autoSizeColumn measures the real
                    // cell contents.
                    autoSizeColumns(sheet, columns);
                    workbook.write(outputStream);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            uiModule().processingProperty().set(false);
        }

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Download");
        alert.setHeaderText("Download success!");
        alert.setContentText("File downloaded into: " + path);
        // show() returns at once instead of waiting for the user; the owner ties the alert to the
        // application's window.
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner());
        alert.show();
    }

    /**
     * Writes each column's title into row 0 at consecutive sheet indexes, one sheet column per
     * entry in the list.
     */
    private static void createSimpleHeader(Sheet sheet, List<TableColumnBase<?, ?>> columns, CellStyle headerStyle) {
        Row headerRow = sheet.createRow(0);
        int columnIndex = 0;
        for (TableColumnBase<?, ?> column : columns) {
            Cell cell = headerRow.createCell(columnIndex);
            cell.setCellValue(column.getText());
            cell.setCellStyle(headerStyle);
            columnIndex++;
        }
    }

    /**
     * Builds two header rows for one level of grouping. A group's title sits in row 0 above its
     * children's titles in row 1, and a plain column's title fills both rows through a vertical
     * merge. columnIndex advances once per sheet column, which matches the layout of writeData.
     * Children of children are not visited.
     */
    private static void createNestedHeader(Sheet sheet, List<TableColumnBase<?, ?>> columns, CellStyle headerStyle) {
        Row parentRow = sheet.createRow(0);
        Row childRow = sheet.createRow(1);
        int columnIndex = 0;
        for (TableColumnBase<?, ?> column : columns) {
            if (!column.getColumns().isEmpty()) {
                int startColumn = columnIndex;
                // For a group that starts at sheet column 2 and has three children, endColumn is 2
                // + 3 - 1 = 4, and row 0 is merged over columns 2 to 4.
                int endColumn = columnIndex + column.getColumns().size() - 1;
                Cell parentCell = parentRow.createCell(startColumn);
                parentCell.setCellValue(column.getText());
                parentCell.setCellStyle(headerStyle);
                // A group with a single child needs no merge, because its title already sits above
                // that one column.
                if (startColumn != endColumn) {
                    sheet.addMergedRegion(new CellRangeAddress(0, 0, startColumn, endColumn));
                    for (int i = startColumn + 1; i <= endColumn; i++) {
                        Cell cell = parentRow.createCell(i);
                        cell.setCellStyle(headerStyle); // 确保合并区域的样式一致
                    }
                }
                for (TableColumnBase<?, ?> child : column.getColumns()) {
                    Cell childCell = childRow.createCell(columnIndex);
                    childCell.setCellValue(child.getText());
                    childCell.setCellStyle(headerStyle);
                    columnIndex++;
                }
            } else {
                Cell parentCell = parentRow.createCell(columnIndex);
                parentCell.setCellValue(column.getText());
                parentCell.setCellStyle(headerStyle);
                // The empty row-1 cell gets the header style so the merged region looks uniform.
                Cell childCell = childRow.createCell(columnIndex);
                childCell.setCellStyle(headerStyle);
                sheet.addMergedRegion(new CellRangeAddress(0, 1, columnIndex, columnIndex));
                columnIndex++;
            }
        }
    }

    /**
     * Emits one sheet row per table item, starting at startRow. Groups expand into their children
     * in the same order as the header, so each value lands under its title.
     */
    private static void writeData(Sheet sheet, TableView<?> dataTable, List<TableColumnBase<?, ?>> columns, int startRow, CellStyle numberStyle) {
        for (int rowIndex = 0; rowIndex < dataTable.getItems().size(); rowIndex++) {
            Row row = sheet.createRow(startRow + rowIndex);
            int columnIndex = 0;
            for (TableColumnBase<?, ?> column : columns) {
                if (!column.getColumns().isEmpty()) {
                    for (TableColumnBase<?, ?> child : column.getColumns()) {
                        Cell cell = row.createCell(columnIndex);
                        writeCell(cell, child, rowIndex, numberStyle);
                        columnIndex++;
                    }
                } else {
                    Cell cell = row.createCell(columnIndex);
                    writeCell(cell, column, rowIndex, numberStyle);
                    columnIndex++;
                }
            }
        }
    }

    /**
     * Sets the cell's type from the column's value for that row index.
     */
    private static void writeCell(Cell cell, TableColumnBase<?, ?> column, int rowIndex, CellStyle numberStyle) {
        if (column instanceof TableColumn<?, ?> tableColumn) {
            Object value = tableColumn.getCellData(rowIndex);
            if (value == null) {
                cell.setBlank();
                return;
            }
            // BigDecimal must be tested before Number, since it is itself a Number. Only decimals
            // get the two-place grouping format, so 1234.5 shows as 1,234.50, while other numbers
            // keep the default format.
            if (value instanceof BigDecimal decimal) {
                cell.setCellValue(decimal.doubleValue());
                cell.setCellStyle(numberStyle);
                return;
            }
            if (value instanceof Number number) {
                cell.setCellValue(number.doubleValue());
                return;
            }
            if (value instanceof Boolean bool) {
                cell.setCellValue(bool);
                return;
            }
            cell.setCellValue(value.toString());
            return;
        }
        // Columns other than TableColumn have no getCellData(int) here, so their cells are left
        // blank.
        cell.setBlank();
    }

    /**
     * Bold text centred both ways; vertical centring matters for titles merged across two rows.
     */
    private static CellStyle createHeaderStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    private static CellStyle createNumberStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        DataFormat dataFormat = workbook.createDataFormat();
        style.setDataFormat(dataFormat.getFormat("#,##0.00"));
        return style;
    }

    /**
     * Covers the child-expanded column count, so each group child gets sized too.
     */
    private static void autoSizeColumns(Sheet sheet, List<TableColumnBase<?, ?>> columns) {
        int columnCount = getExcelColumnCount(columns);
        for (int i = 0; i < columnCount; i++) {
            sheet.autoSizeColumn(i);
            // Widths are in POI's units of 1/256 of a character, so 5120 caps a column at about 20
            // characters.
            int maxWidth = 5120;
            if (sheet.getColumnWidth(i) > maxWidth) {
                sheet.setColumnWidth(i, maxWidth);
            }
        }
    }

    /**
     * Counts sheet columns: columns A, a group of B and C, and D give 1 + 2 + 1 = 4.
     */
    private static int getExcelColumnCount(List<TableColumnBase<?, ?>> columns) {
        int count = 0;
        for (TableColumnBase<?, ?> column : columns) {
            if (!column.getColumns().isEmpty()) {
                count += column.getColumns().size();
            } else {
                count++;
            }
        }
        return count;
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
