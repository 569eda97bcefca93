/*
 * Shows a per-bundle sales report for one chosen year as a table. Each month has its own group of
 * sub-columns, and the table ends with unit, units sold and remaining units columns. Choosing a
 * year in the year combo box swaps the table to that year's bundle list and sends a request. The
 * callback in get fills the view model's bundle map, its sales report map (bundle id, then year,
 * then month) and its warehouse status map. The computed cells read those maps back using the year
 * currently selected. Choosing a month hides every month group but that one, and a toolbar button
 * exports the table to Excel.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.report.SalesReport;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.ExcelUtil;
import com.zalvotor.ui.util.LostDataHandler;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.FullHeightView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.time.Month;
import java.time.Year;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * This is a read-only report view: initialize hides the inherited create, update and delete
 * buttons and adds a download button, and the table rows are the Bundles loaded for the selected
 * year.
 */
@SuppressWarnings("unused")
public class SalesReportView extends ToolBarView implements FxmlView<SalesReportVM>, DTOListView<Bundle>, FullHeightView {

    @FXML
    private ToolBar toolBar;

    /**
     * It is filled with every year from 2022 through the current year. Its selection drives data
     * loading and is read directly by each month and total cell value factory.
     */
    @FXML
    private ComboBox<Integer> reportYear;

    /**
     * A null selection means all months are shown; resetForm sets it back to null.
     */
    @FXML
    private ComboBox<Month> month;

    /**
     * Its items are replaced with the view model's list for a year each time a non-null year is
     * selected.
     */
    @FXML
    private TableView<Bundle> salesReportTable;

    @InjectViewModel
    private SalesReportVM viewModel;


    /**
     * Called by FXML loading once the annotated fields are injected. The combo boxes are bound and
     * the year listener is registered before initTables and initializeData run.
     */
    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // setManaged(false) takes each button out of toolbar layout so no empty gap remains, and
        // setVisible(false) hides it.
        createButton().setManaged(false);
        createButton().setVisible(false);
        updateButton().setManaged(false);
        updateButton().setVisible(false);
        deleteButton().setManaged(false);
        deleteButton().setVisible(false);

        // Both view model properties are bound one-way, so they follow the combo box selections;
        // setting them directly while bound would throw.
        viewModel.selectedYearProperty().bind(reportYear.getSelectionModel().selectedItemProperty());
        viewModel.selectedMonthProperty().bind(month.getSelectionModel().selectedItemProperty());
        // The month choices come from the view model rather than from all Month values.
        month.setItems(viewModel.getMonthList());

        // The converter turns each Month enum value into the text shown in the combo box.
        month.setConverter(new EnumStringConverter<>(Month.class));

        // fill fiscal year combo box
        IntStream.rangeClosed(2022, Year.now().getValue()).boxed().forEach(reportYear.getItems()::add
        );
        // monitor changes to fiscal year
        viewModel.selectedYearProperty().addListener((observable, old, newVal) -> {
            // A null year, such as a cleared selection, leaves the table items and the loaded maps
            // as they are.
            if (newVal != null) {
                // The table shows the list the view model keeps for this year, so switching back
                // to an earlier year shows that year's rows again.
                salesReportTable.setItems(viewModel.getDataList(newVal.intValue()));
                // Form data is cleared before a request is built from 0L, the query limit and
                // null, the same request that refresh sends.
                viewModel.clearFormData();
                get(new GetRequest(0L, getQueryLimit(), null), new FiscalYear(newVal.intValue()));
            }
        });
        // initTables must run here, after viewModel is injected, because the month columns bind
        // their visibility to viewModel.selectedMonthProperty().
        initTables();
        viewModel.initializeData();
    }

    @Override
    protected void initToolBar(ToolBar toolBar) {
        super.initToolBar(toolBar);
        // The tooltip appears after the pointer rests on the button for 500 milliseconds.
        Duration duration = new Duration(500);
        Button downloadButton = new Button();
        Tooltip tooltip = new Tooltip("Download");
        tooltip.setShowDelay(duration);
        downloadButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        // gmi-cloud-download is an Ikonli icon literal, and FontIcon resolves it to the glyph
        // drawn on the button.
        icon.setIconLiteral("gmi-cloud-download");
        downloadButton.setGraphic(icon);
        downloadButton.setOnAction(event -> {
            // The button is disabled while downloadExcel runs and is enabled again once the call
            // returns.
            downloadButton.setDisable(true);
            downloadExcel();
            downloadButton.setDisable(false);
        });
        toolBar.getItems().add(downloadButton);
    }

    /**
     * It builds the column layout: short code and title, then twelve month groups, then unit,
     * units sold and remaining units.
     */
    private void initTables() {
        String shortCode = MvvmFX.i18n("BundleView.table.column.shortCode");
        TableColumn<Bundle, String> shortCodeColumn = new TableColumn<>(shortCode);
        shortCodeColumn.setMinWidth(120);
        // PropertyValueFactory reads the value through the Bundle's shortCodeProperty() or
        // getShortCode() method, looked up by name.
        shortCodeColumn.setCellValueFactory(new PropertyValueFactory<>("shortCode"));

        String title = MvvmFX.i18n("BundleView.table.column.title");
        TableColumn<Bundle, String> titleColumn = new TableColumn<>(title);
        titleColumn.setMinWidth(180);
        titleColumn.setCellValueFactory(new PropertyValueFactory<>("title"));

        salesReportTable.getColumns().add(shortCodeColumn);
        salesReportTable.getColumns().add(titleColumn);


        // Months arrive in enum order from JANUARY to DECEMBER, so the groups appear in calendar
        // order.
        Arrays.stream(Month.values()).sequential().forEach(month -> {
            salesReportTable.getColumns().add(createMonthColumn(month));
        });

        String unitsSold = MvvmFX.i18n("SalesReportView.unitsSold");
        TableColumn<Bundle, String> unitsSoldColumn = new TableColumn<>(unitsSold);
        unitsSoldColumn.setMinWidth(180);
        // The cell sums getWhoUnit over every month report stored for this bundle and the selected
        // year. For example, months with 2.5 and 1.25 give 3.75, shown as "3.750".
        unitsSoldColumn.setCellValueFactory(param -> {
            // Rows without a Bundle or without an id get a null value and therefore an empty cell.
            if (param.getValue() != null && param.getValue().getId() != null) {
                double whoSum = viewModel.getSalesReportMap().get(param.getValue().getId()).get(reportYear.getValue()).values().stream()
                        .mapToDouble(SalesReport::getWhoUnit).sum();
                return new ReadOnlyObjectWrapper<>(String.format("%.3f", whoSum));
            }
            return null;
        });

        String remainingUnits = MvvmFX.i18n("SalesReportView.remainingUnits");
        TableColumn<Bundle, String> remainingUnitsColumn = new TableColumn<>(remainingUnits);
        remainingUnitsColumn.setMinWidth(120);
        remainingUnitsColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                // The value comes from the warehouse status map for this bundle and the selected
                // year. get stores that status as received, so it may be null.
                WarehouseStatus whStatus = viewModel.getWarehouseStatusMap().get(param.getValue().getId()).get(reportYear.getValue());
                if (whStatus != null) {
                    // remainingUnits() is formatted with three decimals, like the other unit
                    // columns.
                    return new ReadOnlyObjectWrapper<>(String.format("%.3f", whStatus.remainingUnits()));
                }
            }
            return null;
        });

        String uom = MvvmFX.i18n("BundleView.measurementUnit");
        TableColumn<Bundle, MeasurementUnit> colUnit = new TableColumn<>(uom);
        colUnit.setMinWidth(120);
        colUnit.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                // The unit is looked up through the view model's parameter() by the bundle's
                // measurement unit id. The default table cell displays it with toString.
                MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(param.getValue().getMeasurementUnitId());
                return new ReadOnlyObjectWrapper<>(unit);
            }
            return null;
        });
        // These are added in this order, so the unit column comes before units sold even though it
        // is built last.
        salesReportTable.getColumns().add(colUnit);
        salesReportTable.getColumns().add(unitsSoldColumn);
        salesReportTable.getColumns().add(remainingUnitsColumn);
    }

    /**
     * Returns a parent column headed by the short English month name (for MARCH, "Mar") with eight
     * leaf columns. Each leaf finds its SalesReport by bundle id, then the year currently selected
     * in reportYear, then this month.
     */
    private TableColumn<Bundle, String> createMonthColumn(Month month) {
        TableColumn<Bundle, String> monthColumn = new TableColumn<>(month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH));

        // Headers of the leaf columns are i18n lookups and repeat under every month group.
        String whiUnit = MvvmFX.i18n("SalesReportView.whiUnit");
        TableColumn<Bundle, String> whiUnitColumn = new TableColumn<>(whiUnit);
        whiUnitColumn.setMinWidth(120);
        whiUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                // A month with no stored SalesReport leaves the cell empty rather than showing
                // zero.
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(reportYear.getValue()).get(month);
                if (report != null) {
                    // Unit values are formatted as text with three decimals, so 4 becomes "4.000".
                    return new ReadOnlyObjectWrapper<>(String.format("%.3f", report.getWhiUnit()));
                }
            }
            return null;
        });

        String whiPrice = MvvmFX.i18n("SalesReportView.whiPrice");
        TableColumn<Bundle, BigDecimal> whiPriceCol = new TableColumn<>(whiPrice);
        whiPriceCol.setMinWidth(120);
        // Price and amount columns keep BigDecimal values and leave their display to
        // CurrencyTableCell.
        whiPriceCol.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(reportYear.getValue()).get(month);
                if (report != null) {
                    return new ReadOnlyObjectWrapper<>(report.getWhiAveragePrice());
                }
            }
            return null;
        });

        // Each cell factory call makes a new CurrencyTableCell, so every cell the table creates
        // gets its own instance.
        whiPriceCol.setCellFactory(column -> new CurrencyTableCell<>());

        String cost = MvvmFX.i18n("SalesReportView.cost");
        TableColumn<Bundle, BigDecimal> costColumn = new TableColumn<>(cost);
        costColumn.setMinWidth(120);
        costColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(reportYear.getValue()).get(month);
                if (report != null) {
                    return new ReadOnlyObjectWrapper<>(report.getCost());
                }
            }
            return null;
        });

        costColumn.setCellFactory(column -> new CurrencyTableCell<>());

        String whoUnit = MvvmFX.i18n("SalesReportView.whoUnit");
        TableColumn<Bundle, String> whoUnitColumn = new TableColumn<>(whoUnit);
        whoUnitColumn.setMinWidth(120);
        whoUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(reportYear.getValue()).get(month);
                if (report != null) {
                    return new ReadOnlyObjectWrapper<>(String.format("%.3f", report.getWhoUnit()));
                }
            }
            return null;
        });

        String whoPrice = MvvmFX.i18n("SalesReportView.whoPrice");
        TableColumn<Bundle, BigDecimal> whoPriceCol = new TableColumn<>(whoPrice);
        whoPriceCol.setMinWidth(120);
        whoPriceCol.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(reportYear.getValue()).get(month);
                if (report != null) {
                    return new ReadOnlyObjectWrapper<>(report.getWhoAveragePrice());
                }
            }
            return null;
        });

        whoPriceCol.setCellFactory(column -> new CurrencyTableCell<>());

        String sales = MvvmFX.i18n("SalesReportView.salesAmount");
        TableColumn<Bundle, BigDecimal> salesAmountColumn = new TableColumn<>(sales);
        salesAmountColumn.setMinWidth(120);
        salesAmountColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(reportYear.getValue()).get(month);
                if (report != null) {
                    return new ReadOnlyObjectWrapper<>(report.getSalesAmount());
                }
            }
            return null;
        });

        salesAmountColumn.setCellFactory(column -> new CurrencyTableCell<>());

        String grossProfit = MvvmFX.i18n("SalesReportView.grossProfit");
        TableColumn<Bundle, BigDecimal> colProfit = new TableColumn<>(grossProfit);
        colProfit.setMinWidth(120);
        colProfit.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(reportYear.getValue()).get(month);
                if (report != null) {
                    return new ReadOnlyObjectWrapper<>(report.getGrossProfit());
                }
            }
            return null;
        });

        colProfit.setCellFactory(column -> new CurrencyTableCell<>());

        String stockValue = MvvmFX.i18n("SalesReportView.totalStockValue");
        TableColumn<Bundle, BigDecimal> colStockValue = new TableColumn<>(stockValue);
        colStockValue.setMinWidth(150);
        colStockValue.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                SalesReport report = viewModel.getSalesReportMap().get(param.getValue().getId()).get(reportYear.getValue()).get(month);
                if (report != null) {
                    return new ReadOnlyObjectWrapper<>(report.getRemainingStockValue());
                }
            }
            return null;
        });

        colStockValue.setCellFactory(column -> new CurrencyTableCell<>());

        // Sub-column order within each month: whi unit, whi price, cost, who unit, who price,
        // sales amount, gross profit, stock value.
        monthColumn.getColumns().add(whiUnitColumn);
        monthColumn.getColumns().add(whiPriceCol);
        monthColumn.getColumns().add(costColumn);
        monthColumn.getColumns().add(whoUnitColumn);
        monthColumn.getColumns().add(whoPriceCol);
        monthColumn.getColumns().add(salesAmountColumn);
        monthColumn.getColumns().add(colProfit);
        monthColumn.getColumns().add(colStockValue);

        // The group is visible when no month is chosen or when the chosen month equals this one.
        // Picking MARCH shows only the "Mar" group, and clearing the selection shows all twelve.
        monthColumn.visibleProperty().bind(viewModel.selectedMonthProperty().isNull().or(viewModel.selectedMonthProperty().isEqualTo(month)));

        return monthColumn;
    }


    /**
     * It passes the table to ExcelUtil.download together with the fixed name arguments "Report"
     * and "sales-report".
     */
    private void downloadExcel() {
        ExcelUtil.download(salesReportTable, "Report", "sales-report", true);
    }


    /**
     * Sets the processing flag, then sends the request with a callback that handles each incoming
     * message. The flag is cleared on END_OF_STREAM, on a message without ResponseInfo, or on DONE
     * once that message's bundle is stored.
     */
    public void get(GetRequest request, FiscalYear fiscalYear) {
        try {
            uiModule().processingProperty().set(true);
            Callback<Bundle> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // Each message carries a DTOType-keyed map, and the ResponseInfo in it decides
                    // which branch handles the message.
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    // A message without ResponseInfo is handled like end of stream.
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        // UI and view model changes are posted with Platform.runLater so they run
                        // on the JavaFX application thread.
                        Platform.runLater(() -> {
                            uiModule().processingProperty().set(false);
                            // refresh() makes the table run its cell value factories again. It has
                            // to be called because the report and status maps are plain maps the
                            // table does not observe.
                            salesReportTable.refresh();
                        });
                    } else {
                        // An RID_CONTAINER message goes to LostDataHandler. It receives the
                        // selected organization, the container, a supplier of the bundle ids
                        // already loaded for this year, and a function that issues a follow-up get
                        // for the same fiscal year.
                        if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                            Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                            Platform.runLater(() -> {
                                LostDataHandler.handle(getViewModel().org().selectedOrganizationProperty().get(),
                                        container, () -> getBundleIdSet(fiscalYear), r -> get(r, fiscalYear), message);
                            });
                            // The log line records how many DTOs the container holds and the name
                            // of the signal's target.
                            Log.d(DTOListView.class.getSimpleName(),
                                    String.format("Received RID size=%d, target=%s",
                                            container.getDtoSet().size(),
                                            message.signal().getTarget().name())
                            );
                        } else {
                            // Any other message carries one Bundle, an optional Container of its
                            // SalesReports and a WarehouseStatus.
                            Bundle bundle = (Bundle) message.dtoMap().get(DTOType.BUNDLE);
                            Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                            WarehouseStatus whStatus = (WarehouseStatus) message.dtoMap().get(DTOType.WAREHOUSE_STATUS);
                            Platform.runLater(() -> {
                                // The year's bundle list is created on the first bundle that
                                // arrives for that year.
                                if (!viewModel.getBundleMap().containsKey(fiscalYear.getYear())) {
                                    viewModel.getBundleMap().put(fiscalYear.getYear(), FXCollections.observableArrayList());
                                }
                                ObservableList<Bundle> bundleList = viewModel.getBundleMap().get(fiscalYear.getYear());
                                // A bundle id already in this year's list is dropped. Returning
                                // here also skips the DONE check below.
                                Optional<Bundle> first = bundleList.stream()
                                        .filter(dtoWithId -> dtoWithId.getId().equals(bundle.getId())).findFirst();
                                if (first.isPresent()){
                                    return;
                                }
                                // The nested maps for this bundle and year are created before the
                                // row is added, so the cell value factories find them when the row
                                // renders.
                                if (!viewModel.getSalesReportMap().containsKey(bundle.getId())){
                                    viewModel.getSalesReportMap().put(bundle.getId(), new HashMap<>());
                                }
                                if (!viewModel.getSalesReportMap().get(bundle.getId()).containsKey(fiscalYear.getYear())){
                                    viewModel.getSalesReportMap().get(bundle.getId()).put(fiscalYear.getYear(), new EnumMap<>(Month.class));
                                }
                                // Without a container, the month map stays empty and every month
                                // cell of the row is blank.
                                if (container != null) {
                                    EnumMap<Month, SalesReport> reportMap = viewModel.getSalesReportMap().get(bundle.getId()).get(fiscalYear.getYear());
                                    container.getDtoSet().forEach(report -> {
                                        // Only SalesReport entries are stored, keyed by their own
                                        // month; a second report for the same month replaces the
                                        // first.
                                        if (report instanceof SalesReport salesReport) {
                                            reportMap.put(salesReport.getMonth(), salesReport);
                                        }
                                    });
                                    // The moving average runs once all of this bundle's month
                                    // reports are in the map.
                                    PriceCalculator.calculateMovingAverage(bundle, reportMap);
                                }
                                if (!viewModel.getWarehouseStatusMap().containsKey(bundle.getId())){
                                    viewModel.getWarehouseStatusMap().put(bundle.getId(), new HashMap<>());
                                }
                                // The status is stored for this year even when the message carried
                                // none, so the remaining units cell shows nothing.
                                viewModel.getWarehouseStatusMap().get(bundle.getId()).put(fiscalYear.getYear(), whStatus);
                                // The bundle is added only after its maps are filled; adding it
                                // updates the table because the list is the table's items for this
                                // year.
                                bundleList.add(bundle);
                                // DONE marks the last bundle of the response, and only then are
                                // the flag and the table refreshed.
                                if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                    uiModule().processingProperty().set(false);
                                    salesReportTable.refresh();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(String message) {
                    // The error text is shown in an alert owned by this view's window.
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };
            get(callback, request, fiscalYear);
        } catch (Exception e) {
            // Any exception thrown while building or sending the request is printed, and the
            // method returns normally.
            e.printStackTrace();
        }
    }

    /**
     * It collects the ids of the bundles already loaded for the given year. LostDataHandler uses
     * this set through the supplier passed in get.
     */
    private Set<String> getBundleIdSet(FiscalYear fiscalYear) {
        return viewModel.getBundleMap().get(fiscalYear.getYear()).stream().map(DTOWithId::getId).collect(Collectors.toSet());
    }

    /**
     * It exposes the injected SalesReportVM through the DTOListView contract.
     */
    @Override
    public DTOListVM<Bundle> getViewModel() {
        return viewModel;
    }

    /**
     * Clearing the month makes every month group visible again through the binding in
     * createMonthColumn.
     */
    @Override
    public void resetForm() {
        salesReportTable.getSelectionModel().clearSelection();
        month.setValue(null);
    }

    /**
     * It reloads only when a year is selected. The table items are not swapped, because the year
     * listener does not fire when the year stays the same.
     */
    @Override
    public void refresh() {
        if (reportYear.valueProperty().isNotNull().get()) {
            viewModel.clearFormData();
            Integer year = reportYear.valueProperty().get();
            get(new GetRequest(0L, getQueryLimit(), null), new FiscalYear(year));
        }
    }

    @Override
    public void onActionCreate() {
        // It delegates to the inherited create() even though initialize hides the create button.
        create();
    }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionReset() {
        // The reset action clears the table selection and the month filter through resetForm.
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        // The refresh action reloads the selected year through refresh.
        refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    @Override
    public Region getParentView() {
        // It returns the toolbar's parent as the Region that stands for this whole view.
        return (Region) toolBar.getParent();
    }
}
