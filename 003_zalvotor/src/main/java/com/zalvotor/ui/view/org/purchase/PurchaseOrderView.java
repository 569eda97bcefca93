/*
 * FXML view for the purchase order table and its edit form, wired to PurchaseOrderVM. initialize
 * binds the toolbar buttons, form controls and table selection to the view model's properties,
 * calls initializeData, then builds the table columns. Rows flow from the org order list through
 * the view model's filtered list and a SortedList into the table. Toolbar actions delegate to the
 * create, update, delete and refresh operations of DTOListView, and resetForm clears the selection
 * and the form.
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.util.converter.SupplierStringConverter;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.FullHeightView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class PurchaseOrderView
        extends
        ToolBarView
        implements
        FxmlView<PurchaseOrderVM>,
        DTOListView<PurchaseOrder>,
        FullHeightView {

    @FXML
    private ToolBar toolBar;
    @FXML
    private ComboBox<PurchaseOrder.OrderStatus> status;
    @FXML
    private ComboBox<Supplier> supplier;
    @FXML
    private TextField invoiceNumber;
    @FXML
    private TableView<PurchaseOrder> orderTable;
    @FXML
    private VBox detailBox;

    @InjectViewModel
    private PurchaseOrderVM viewModel;

    /**
     * The Default initialize() of this FXMLView.
     * All GUI-related initialization goes here.
     * This method is automatically called by JavaFX.
     */
    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Create needs a status and a supplier; the view model's create reads the supplier id, so
        // this keeps it from running without one. Update and delete need a selected row.
        createButton()
                .disableProperty()
                .bind(viewModel.selectedStatusProperty().isNull()
                        .or(viewModel.selectedSupplierProperty().isNull()));
        updateButton()
                .disableProperty()
                .bind(viewModel.selectedPurchaseOrderProperty().isNull());
        deleteButton()
                .disableProperty()
                .bind(viewModel.selectedPurchaseOrderProperty().isNull());

        backButton().setVisible(true);

        // bindBidirectional first copies the view model's invoice number into the field. For
        // status and supplier the view model properties are the callers, so they take the combo
        // boxes' current values.
        invoiceNumber.textProperty().bindBidirectional(viewModel.invoiceNumberProperty());
        viewModel.selectedStatusProperty().bindBidirectional(status.valueProperty());
        status.setItems(viewModel.getOrderStatusList());
        status.setConverter(new EnumStringConverter<>(PurchaseOrder.OrderStatus.class));
        viewModel.selectedSupplierProperty().bindBidirectional(supplier.valueProperty());
        supplier.setItems(viewModel.org().getSupplierList());
        supplier.setConverter(new SupplierStringConverter());
        // One-way bind: the table selection drives selectedPurchaseOrder, and while it is bound
        // JavaFX throws if anything tries to set it directly.
        viewModel.selectedPurchaseOrderProperty().bind(orderTable.getSelectionModel().selectedItemProperty());

        // Binding managed to visible makes hidden parts give up their layout space, so read-only
        // mode shows only the table.
        toolBar.managedProperty().bind(toolBar.visibleProperty());
        toolBar.visibleProperty().bind(viewModel.readOnlyProperty().not());
        detailBox.managedProperty().bind(detailBox.visibleProperty());
        detailBox.visibleProperty().bind(viewModel.readOnlyProperty().not());

        // Runs once here; it fills the status list and installs the supplier filter before
        // initTable hands the filtered list to the table.
        viewModel.initializeData();

        initTable();
    }

    private void initTable() {
        final String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<PurchaseOrder, String> col1 = new TableColumn<>(createdAt);
        col1.setMinWidth(150.0);
        // Returns null for an empty row, which leaves the cell blank; otherwise the creation time
        // is formatted through TimeUtil.dateTime.
        col1.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));
            }
            return null;
        });
        final String status = MvvmFX.i18n("PurchaseOrderView.status");
        TableColumn<PurchaseOrder, PurchaseOrder.OrderStatus> col2 = new TableColumn<>(status);
        col2.setMinWidth(150.0);
        // PropertyValueFactory finds the value by name through reflection, using a
        // statusProperty() method or else getStatus(); orderNumber below works the same way.
        col2.setCellValueFactory(new PropertyValueFactory<>("status"));
        final String orderNumber = MvvmFX.i18n("PurchaseOrderView.orderNumber");
        TableColumn<PurchaseOrder, Integer> col3 = new TableColumn<>(orderNumber);
        col3.setMinWidth(150.0);
        col3.setCellValueFactory(new PropertyValueFactory<>("orderNumber"));
        final String supplier = MvvmFX.i18n("PurchaseOrderView.supplier");
        TableColumn<PurchaseOrder, String> col4 = new TableColumn<>(supplier);
        col4.setMinWidth(150.0);
        // Shows the supplier's name by looking up supplierId in org(); a missing id or an unknown
        // supplier gives an empty cell.
        col4.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getSupplierId() != null) {
                Supplier s = viewModel.org().getSupplier(param.getValue().getSupplierId());
                if (s != null) {
                    return new ReadOnlyObjectWrapper<>(s.getName());
                }
            }
            return null;
        });

        orderTable.getColumns().add(col1);
        orderTable.getColumns().add(col2);
        orderTable.getColumns().add(col3);
        orderTable.getColumns().add(col4);

        // The chain runs from the org list, through the owner-supplier filter, to this sorted
        // view. Binding its comparator to the table lets clicks on column headers sort this view
        // without reordering the source list.
        SortedList<PurchaseOrder> sortedList = new SortedList<>(viewModel.getFilterablePurchaseOrderList());
        orderTable.setItems(sortedList);
        sortedList.comparatorProperty().bind(orderTable.comparatorProperty());
    }

    @Override
    public PurchaseOrderVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection sets selectedPurchaseOrder to null, which the view model's
        // listener ignores. clearFormData is what empties the invoice field, and the status and
        // supplier combos keep their values.
        orderTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        create();
    }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        refresh();
        // orderTable.refresh() rebuilds the visible cells, so values found by lookup, such as the
        // supplier name, are computed again.
        orderTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    @Override
    public Region getParentView() {
        // Assumes the toolbar's parent in the FXML is a Region; otherwise the cast throws
        // ClassCastException.
        return (Region) toolBar.getParent();
    }

}
