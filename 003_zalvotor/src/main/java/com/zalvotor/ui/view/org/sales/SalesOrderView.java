/*
 * Builds the two tables of the sales-order screen and keeps them loaded: orders in the upper
 * table, and the warehouse-outs of the selected order in the lower one. Table selections are bound
 * into SalesOrderVM, whose filters decide which rows show. refresh asks only for records newer
 * than the latest updatedAt already held. Warehouse-outs arrive as a stream of callback messages
 * and are merged into the view model's list on the FX thread. A confirmed return sends an update,
 * then removes the affected order and reloads. The uiModule processing flag is raised before each
 * request and lowered on stream end, DONE, or a finished return.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.LostDataHandler;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.Modality;

public class SalesOrderView implements FxmlView<SalesOrderVM>, DTOListView<SalesOrder> {
    @FXML
    private TableView<SalesOrder> salesOrderTable;
    @FXML
    private TableView<WarehouseOut> warehouseOutTable;

    /**
     * mvvmFX injects this before initialize runs, and initialize depends on it.
     */
    @InjectViewModel
    private SalesOrderVM viewModel;


    @FXML
    public void initialize() {
        // The view model's filters read these bound selections, so picking an order here decides
        // which warehouse-outs the lower table shows.
        viewModel.selectedSalesOrderProperty().bind(salesOrderTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedWarehouseOutProperty().bind(warehouseOutTable.getSelectionModel().selectedItemProperty());

        // Each non-null customer selection triggers a reload; clearing the customer does not.
        viewModel.selectedCustomerProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                refresh();
            }
        });

        viewModel.initializeData();
        initTables();
    }

    private void initTables() {
        String orderNumber = MvvmFX.i18n("SalesOrderView.orderNumber");
        TableColumn<SalesOrder, Integer> col1 = new TableColumn<>(orderNumber);
        col1.setMinWidth(105);
        // PropertyValueFactory looks up the named property or getter on SalesOrder by reflection,
        // so the string must match a member of the row class.
        col1.setCellValueFactory(new PropertyValueFactory<>("orderNumber"));

        String totalAmount = MvvmFX.i18n("SalesOrderView.totalAmount");
        TableColumn<SalesOrder, BigDecimal> col2 = new TableColumn<>(totalAmount);
        col2.setMinWidth(120);
        col2.setCellValueFactory(new PropertyValueFactory<>("totalAmount"));
        col2.setCellFactory(column -> new CurrencyTableCell<>());

        String paidAmount = MvvmFX.i18n("SalesOrderView.paidAmount");
        TableColumn<SalesOrder, BigDecimal> col3 = new TableColumn<>(paidAmount);
        col3.setMinWidth(120);
        col3.setCellValueFactory(new PropertyValueFactory<>("paidAmount"));
        col3.setCellFactory(TextFieldTableCell.forTableColumn(new BigDecimalFormattedStringConverter()));
        // A commit writes directly into the row object through setPaidAmount and sends nothing.
        // The table is made non-editable below, so the editor does not open.
        col3.setOnEditCommit(event -> event.getRowValue().setPaidAmount(event.getNewValue()));

        String tax = MvvmFX.i18n("SalesOrderView.tax");
        TableColumn<SalesOrder, BigDecimal> col4 = new TableColumn<>(tax);
        col4.setMinWidth(120);
        col4.setCellValueFactory(new PropertyValueFactory<>("tax"));
        col4.setCellFactory(column -> new CurrencyTableCell<>());

        String customerCN = MvvmFX.i18n("SalesOrderView.customer");
        TableColumn<SalesOrder, String> col5 = new TableColumn<>(customerCN);
        col5.setMinWidth(180);
        // Looks the customer up in the organization by id and shows it as "(category) name
        // [userId]". A missing id or an unknown customer returns null, which leaves the cell
        // empty.
        col5.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getCustomerId() != null) {
                Customer customer = viewModel.org().getCustomer(param.getValue().getCustomerId());
                if (customer != null)
                    return new ReadOnlyObjectWrapper<>(String.format("(%s) %s [%s]", customer.getCategory(), customer.getName(), customer.getUserId()));
            }

            return null;
        });

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<SalesOrder, String> col6 = new TableColumn<>(createdAt);
        col6.setMinWidth(150);
        // The createdAt value is shown through TimeUtil.dateTime; an empty row gets null.
        col6.setCellValueFactory(param -> {
            if (param.getValue() != null)
                return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));

            return null;
        });

        salesOrderTable.setEditable(false);
        salesOrderTable.getColumns().add(col1);
        salesOrderTable.getColumns().add(col2);
        salesOrderTable.getColumns().add(col3);
        salesOrderTable.getColumns().add(col4);
        salesOrderTable.getColumns().add(col5);
        salesOrderTable.getColumns().add(col6);

        // The SortedList wraps the filtered list, so header clicks sort only rows that pass the
        // customer filter. Binding its comparator to the table's keeps the row order in step with
        // the chosen sort columns.
        SortedList<SalesOrder> sortedList = new SortedList<>(viewModel.getFilterableSalesOrderList());
        salesOrderTable.setItems(sortedList);
        sortedList.comparatorProperty().bind(salesOrderTable.comparatorProperty());

        String bundleTitle = MvvmFX.i18n("SalesOrderView.bundleTitle");
        TableColumn<WarehouseOut, String> whoC1 = new TableColumn<>(bundleTitle);
        whoC1.setMinWidth(180);
        // The bundle title column shows each warehouse-out's note property.
        whoC1.setCellValueFactory(new PropertyValueFactory<>("note"));

        String price = MvvmFX.i18n("WarehouseOutView.price");
        TableColumn<WarehouseOut, BigDecimal> whoC2 = new TableColumn<>(price);
        whoC2.setMinWidth(120);
        whoC2.setCellValueFactory(new PropertyValueFactory<>("price"));
        whoC2.setCellFactory(column -> new CurrencyTableCell<>());

        String measurementUnitValue = MvvmFX.i18n("WarehouseOutView.measurementUnitValue");
        TableColumn<WarehouseOut, Double> whoC3 = new TableColumn<>(measurementUnitValue);
        whoC3.setMinWidth(120);
        whoC3.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));

        String discount = MvvmFX.i18n("WarehouseOutView.discount");
        TableColumn<WarehouseOut, BigDecimal> whoC4 = new TableColumn<>(discount);
        whoC4.setMinWidth(90);
        whoC4.setCellValueFactory(new PropertyValueFactory<>("discount"));
        whoC4.setCellFactory(column -> new CurrencyTableCell<>());

        String status = MvvmFX.i18n("SalesOrderView.status");
        TableColumn<WarehouseOut, WarehouseOut.Reason> whoC5 = new TableColumn<>(status);
        whoC5.setMinWidth(120);
        whoC5.setCellValueFactory(new PropertyValueFactory<>("reason"));

        warehouseOutTable.getColumns().add(whoC1);
        warehouseOutTable.getColumns().add(whoC2);
        warehouseOutTable.getColumns().add(whoC3);
        warehouseOutTable.getColumns().add(whoC4);
        warehouseOutTable.getColumns().add(whoC5);

        warehouseOutTable.setItems(viewModel.getFilterableWarehouseOutList());
    }

    public void returnWarehouseOut() {
        try {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirmation");
            alert.setHeaderText("Return selected table item");
            alert.setContentText("Do you really want to return this item?");
            alert.initModality(Modality.APPLICATION_MODAL);
            // The dialog is application-modal and owned by the view's window, so the rest of the
            // app is blocked until the user answers.
            alert.initOwner(getOwner());

            // Only an OK answer goes on; Cancel or closing the dialog does nothing.
            alert.showAndWait()
                    .filter(buttonType -> buttonType == ButtonType.OK)
                    .ifPresent(button -> {
                        uiModule().processingProperty().set(true);

                        Callback<WarehouseOut> callback = new Callback<WarehouseOut>() {
                            @Override
                            public void onSuccess(PeerMessage message) {
                                // The response is read from the message's DTO map, and all UI
                                // changes are posted to the FX application thread with
                                // Platform.runLater.
                                WarehouseOut warehouseOut = (WarehouseOut) message.dtoMap().get(DTOType.WAREHOUSE_OUT);

                                Platform.runLater(() -> {
                                    // Selections are cleared first, so the bound view-model
                                    // selections are empty before rows are removed or replaced.
                                    warehouseOutTable.getSelectionModel().clearSelection();
                                    salesOrderTable.getSelectionModel().clearSelection();

                                    // Removing any copy with the same id and then adding the
                                    // returned one keeps one entry per id. The table refresh
                                    // redraws rows whose reason changed on the same object.
                                    viewModel.getWarehouseOutList().removeIf(who -> who.id().equals(warehouseOut.id()));
                                    viewModel.getWarehouseOutList().add(warehouseOut);
                                    warehouseOutTable.refresh();

                                    // Drops the returned item's order from the local order list.
                                    // The refresh call below then requests orders and
                                    // warehouse-outs again.
                                    viewModel.getDataList().removeIf(so -> so.getId().equals(warehouseOut.getSalesOrderId()));

                                    uiModule().processingProperty().set(false);
                                    refresh();
                                });
                            }

                            @Override
                            public void onError(String message) {
                                // The error alert clears the processing flag.
                                Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(message, getOwner()));
                            }
                        };

                        setOrgService(callback);
                        viewModel.returnWarehouseOut(callback);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single request can produce many onSuccess calls. Each carries a ResponseInfo status, and
     * most statuses also carry one record.
     */
    private void getWarehouseOut(GetRequest request) {
        try {
            uiModule().processingProperty().set(true);

            Callback<WarehouseOut> callback = new Callback<WarehouseOut>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);

                    // A missing ResponseInfo, or END_OF_STREAM, ends loading by lowering the
                    // processing flag without adding anything.
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }

                    if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                        Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                        // For RID_CONTAINER, LostDataHandler is given the current organization,
                        // the container, the ids already held, and this method for further
                        // requests. getWHOIdSet is read on the FX thread, where the list is
                        // changed.
                        Platform.runLater(() -> LostDataHandler.handle(getViewModel().org().selectedOrganizationProperty().get(),
                                container, SalesOrderView.this::getWHOIdSet,
                                SalesOrderView.this::getWarehouseOut, message));
                        // The log line runs at once, not later with the handler, and reports the
                        // container's set size and the signal target.
                        Log.d("SalesOrderView", String.format("Received RID size=%d, target=%s", container.getDtoSet().size(), message.signal().getTarget().name()));

                        return;
                    }

                    // Any other status carries one WarehouseOut, which is merged by id as in the
                    // return path.
                    WarehouseOut warehouseOut = (WarehouseOut) message.dtoMap().get(DTOType.WAREHOUSE_OUT);

                    Platform.runLater(() -> {
                        viewModel.getWarehouseOutList().removeIf(who -> who.id().equals(warehouseOut.id()));
                        viewModel.getWarehouseOutList().add(warehouseOut);

                        // Only DONE lowers the flag, so intermediate records leave it raised until
                        // the last one arrives.
                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId())
                            uiModule().processingProperty().set(false);
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> {
                        // Load errors are shown in an alert owned by this view's window.
                        AlertUtil.alertErrorOnLoadingData(message, getOwner());
                    });
                }
            };

            setOrgService(callback);
            viewModel.getWarehouseOut(callback, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Set<String> getWHOIdSet() {
        // Collects the ids of the warehouse-outs already held into a set; this method is passed to
        // LostDataHandler above.
        return viewModel.getWarehouseOutList().stream().map(DTOWithId::getId).collect(Collectors.toSet());
    }

    @Override
    public SalesOrderVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing both selections also clears the bound view-model properties. With no order
        // selected, the warehouse-out filter then shows no rows.
        salesOrderTable.getSelectionModel().clearSelection();
        warehouseOutTable.getSelectionModel().clearSelection();
    }

    @Override
    public void refresh() {
        // Sales order filtered by customer
        if (viewModel.customerOnlyProperty().get()) {
            DTOWithId customer = viewModel.selectedCustomerProperty().get();
            // If customerOnly is on but no customer is selected, nothing is requested.
            if (customer != null) {
                // The newest updatedAt among the held orders becomes the starting timestamp, or 0
                // when the list is empty. Example: orders updated at 100 and 250 give ts = 250, so
                // only later changes are requested. The request is limited by getQueryLimit and
                // carries the customer's id and type.
                SalesOrder dto = getViewModel().getDataList().stream().max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
                long ts = dto != null ? dto.getUpdatedAt() : 0;
                get(new GetRequest(ts, getQueryLimit(), customer.getId(), customer.getType()));

                // Warehouse-outs use their own newest updatedAt, which is separate from the
                // orders' value.
                WarehouseOut who = getViewModel().getWarehouseOutList().stream().max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
                ts = who != null ? who.getUpdatedAt() : 0;
                getWarehouseOut(new GetRequest(ts, getQueryLimit(), customer.getId(), customer.getType()));
            }
        }

        // Update all sales orders and warehouse outs
        else {
            // The inherited refresh handles the sales orders; warehouse-outs are requested
            // separately below.
            DTOListView.super.refresh();

            WarehouseOut who = getViewModel().getWarehouseOutList().stream().max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
            long ts = who != null ? who.getUpdatedAt() : 0;
            // Without a customer filter, the request passes the fixed arguments "Y" and
            // DTOType.SALES in place of a customer's id and type.
            getWarehouseOut(new GetRequest(ts, getQueryLimit(), "Y", DTOType.SALES));
        }
    }
}
