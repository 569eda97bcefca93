/*
 * Runs a point-of-sale screen. The user picks a warehouse and a customer, the bundles for that
 * warehouse stream in from a peer request, and selected bundles go into a cart of sales order
 * items whose totals are recomputed here and written back to SalesPointVM. initialize binds the
 * widgets to view-model properties, then wires the buttons, the scan fields, the
 * workspace-dependent detail panels, the two tables, printing and keyboard shortcuts. Price,
 * packaging, tax and warehouse-status data sit in view-model maps keyed by bundle id, and the
 * table cells, the item detail panel and calculateTotal all read from those maps. setMainView must
 * run before the navigation buttons are used, because they call mainView.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.event.ShortcutEvent;
import com.zalvotor.ui.print.DeliveryNote;
import com.zalvotor.ui.print.Invoice;
import com.zalvotor.ui.print.InvoicePrinter;
import com.zalvotor.ui.print.InvoicePrintingPoint;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.ExcelUtil;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.CustomerStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.util.converter.SalesOrderDiscountStringConverter;
import com.zalvotor.ui.util.converter.WarehouseStringConverter;
import com.zalvotor.ui.view.DTOView;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.MasterDetailView;
import com.zalvotor.ui.view.Refreshable;
import com.zalvotor.ui.view.component.NumberKeyboard;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.appendable.AttributeVM;
import com.zalvotor.ui.view.org.appendable.AttributeView;
import com.zalvotor.ui.view.org.reservation.ReservationOrderVM;
import com.zalvotor.ui.view.org.reservation.ReservationOrderView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.converter.IntegerStringConverter;

/**
 * Code-behind for the sales point screen. It passes itself to InvoicePrinter as the
 * InvoicePrintingPoint whose createInvoice and createDeliveryNote supply the printed data.
 */
public class SalesPointView implements
        FxmlView<SalesPointVM>,
        DTOView<SalesOrder>,
        InvoicePrintingPoint,
        MasterDetailView {

    /**
     * Set by setMainView. Until then it is null, and the back buttons, the list buttons and the
     * price-edit role check cannot be used.
     */
    private MainView mainView;
    /**
     * Root node that the detail and reservation views' back buttons return to.
     */
    private Parent ownRootView;
    /**
     * Loaded once in bindButtons. Its workspace id follows this view's workspace id through a
     * binding.
     */
    private ViewTuple<SalesPointDetailView, SalesPointDetailVM> detailView;
    /**
     * Loaded once in bindButtons and given a reference back to this view.
     */
    private ViewTuple<ReservationOrderView, ReservationOrderVM> reservationView;
    /**
     * Created lazily in bindInstanceId and also handed to the view model. Scanned instance ids are
     * looked up in its view model's instance map.
     */
    private InstanceLoader instanceLoader;
    /**
     * Numeric keypad placed at the top of bottomRightBox. It is hidden until keyboardButton
     * toggles it.
     */
    private NumberKeyboard numberKeyboard;
    @FXML
    private Button checkoutButton, addButton, deleteButton,
            keyboardButton, orderListButton, excelButton,
            printButton, clipboardButton, clearButton,
            reserveButton, reservationListButton;
    @FXML
    private ComboBox<Warehouse> warehouse;
    @FXML
    private TextField searchField, techCode, instanceId;
    @FXML
    private ComboBox<Customer> customer;
    @FXML
    private TextField customerSearch;
    /**
     * totalAmount and tax are bound to view-model properties, while sum and totalDiscount are
     * written directly by calculateTotal.
     */
    @FXML
    private Label totalAmount, totalDiscount, sum, tax;
    @FXML
    private TextField paidAmount;
    @FXML
    private Label change, orderNumber;
    @FXML
    private HBox orderNumberBox, itemDetailBox;
    @FXML
    private VBox appendableBox, topRightBox, bottomRightBox, mainContentBox;
    /**
     * Texts of the item detail panel, filled by the selection listener in bindItemDetailBox.
     */
    @FXML
    private Text itemPrice, itemPriceInPurchaseUnit, remainingUnits,
            remainingUnitsInPurchaseUnit, unitsInPurchaseUnit, packageUnit,
            unitsInPackageUnit, bundleUnitsInPackage, purchaseUnitsInPackage,
            remainingPackages;
    @FXML
    private TableView<Bundle> bundleTable;
    @FXML
    private TableView<SalesOrderItem> orderItemTable;
    /**
     * Injected by mvvmFX before initialize runs, so it is already usable there.
     */
    @InjectViewModel
    private SalesPointVM viewModel;

    @FXML
    public void initialize(){
        numberKeyboard = new NumberKeyboard();
        // With managed bound to visible, the hidden keypad takes no layout space, and showing it
        // pushes the rest of the box down.
        numberKeyboard.managedProperty().bind(numberKeyboard.visibleProperty());
        bottomRightBox.getChildren().add(0, numberKeyboard);
        numberKeyboard.setVisible(false);
        // Pinning both min and max width makes the top box exactly as wide as the bottom box.
        topRightBox.maxWidthProperty().bind(bottomRightBox.widthProperty());
        topRightBox.minWidthProperty().bind(bottomRightBox.widthProperty());

        // A bidirectional binding lets a combo pick update the view model and lets a value set in
        // the view model update the combo. The view model property takes the combo's current value
        // at the moment of binding.
        viewModel.selectedWarehouseProperty().bindBidirectional(warehouse.valueProperty());
        warehouse.setItems(viewModel.org().getWarehouseList());
        warehouse.setConverter(new WarehouseStringConverter());

        viewModel.selectedCustomerProperty().bindBidirectional(customer.valueProperty());
        customer.setItems(viewModel.getFilterableCustomerList());
        customer.setConverter(new CustomerStringConverter());

        // A one-way binding means only typing in the field changes the view model's search text.
        viewModel.searchProperty().bind(searchField.textProperty());
        viewModel.customerSearchProperty().bind(customerSearch.textProperty());
        // Opens the customer popup on each change of the search text, so the list stays visible
        // while the user types.
        viewModel.customerSearchProperty().addListener((observable, old, s) -> {
            if (!customer.isShowing()) {
                customer.show();
            }
        });

        // Labels are bound bidirectionally through the formatting converter, so view-model
        // BigDecimal values appear as formatted currency text.
        totalAmount.textProperty()
                .bindBidirectional(viewModel.totalAmountProperty(), new BigDecimalFormattedStringConverter());
        tax.textProperty()
                .bindBidirectional(viewModel.taxProperty(), new BigDecimalFormattedStringConverter());

        paidAmount.textProperty()
                .bindBidirectional(viewModel.paidAmountProperty(), new BigDecimalFormattedStringConverter());

        // The order number row appears only while the view model holds an order number. Binding
        // managed to visible collapses the row when it is hidden.
        orderNumber.textProperty()
                .bindBidirectional(viewModel.orderNumberProperty(), new IntegerStringConverter());
        orderNumberBox.managedProperty().bind(orderNumberBox.visibleProperty());
        orderNumberBox.visibleProperty().bind(viewModel.orderNumberProperty().isNotNull());

        // Change is paid minus total, recomputed whenever either value changes. For example, paid
        // 50.00 and total 42.30 gives 7.70, and paid 40.00 gives -2.30. It shows an empty string
        // while either value is null.
        change.textProperty()
                .bind(Bindings.createStringBinding(()->{
                            if (!viewModel.paidAmountProperty().isNull().get() && !viewModel.totalAmountProperty().isNull().get()) {
                                return CurrencyUtil
                                        .format(viewModel.paidAmountProperty().get().subtract(viewModel.totalAmountProperty().get()));
                            }
                            return ""; },
                        viewModel.paidAmountProperty(),
                        viewModel.totalAmountProperty()
                ));

        // Runs after the bidirectional bindings above. Otherwise those bindings would copy the
        // widgets' current values over anything it had set in the same properties.
        viewModel.initializeData();
        bindButtons();
        bindTechCode();
        bindInstanceId();
        bindWorkspaceId();
        initTables();
        initPrinter();

        // The scene can still be null during initialize. This listener registers the shortcut
        // filter once the view is attached, and again on each later scene change.
        viewModel.context().sceneProperty().addListener((observable, old, scene) -> initShortcuts(scene));
        initShortcuts(viewModel.context().getScene());
    }

    /**
     * Adds a scene-level event filter, so shortcut events are handled before they reach focused
     * nodes. PRINT prints, SEARCH focuses the bundle search and TOTAL_AMOUNT focuses the paid
     * amount. Other actions are ignored. A null scene is skipped.
     */
    private void initShortcuts(Scene scene) {
        if (scene == null) return;
        scene.addEventFilter(ShortcutEvent.ANY, event -> {
            switch (event.getAction()) {
                case PRINT :
                    print();
                break;
                case SEARCH :
                    searchField.requestFocus();
                break;
                case TOTAL_AMOUNT :
                    paidAmount.requestFocus();
                break;
            }
        });
    }

    private void bindButtons(){

        // Adding needs both a selected bundle and a selected warehouse, because cart lines are
        // keyed by bundle and warehouse.
        addButton.disableProperty().bind(
                bundleTable.getSelectionModel().selectedItemProperty().isNull()
                        .or(warehouse.getSelectionModel().selectedItemProperty().isNull())
        );
        deleteButton.disableProperty().bind(
                orderItemTable.getSelectionModel().selectedItemProperty().isNull()
        );
        // Checkout is enabled only when the cart has at least one line, a paid amount is entered,
        // and the view model holds neither a sales order nor an order processor.
        checkoutButton.disableProperty().bind(
                Bindings.size(viewModel.getSalesOrderItemList()).lessThan(1)
                        .or(viewModel.paidAmountProperty().isNull())
                        .or(viewModel.salesOrderProperty().isNotNull())
                        .or(viewModel.orderProcessorProperty().isNotNull())
        );
        // Reserving follows exactly the same enable rule as checkout.
        reserveButton.disableProperty().bind(checkoutButton.disableProperty());
        // Clearing is possible only once a sales order exists in the view model.
        clearButton.disableProperty().bind(viewModel.salesOrderProperty().isNull());

        addButton.setOnAction(event -> addItemToCart());
        deleteButton.setOnAction(event -> deleteItemFromCart());
        checkoutButton.setOnAction(event -> checkOut());
        reserveButton.setOnAction(event -> viewModel.createReservationOrder());
        clearButton.setOnAction(event -> resetForm());
        keyboardButton.setOnAction(event -> numberKeyboard.setVisible(!numberKeyboard.isVisible()));
        // The button is disabled for the duration of the download call and re-enabled when that
        // call returns.
        excelButton.setOnAction(event -> {
            excelButton.setDisable(true);
            downloadExcel();
            excelButton.setDisable(false);
        });
        // The order list view is loaded once here. Its back button returns to this view's root,
        // and its workspace id is bound so that it follows the current workspace.
        detailView = FluentViewLoader.fxmlView(SalesPointDetailView.class).load();
        detailView.getCodeBehind().backButton().setOnAction(event -> mainView.showView(ownRootView));
        detailView.getViewModel().workspaceIdProperty().bind(viewModel.workspaceIdProperty());
        orderListButton.setOnAction(event -> showDetailView());

        reservationView = FluentViewLoader.fxmlView(ReservationOrderView.class).load();
        reservationView.getCodeBehind().backButton().setOnAction(event -> mainView.showView(ownRootView));
        reservationView.getCodeBehind().setSalesPointView(this);
        // Customers are refreshed before the reservation list is shown.
        reservationListButton.setOnAction(event -> {
            // Reload customers before showing reservations.
            refreshCustomer();
            showReservationView();
        });
        // When a warehouse is chosen, the old bundle list is cleared and a new stream is requested
        // for that warehouse's id and type, with getQueryLimit as the limit. Clearing the
        // selection (null) leaves the current list untouched.
        viewModel.selectedWarehouseProperty().addListener((observable, old, newValue) -> {
            if (newValue != null) {
                viewModel.getBundleList().clear();
                getBundle(new GetRequest(0L, getQueryLimit(), newValue.getId(), newValue.getType()));
            }
        });
        // A double click with the primary button adds the selected bundle, the same as the add
        // button.
        bundleTable.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY
                    && event.getClickCount() == 2) {
                addItemToCart();
            }
        });
    }

    private void showDetailView(){
        mainView.showView(detailView.getView());
    }

    private void showReservationView(){
        mainView.showView(reservationView.getView());
    }

    /**
     * On Enter, searches the whole bundle list for the first bundle whose techCode equals the
     * typed text, selects it and adds one unit. Blank or null input is ignored, and a code with no
     * match leaves the text in the field.
     */
    private void bindTechCode() {
        techCode.setOnAction(event -> {
            String code = techCode.getText();
            if (code != null && !code.isBlank()) {
                // The search field, bound to the view model's search property, is cleared before
                // the table selection is made.
                searchField.setText(null);
                viewModel.getBundleList().stream()
                        .filter(bundle -> code.equals(bundle.getTechCode()))
                        .findFirst().ifPresent(bundle -> {
                            bundleTable.getSelectionModel().select(bundle);
                            addItemToCart();
                            // Deferred with runLater so the field is cleared after the current
                            // action event finishes, ready for the next scan.
                            Platform.runLater(() -> techCode.setText(null));
                        }
                );
            }
        });
    }

    /**
     * The null check keeps one InstanceLoader per view, shared with the view model.
     */
    private void bindInstanceId() {
        if (instanceLoader == null) {
            instanceLoader = new InstanceLoader();
            viewModel.setInstanceLoader(instanceLoader);
        }
        // On Enter, looks up the typed id in the loader's instance map. Only an instance whose
        // whoId is null is added: its bundle is selected and the instance is attached to the cart
        // line. Unknown ids and instances with a whoId set are ignored, and the text stays in the
        // field.
        instanceId.setOnAction(event -> {
            String idText = instanceId.getText();
            if (idText != null && !idText.isBlank()) {
                searchField.setText(null);
                Instance instance = instanceLoader.getViewModel().getInstanceMap().get(idText);
                if (instance != null && instance.getWhoId() == null) {
                    Bundle bundle = viewModel.getBundle(instance.getBundleId());
                    bundleTable.getSelectionModel().select(bundle);
                    addItemToCart(instance);
                    Platform.runLater(() -> instanceId.setText(null));
                }
            }
        });
    }

    private void bindWorkspaceId() {
        // Both optional panels start hidden and collapsed. They are turned on only when the
        // workspace lists the matching appendable component.
        itemDetailBox.managedProperty().bind(itemDetailBox.visibleProperty());
        itemDetailBox.setVisible(false);
        appendableBox.managedProperty().bind(appendableBox.visibleProperty());
        appendableBox.setVisible(false);

        // On each change of workspace id, the workspace item is read from the UI module's map. A
        // null id or an id missing from the map changes nothing. Each listed component gets its
        // panel wired.
        viewModel.workspaceIdProperty().addListener((observable, old, wsId) -> {
            if (wsId == null) return;
            WorkspaceItem ws = uiModule().getWorkspaceItemMap().get(wsId);
            if (ws != null) {
                if (ws.getAppendableComponentList().contains(AppendableComponent.POS_ITEM_DETAIL)) {
                    bindItemDetailBox();
                }
                if (ws.getAppendableComponentList().contains(AppendableComponent.POS_ITEM_ATTRIBUTE)) {
                    bindAppendableBox();
                }
            }
        });
    }

    /**
     * Shows a read-only AttributeView while a bundle is selected. Each new selection is pushed
     * into its view model, then the view is refreshed. A cleared selection keeps the last bundle
     * and only hides the box.
     */
    private void bindAppendableBox() {
        appendableBox.visibleProperty().bind(
                bundleTable.getSelectionModel().selectedItemProperty().isNotNull()
        );
        ViewTuple<AttributeView, AttributeVM> attribute = FluentViewLoader.fxmlView(AttributeView.class).load();
        attribute.getViewModel().readOnlyProperty().set(true);
        appendableBox.getChildren().add(attribute.getView());
        bundleTable.getSelectionModel().selectedItemProperty().addListener((observable, old, bundle) -> {
            if (bundle != null) {
                attribute.getViewModel().selectedBundleProperty().set(bundle);
                attribute.getCodeBehind().refresh();
            }
        });
    }

    /**
     * Fills the item detail panel on each bundle selection, but only when a warehouse is selected,
     * because stock status is looked up per warehouse and bundle. It writes stock, price and
     * packaging lines from the status, price and packaging maps, and clears the lines whose source
     * data is missing.
     */
    private void bindItemDetailBox() {
        itemDetailBox.visibleProperty().bind(
                bundleTable.getSelectionModel().selectedItemProperty().isNotNull()
        );
        bundleTable.getSelectionModel().selectedItemProperty().addListener((observable, old, bundle) -> {
            if (bundle != null && viewModel.selectedWarehouseProperty().isNotNull().get()) {
                Warehouse wh = viewModel.selectedWarehouseProperty().get();
                WarehouseStatus status = viewModel.statusOf(wh.getId(), bundle.getId());
                MeasurementUnit bundleUnit = viewModel.parameter().getMeasurementUnit(bundle.getMeasurementUnitId());
                // Stays null unless the status reports a different purchase unit. Later lines use
                // it only inside that same condition.
                MeasurementUnit purchaseUnit = null;
                if (status != null) {
                    remainingUnits.setText(String.format(MvvmFX.i18n("SalesPointView.remainingUnits"), bundleUnit, status.remainingUnits()));
                    if (status.hasDifferentPurchaseUnit()) {
                        purchaseUnit = viewModel.parameter()
                                .getMeasurementUnit(status.getPurchaseUnitId());
                        remainingUnitsInPurchaseUnit.setText(String.format(MvvmFX.i18n("SalesPointView.remainingUnitsInPurchaseUnit"), purchaseUnit, status.remainingPurchaseUnits()));
                        unitsInPurchaseUnit.setText(String.format(MvvmFX.i18n("SalesPointView.unitInPurchaseUnit"), bundleUnit, purchaseUnit, status.unitsInPurchaseUnit()));
                    } else {
                        cleanItemPurchaseDetails();
                    }
                } else {
                    cleanItemPurchaseDetails();
                }
                Price price = viewModel.getPriceMap().get(bundle.getId());
                if (price != null) {
                    Currency currency = viewModel.parameter().getCurrency(price.getCurrencyId());
                    itemPrice.setText(String.format(MvvmFX.i18n("SalesPointView.itemPrice"), currency, bundleUnit, CurrencyUtil.format(price.getPrice())));
                    if (status != null && status.hasDifferentPurchaseUnit()) {
                        // Price per purchase unit is the unit price times the units in one
                        // purchase unit. For example, 2.50 per unit with 12 units per purchase
                        // unit gives 30.00.
                        BigDecimal p = price.getPrice().multiply(BigDecimal.valueOf(status.unitsInPurchaseUnit()));
                        itemPriceInPurchaseUnit.setText(String.format(MvvmFX.i18n("SalesPointView.itemPriceInPurchaseUnit"), currency, purchaseUnit, CurrencyUtil.format(p)));
                    }
                } else {
                    // Without a price entry, the line shows "?" as the currency and 0.00 as the
                    // price.
                    itemPrice.setText(String.format(MvvmFX.i18n("SalesPointView.itemPrice"), "?", bundleUnit, "0.00"));
                }
                Packaging packaging = viewModel.getPackagingMap().get(bundle.getId());
                if (packaging != null) {
                    MeasurementUnit packagingUnit = viewModel.parameter().getMeasurementUnit(packaging.getMeasurementUnitId());
                    packageUnit.setText(String.format(MvvmFX.i18n("SalesPointView.packageUnit"), packagingUnit, packaging.getPackageUnitValue()));
                    unitsInPackageUnit.setText(String.format(MvvmFX.i18n("SalesPointView.unitsInPackageUnit"), bundleUnit, packagingUnit, packaging.getBundleUnitsInPackageUnit()));
                    // Total bundle units in one package. Further down it is converted to purchase
                    // units when the purchase unit differs.
                    Double totalBundleUnits = packaging.getBundleUnitsPerPackage();
                    bundleUnitsInPackage.setText(String.format(MvvmFX.i18n("SalesPointView.bundleUnitsInPackage"), bundleUnit, totalBundleUnits));

                    if (status != null) {
                        // Remaining packages are derived from the remaining bundle units by the
                        // packaging's own calculation.
                        remainingPackages.setText(String.format(MvvmFX.i18n("SalesPointView.remainingPackages"), packaging.calcPackageCountForBundleUnits(status.remainingUnits())));
                        if (status.hasDifferentPurchaseUnit()) {
                            purchaseUnitsInPackage.setText(String.format(MvvmFX.i18n("SalesPointView.purchaseUnitsInPackage"), purchaseUnit, status.calcPurchaseUnitsForUnit(totalBundleUnits)));
                        } else {
                            purchaseUnitsInPackage.setText("");
                        }
                    } else {
                        purchaseUnitsInPackage.setText("");
                        remainingPackages.setText("");
                    }
                } else {
                    cleanItemPackageDetails();
                }
            }
        });
    }

    /**
     * Clears the three purchase-unit lines when the bundle has no status or no separate purchase
     * unit.
     */
    private void cleanItemPurchaseDetails() {
        remainingUnitsInPurchaseUnit.setText("");
        unitsInPurchaseUnit.setText("");
        itemPriceInPurchaseUnit.setText("");
    }

    /**
     * Clears every package line when the bundle has no packaging entry.
     */
    private void cleanItemPackageDetails() {
        packageUnit.setText("");
        unitsInPackageUnit.setText("");
        bundleUnitsInPackage.setText("");
        purchaseUnitsInPackage.setText("");
        remainingPackages.setText("");
    }

    /**
     * Exports the cart table as shown, with its current columns and rows.
     */
    private void downloadExcel() {
        ExcelUtil.download(orderItemTable, "Report", "sales-order-item", false);
    }

    private void initPrinter() {
        printButton.setOnAction(event -> print());
        // Copies the invoice only when the cart has lines. The workspace item is looked up by the
        // current workspace id and can be null if the map has no entry. Failures are printed to
        // the error stream and not shown to the user.
        clipboardButton.setOnAction(event -> {
            if (!viewModel.getSalesOrderItemList().isEmpty()) {
                try {
                    String wsId = viewModel.workspaceIdProperty().get();
                    WorkspaceItem item = uiModule().getWorkspaceItemMap().get(wsId);
                    InvoicePrinter.copyInvoiceToClipboard(this, item, getOwner());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shared by the print button and the PRINT shortcut. An empty cart prints nothing, and
     * exceptions are printed to the error stream only.
     */
    private void print() {
        if (!viewModel.getSalesOrderItemList().isEmpty()) {
            try {
                String wsId = viewModel.workspaceIdProperty().get();
                WorkspaceItem item = uiModule().getWorkspaceItemMap().get(wsId);
                InvoicePrinter.printInvoice(this, item, getOwner());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the invoice from the label and field texts rather than from the view-model numbers,
     * so the printed amounts carry the same formatting as the screen. The organization detail is
     * looked up by the selected organization's id.
     */
    @Override
    public Invoice createInvoice() {
        Organization org = viewModel.org().selectedOrganizationProperty().get();
        OrganizationDetail detail = viewModel.org().getOrganizationDetailMap().get(org.getOrganizationId());
        Member member = viewModel.org().getMemberForUser();
        return new Invoice(org, detail, member, orderNumber.getText(), sum.getText(), totalAmount.getText(),
                totalDiscount.getText(), paidAmount.getText(), change.getText(),
                tax.getText(), null, getInvoiceItems());
    }

    /**
     * Like createInvoice, but it carries the selected customer and no organization detail.
     */
    @Override
    public DeliveryNote createDeliveryNote() {
        Organization org = viewModel.org().selectedOrganizationProperty().get();
        Member member = viewModel.org().getMemberForUser();
        Customer customer = viewModel.selectedCustomerProperty().get();
        return new DeliveryNote(org, member, customer, orderNumber.getText(), sum.getText(), totalAmount.getText(),
                totalDiscount.getText(), paidAmount.getText(), change.getText(),
                tax.getText(), getInvoiceItems());
    }

    /**
     * One invoice item per cart line, in cart order. The bundle is looked up by the line's bundle
     * id and passed with the line's price, discount, quantity and tax rate.
     */
    private List<Invoice.Item> getInvoiceItems() {
        return viewModel.getSalesOrderItemList().stream().map(item->{
            Bundle bundle = viewModel.getBundle(item.getBundleId());
            return new Invoice.Item(bundle,  item.getPrice(),  item.getDiscount(),
                            item.getMeasurementUnitValue(), item.getTaxRate());
        }).toList();
    }

    /**
     * Builds both tables in code. Computed cells read the price, packaging and status maps when
     * the cell updates, so a change made only to those maps shows after a table refresh. A null
     * cell value leaves the cell empty.
     */
    private void initTables(){
        String shortCode = MvvmFX.i18n("SalesPointView.table.column.shortCode");
        TableColumn<Bundle, String> col0 = new TableColumn<>(shortCode);
        col0.setMinWidth(120);
        col0.setCellValueFactory(new PropertyValueFactory<>("shortCode"));
        String title = MvvmFX.i18n("SalesPointView.table.column.title");

        TableColumn<Bundle, String> col1 = new TableColumn<>(title);
        col1.setMinWidth(240);
        col1.setCellValueFactory(new PropertyValueFactory<>("title"));
        String tcPrice = MvvmFX.i18n("SalesPointView.table.column.price");
        TableColumn<Bundle, BigDecimal> col2 = new TableColumn<>(tcPrice);
        col2.setMinWidth(120);
        // Price comes from the price map by bundle id. A row with no id or no price entry stays
        // empty.
        col2.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                Price price = viewModel.getPriceMap().get(param.getValue().getId());
                if (price != null) {
                    return new ReadOnlyObjectWrapper<>(price.getPrice());
                }
            }
            return null;
        });
        col2.setCellFactory(column -> new CurrencyTableCell<>());
        String tcCurrency = MvvmFX.i18n("SalesPointView.table.column.currency");
        TableColumn<Bundle, String> colCurrency = new TableColumn<>(tcCurrency);
        colCurrency.setMinWidth(90);
        // Currency text comes from the currency that the price entry references, through
        // Objects.toString.
        colCurrency.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                Price price = viewModel.getPriceMap().get(param.getValue().getId());
                if (price != null) {
                    Currency currency = viewModel.parameter().getCurrency(price.getCurrencyId());
                    return new ReadOnlyObjectWrapper<>(Objects.toString(currency));
                }
            }
            return null;
        });
        String unitSum = MvvmFX.i18n("SalesPointView.table.column.unitSum");
        TableColumn<Bundle, String> col3 = new TableColumn<>(unitSum);
        col3.setMinWidth(120);
        // Remaining stock in the selected warehouse, with three decimals and the unit's string
        // form after it. For example, 12.5 remaining shows as 12.500 followed by the unit.
        col3.setCellValueFactory(param -> {
            Warehouse wh = viewModel.selectedWarehouseProperty().get();
            if (param.getValue() != null && param.getValue().getId() != null && wh != null) {
                WarehouseStatus status = viewModel.statusOf(wh.getId(), param.getValue().getId());
                if (status != null) {
                    MeasurementUnit unit = viewModel.parameter()
                            .getMeasurementUnit(param.getValue().getMeasurementUnitId());
                    return new ReadOnlyObjectWrapper<>(String.format("%.3f %s", status.remainingUnits(), unit));
                }
            }
            return null;
        });
        String reservation = MvvmFX.i18n("SalesPointView.table.column.reservation");
        TableColumn<Bundle, String> col4 = new TableColumn<>(reservation);
        col4.setMinWidth(120);
        // Reserved units for the selected warehouse, with two decimals. The cell is empty when no
        // warehouse is selected or no status entry exists.
        col4.setCellValueFactory(param -> {
            Warehouse wh = viewModel.selectedWarehouseProperty().get();
            if (param.getValue() != null && param.getValue().getId() != null && wh != null) {
                WarehouseStatus status = viewModel.statusOf(wh.getId(), param.getValue().getId());
                if (status != null) {
                    return new ReadOnlyObjectWrapper<>(String.format("%.2f", status.getReservationUnit()));
                }
            }
            return null;
        });

        bundleTable.getColumns().add(col0);
        bundleTable.getColumns().add(col1);
        bundleTable.getColumns().add(col2);
        bundleTable.getColumns().add(colCurrency);
        bundleTable.getColumns().add(col3);
        bundleTable.getColumns().add(col4);
        // The bundle table shows the view model's filterable list, not the raw bundle list used
        // for code and instance lookups.
        bundleTable.setItems(viewModel.getFilterableBundleList());
        TableColumn<SalesOrderItem, String> itemC1 = new TableColumn<>(title);
        itemC1.setMinWidth(240);
        // The item name comes from the bundle that matches the line's bundle id. The cell is empty
        // if that bundle is not loaded.
        itemC1.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getBundleId() != null) {
                Bundle bundle = viewModel.getBundle(param.getValue().getBundleId());
                if (bundle != null) {
                    return new ReadOnlyObjectWrapper<>(bundle.name());
                }
            }
            return null;
        });
        TableColumn<SalesOrderItem, BigDecimal> itemC2 = new TableColumn<>(tcPrice);
        itemC2.setMinWidth(120);
        itemC2.setCellValueFactory(new PropertyValueFactory<>("price"));
        itemC2.setCellFactory(column -> {
            TextFieldTableCell<SalesOrderItem, BigDecimal> tableCell = new TextFieldTableCell<>();
            tableCell.setConverter(new BigDecimalFormattedStringConverter());
            tableCell.getStyleClass().add("currency-cell");
            return tableCell;
        });
        // Price edits need the organization setting that allows adjusting prices at the point of
        // sale. Missing settings or a false flag show an alert instead. Even when allowed, the new
        // price is applied only if the member's role may update PRICE, or the input is at least
        // the list price. With a list price of 10.00, 9.50 is ignored for other roles, while 10.00
        // or 12.00 is applied.
        itemC2.setOnEditCommit(event -> {
            Organization org = viewModel.org().selectedOrganizationProperty().get();
            if (org.getSettings() != null && org.getSettings().isAdjustPriceOnPOSAllowed()) {
                Price price = viewModel.getPriceMap().get(event.getRowValue().getBundleId());
                BigDecimal input = event.getNewValue();
                Role memberRole = mainView.memberRoleProperty().get();

                if ((memberRole != null && memberRole.allowUpdate().contains(DTOType.PRICE.getType())) ||
                        (price != null && input != null && input.compareTo(price.getPrice()) > -1)) {
                    event.getRowValue().setPrice(input);
                    calculateTotal();
                    orderItemTable.refresh();
                }
            } else {
                AlertUtil.alertAdjustPriceNotAllowed(getOwner());
            }
        });
        String unit = MvvmFX.i18n("SalesPointView.table.column.unit");
        TableColumn<SalesOrderItem, Double> itemC3 = new TableColumn<>(unit);
        itemC3.setMinWidth(120);
        itemC3.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));
        itemC3.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        // A quantity edit is applied only when the converter yields a non-null value. Totals are
        // then recomputed and the table is redrawn for the derived columns.
        itemC3.setOnEditCommit(event -> {
            Double input = event.getNewValue();
            if (input != null) {
                event.getRowValue().setMeasurementUnitValue(input);
                calculateTotal();
                orderItemTable.refresh();
            }
        });
        String discount = MvvmFX.i18n("SalesPointView.table.column.discount");
        TableColumn<SalesOrderItem, BigDecimal> itemC4 = new TableColumn<>(discount);
        itemC4.setMinWidth(90);
        itemC4.setCellValueFactory(new PropertyValueFactory<>("discount"));
        itemC4.setCellFactory(column -> {
            TextFieldTableCell<SalesOrderItem, BigDecimal> tableCell = new TextFieldTableCell<>();
            tableCell.setConverter(new SalesOrderDiscountStringConverter(tableCell, viewModel.getBundleList()));
            tableCell.getStyleClass().add("currency-cell");
            return tableCell;
        });
        // The discount is stored as an absolute value, so an input of -5 is saved as 5.
        itemC4.setOnEditCommit(event -> {
            BigDecimal input = event.getNewValue();
            if (input != null) {
                event.getRowValue().setDiscount(input.abs());
                calculateTotal();
                orderItemTable.refresh();
            }
        });
        String tcSum = MvvmFX.i18n("SalesPointView.table.column.sum");
        TableColumn<SalesOrderItem, BigDecimal> itemC5 = new TableColumn<>(tcSum);
        itemC5.setMinWidth(120);
        // Line sum from PriceCalculator, using the price, the quantity, the discount and the
        // bundle.
        itemC5.setCellValueFactory(param -> {
            SalesOrderItem item = param.getValue();
            if (item != null) {
                Bundle bundle = viewModel.getBundle(item.getBundleId());
                BigDecimal amount = PriceCalculator.calculateAmount(item.getPrice(), item.getMeasurementUnitValue(), item.getDiscount(), bundle);
                return new ReadOnlyObjectWrapper<>(amount);
            }
            return null;
        });
        itemC5.setCellFactory(column -> new CurrencyTableCell<>());

        String tcPackage = MvvmFX.i18n("SalesPointView.table.column.package");
        TableColumn<SalesOrderItem, String> itemC6 = new TableColumn<>(tcPackage);
        itemC6.setMinWidth(90);
        // Package count for the line's quantity, with two decimals. The cell is empty when the
        // bundle has no packaging.
        itemC6.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Packaging packaging = viewModel.getPackagingMap().get(param.getValue().getBundleId());
                if (packaging != null) {
                    Double count = packaging.calcPackageCountForBundleUnits(param.getValue().getMeasurementUnitValue());
                    return new ReadOnlyObjectWrapper<>(String.format("%.2f", count));
                }
            }
            return null;
        });
        String purchaseUnit = MvvmFX.i18n("SalesPointView.table.column.purchaseUnit");
        TableColumn<SalesOrderItem, String> itemC7 = new TableColumn<>(purchaseUnit);
        itemC7.setMinWidth(120);
        // Uses the line's own warehouse id, not the currently selected warehouse. Lines added from
        // another warehouse keep their own purchase-unit figures, shown with four decimals.
        itemC7.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                SalesOrderItem item = param.getValue();
                WarehouseStatus status = viewModel.statusOf(item.getWhId(), item.getBundleId());
                if (status != null && status.hasDifferentPurchaseUnit()) {
                    MeasurementUnit pUnit = viewModel.parameter()
                            .getMeasurementUnit(status.getPurchaseUnitId());
                    Double pUnitValue = status.calcPurchaseUnitsForUnit(param.getValue().getMeasurementUnitValue());
                    return new ReadOnlyObjectWrapper<>(String.format("%.4f %s", pUnitValue, pUnit));
                }
            }
            return null;
        });
        String warehouse = MvvmFX.i18n("SalesPointView.table.column.warehouse");
        TableColumn<SalesOrderItem, String> whC = new TableColumn<>(warehouse);
        whC.setMinWidth(120);
        whC.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getWhId() != null) {
                Warehouse w = viewModel.org().getWarehouse(param.getValue().getWhId());
                if (w != null) {
                    return new ReadOnlyObjectWrapper<>(w.getName());
                }
            }
            return null;
        });


        // Only the price, quantity and discount columns have edit handlers, and those apply the
        // edits to the line objects.
        orderItemTable.setEditable(true);
        orderItemTable.getColumns().add(itemC1);
        orderItemTable.getColumns().add(itemC2);
        orderItemTable.getColumns().add(itemC3);
        orderItemTable.getColumns().add(itemC4);
        orderItemTable.getColumns().add(itemC5);
        orderItemTable.getColumns().add(itemC6);
        orderItemTable.getColumns().add(itemC7);
        orderItemTable.getColumns().add(whC);

        orderItemTable.setItems(viewModel.getSalesOrderItemList());
    }

    private void addItemToCart(){
        addItemToCart(null);
    }

    /**
     * Adds the selected bundle from the selected warehouse to the cart, optionally with a scanned
     * instance. A cart that already has 100 lines (size above 99) is refused with an alert.
     */
    private void addItemToCart(Instance instance) {
        if (viewModel.getSalesOrderItemList().size() > 99){
            AlertUtil.alertMaxItemSizeReached(getOwner());
            return;
        }
        final Bundle bundle = bundleTable.getSelectionModel().selectedItemProperty().get();
        final Warehouse wh = viewModel.selectedWarehouseProperty().get();
        if (bundle == null || wh == null) return;
        final String bundleId = bundle.getId();
        final String whId = wh.getId();

        // A line is matched on both the bundle rid and the warehouse id, so the same bundle taken
        // from two warehouses makes two lines.
        viewModel.getSalesOrderItemList().stream()
            .filter(item -> item.bundleRid().equals(bundle.rid()) && item.getWhId().equals(whId))
            .findFirst()
            .ifPresentOrElse(item-> {
                // With an instance, the quantity becomes the number of attached instances: a third
                // scan gives 3.0. Without one, the quantity rises by 1.
                if (instance != null) {
                    item.addInstance(instance);
                    item.setMeasurementUnitValue((double) item.getInstanceSet().size());
                } else {
                    item.setMeasurementUnitValue(item.getMeasurementUnitValue() + 1);
                }
                // Changing an existing line does not notify the observable list, so the table is
                // refreshed by hand. A newly added line updates the table through the list itself.
                orderItemTable.refresh();
            }, ()-> {
                SalesOrderItem newItem = new SalesOrderItem();
                newItem.setBundleId(bundleId);
                // The inventory id is copied from the status entry for this warehouse and bundle,
                // and stays unset while no status was received.
                newItem.setInventoryId(Optional.ofNullable(viewModel.statusOf(wh.getId(), bundleId)).map(WarehouseStatus::getInventoryId).orElse(null));
                newItem.setWhId(whId);
                // Price and discount are copied from the price map when an entry exists, and stay
                // unset otherwise. Such a line is skipped by calculateTotal.
                Optional<Price> price = Optional.ofNullable( viewModel.getPriceMap().get(bundleId));
                price.ifPresent(p->{
                    newItem.setPrice(p.getPrice());
                    newItem.setDiscount(p.getDiscount());
                });
                Optional<Tax> vat = Optional.ofNullable( viewModel.getTaxMap().get(bundleId));
                // The tax rate falls back to 0.0 when the bundle has no tax entry.
                vat.ifPresentOrElse(tax->newItem.setTaxRate(tax.getTax()), ()->newItem.setTaxRate(0.0));
                newItem.addInstance(instance);
                newItem.setMeasurementUnitValue(1.0);
                viewModel.getSalesOrderItemList().add(newItem);
            });

        // Recomputed in both the merge and the new-line case.
        calculateTotal();
    }

    /**
     * The delete button is enabled only while a cart line is selected, so that line is removed and
     * the totals are recomputed.
     */
    private void deleteItemFromCart(){
        viewModel.getSalesOrderItemList()
                .remove(orderItemTable.getSelectionModel().selectedItemProperty().get());
        calculateTotal();
    }

    /**
     * Order creation is handed to the view model. The checkout button's enable rule keeps it from
     * running again while a sales order or order processor exists.
     */
    private void checkOut(){
        viewModel.createSalesOrder();
    }

    /**
     * Sums every cart line that has a price. Gross comes from calculateAmount without the
     * discount, and the discount from calculateDiscount. Tax is computed on the discounted amount
     * for the payable total, and separately on the gross for the sum label. For example, if a line
     * yields gross 100 and discount 10, the discounted amount is 90. totalAmount becomes 90 plus
     * tax on 90, sum shows 100 plus tax on 100, and the discount label shows "-10" in formatted
     * form.
     */
    public void calculateTotal(){
        BigDecimal totalSum = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (SalesOrderItem orderItem : viewModel.getSalesOrderItemList()) {
            if (orderItem.getPrice() != null) {
                Bundle bundle = viewModel.getBundle(orderItem.getBundleId());
                BigDecimal itemTotal = PriceCalculator.calculateAmount(
                        orderItem.getPrice(),
                        orderItem.getMeasurementUnitValue(),
                        bundle
                );
                BigDecimal itemDiscount = PriceCalculator.calculateDiscount(
                        orderItem.getDiscount(),
                        orderItem.getMeasurementUnitValue(),
                        bundle
                );
                BigDecimal discountedItemTotal = itemTotal.subtract(itemDiscount);
                totalSum = totalSum.add(itemTotal);
                total = total.add(discountedItemTotal);
                discount = discount.add(itemDiscount);
                Tax t = viewModel.getTaxMap().get(orderItem.getBundleId());
                // A line without a tax entry adds no tax to either total.
                if (t != null) {
                    tax = tax.add(PriceCalculator.calculateTax(t.getTax(), discountedItemTotal));
                    totalTax = totalTax.add(PriceCalculator.calculateTax(t.getTax(), itemTotal));
                }
            }
        }
        // The payable total includes the tax on discounted amounts. The change label reacts to
        // this value through its binding.
        viewModel.totalAmountProperty().set(total.add(tax));
        viewModel.taxProperty().set(tax);
        sum.setText(CurrencyUtil.format(totalSum.add(totalTax)));
        totalDiscount.setText("-" + CurrencyUtil.format(discount));
    }

    /**
     * Requests the bundles for a warehouse as a stream of messages, each carrying one bundle with
     * optional packaging, price, tax and warehouse status. The processing flag is set before the
     * request and cleared on a message with no response info, on END_OF_STREAM, or on DONE.
     */
    private void getBundle(GetRequest request){
        try {
            uiModule().processingProperty().set(true);
            Callback<SalesOrder> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    if (responseInfo == null
                            || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()){
                        // A message without response info also ends handling, so none of its parts
                        // are read.
                        Platform.runLater(()-> uiModule().processingProperty().set(false));
                        return;
                    }
                    final Bundle bundle = (Bundle) message.dtoMap().get(DTOType.BUNDLE);
                    final Packaging packaging = (Packaging) message.dtoMap().get(DTOType.PACKAGING);
                    final Price price = (Price) message.dtoMap().get(DTOType.PRICE);
                    final Tax tax = (Tax) message.dtoMap().get(DTOType.TAX);
                    final WarehouseStatus status = (WarehouseStatus) message.dtoMap().get(DTOType.WAREHOUSE_STATUS);

                    // All list and map changes run on the FX thread through runLater, because the
                    // tables and bindings observe these collections.
                    Platform.runLater(()->{
                        // Removing any bundle with the same rid before adding keeps one entry per
                        // rid when a bundle arrives again.
                        viewModel.getBundleList().removeIf(dtoWithId -> dtoWithId.rid().equals(bundle.rid()));
                        viewModel.getBundleList().add(bundle);
                        if (packaging != null) {
                            viewModel.getPackagingMap().put(bundle.getId(), packaging);
                        }
                        if (price != null) {
                            viewModel.getPriceMap().put(bundle.getId(), price);
                        }
                        if (tax != null) {
                            viewModel.getTaxMap().put(bundle.getId(), tax);
                        }
                        if (status != null) {
                            // Status entries go into a nested map: the outer key is the request's
                            // rid and the inner key is the bundle id. The inner map is created on
                            // the first status for that rid.
                            if (viewModel.getStatusMap().containsKey(request.getRid())) {
                                viewModel.getStatusMap().get(request.getRid()).put(bundle.getId(), status);
                            } else {
                                viewModel.getStatusMap().put(request.getRid(), new HashMap<>());
                                viewModel.getStatusMap().get(request.getRid()).put(bundle.getId(), status);
                            }
                        }
                        // A DONE message still carries a bundle, which is stored before the
                        // processing flag is cleared.
                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }
                @Override
                public void onError(String message) {
                    // Load errors are shown as an alert on the FX thread.
                    Platform.runLater(()->{
                        AlertUtil.alertErrorOnLoadingData(message, getOwner());
                    });
                }
            };
            get(callback, request);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reloads the bundles of the selected warehouse from scratch. It does nothing when no
     * warehouse is selected.
     */
    public void refreshBundle(){
        Warehouse wh = viewModel.selectedWarehouseProperty().get();
        if (wh != null ) {
            viewModel.getBundleList().clear();
            getBundle(new GetRequest(0L, getQueryLimit(), wh.getId(), wh.getType()));
        }
    }

    /**
     * Refreshes the main view's customer view when it is loaded and Refreshable. Otherwise it does
     * nothing.
     */
    public void refreshCustomer(){
        ViewTuple<?, ?> tuple = mainView.retrieveView(DTOType.CUSTOMER);
        if (tuple == null) return;
        if (tuple.getCodeBehind() instanceof Refreshable refreshable){
            refreshable.refresh();
        }
    }

    /**
     * Reloads instances through the shared loader, if bindInstanceId has created it.
     */
    public void refreshInstance(){
        if (instanceLoader != null) {
            instanceLoader.refresh();
        }
    }

    /**
     * Redraws the cart table for callers that changed line objects in place.
     */
    public void refreshOrderItemTable(){
        orderItemTable.refresh();
    }

    @Override
    public SalesPointVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing is handed entirely to the view model.
        viewModel.clearFormData();
    }

    @Override
    public void refresh() {
        // Intentionally empty.
    }

    @Override
    public void setMainView(MainView mainView) {
        this.mainView = mainView;
        // Binding both min and max height to the viewport height keeps the content box exactly as
        // tall as the visible area as it resizes.
        mainContentBox.maxHeightProperty().bind(mainView.viewportBoundsProperty().map(Bounds::getHeight));
        mainContentBox.minHeightProperty().bind(mainView.viewportBoundsProperty().map(Bounds::getHeight));
    }

    @Override
    public void setOwnRootView(Parent ownRootView) {
        this.ownRootView = ownRootView;
    }
}
