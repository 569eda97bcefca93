/*
 * Lists reservation orders and lets the user turn the selected one into a sales order, copy its
 * reservations into the sales point cart, or print it or copy it to the clipboard as an invoice.
 * Selecting a row in the order table drives the view model's selected-order property. A listener
 * on that property requests the order's reservations as a stream of callback messages and loads a
 * map of the order's coordinates. Every action button is disabled while no order is selected. A
 * repeating timeline refreshes the list while the view is showing, and new data plays an alert
 * sound. The add-to-cart, print and clipboard actions all dereference the sales point view, so
 * setSalesPointView must be called before any of them can run.
 */
package com.zalvotor.ui.view.org.reservation;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.reservation.Reservation;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.reservation.ReservationOrder.ReservationStatus;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.print.DeliveryNote;
import com.zalvotor.ui.print.Invoice;
import com.zalvotor.ui.print.InvoicePrinter;
import com.zalvotor.ui.print.InvoicePrintingPoint;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.LostDataHandler;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;
import com.zalvotor.ui.view.org.sales.SalesPointVM;
import com.zalvotor.ui.view.org.sales.SalesPointView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.media.AudioClip;
import javafx.scene.web.WebView;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class ReservationOrderView extends ToolBarView
        implements FxmlView<ReservationOrderVM>, DTOListView<ReservationOrder>, InvoicePrintingPoint {

    /**
     * Log tag, used when the alert sound resource cannot be found.
     */
    private static final String TAG = ReservationOrderView.class.getSimpleName();
    @FXML private ToolBar toolBar;
    @FXML private ComboBox<ReservationStatus> status;
    @FXML private DatePicker expiration;
    @FXML private TextArea note;
    @FXML private WebView webView;

    @FXML private TableView<ReservationOrder> reservationOrderTable;
    @FXML private TableView<Reservation> reservationTable;

    private SalesPointView salesPointView;
    private AudioClip alertSound;
    @InjectViewModel private ReservationOrderVM viewModel;

    @FXML
    public void initialize() {

        // The override below adds the cart, print and clipboard buttons; the create, update and
        // delete buttons are then disabled whenever no order is selected.
        initToolBar(toolBar);

        // Here the create button converts the selected reservation order into a sales order
        // (onActionCreate calls createSalesOrder), which is why its icon is replaced in
        // initToolBar.
        createButton().disableProperty().bind(viewModel.selectedReservationOrderProperty().isNull());
        updateButton().disableProperty().bind(viewModel.selectedReservationOrderProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedReservationOrderProperty().isNull());
        backButton().setVisible(true);

        // With bindBidirectional, the caller first takes the argument's value, so the date picker
        // and note area start with the view model's values.
        expiration.valueProperty().bindBidirectional(viewModel.expirationProperty());
        note.textProperty().bindBidirectional(viewModel.noteProperty());
        // The direction is reversed here, so the view model's status first takes the combo box's
        // value (still empty at this point), and the two stay in sync afterwards.
        viewModel.selectedStatusProperty().bindBidirectional(status.valueProperty());

        status.setItems(viewModel.getReservationStatusList());
        // Items are set after the binding; the converter turns ReservationStatus constants into
        // display text.
        status.setConverter(new EnumStringConverter<>(ReservationStatus.class));

        // JavaScript is enabled for the map page loaded for each selected order.
        webView.getEngine().setJavaScriptEnabled(true);

        // This is a one-way bind, so the selected order can change only through the table
        // selection; resetForm clears the table selection rather than setting this property.
        viewModel.selectedReservationOrderProperty().bind(reservationOrderTable.getSelectionModel().selectedItemProperty());
        // On every non-null selection, fetches that order's reservations from offset 0 up to the
        // query limit, keyed by the order's id and type. When the selection is cleared (newVal
        // null), nothing is loaded.
        viewModel.selectedReservationOrderProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                getReservation(new GetRequest(0L, getQueryLimit(), newVal.getId(), newVal.getType()));
                // The reservation request has already been sent, so a failure to build or load the
                // maps URL is only printed and does not stop the listener.
                try {
                    webView.getEngine().load(viewModel.createMapsUrl(newVal.getLatitude(), newVal.getLongitude()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Data is initialised first, then the tables, the alert sound and the periodic refresh.
        viewModel.initializeData();
        initTables();
        initAlertSound();
        initRefreshTimeline();
    }

    @Override
    protected void initToolBar(ToolBar toolBar) {

        super.initToolBar(toolBar);

        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-transform");
        createButton().setGraphic(icon);

         // Tooltip Handling (show delay)
        Duration duration = new Duration(500);

        // Add to cart
        Button toCartButton = new Button();
        Tooltip tooltip = new Tooltip("Add to cart");
        tooltip.setShowDelay(duration);
        toCartButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-assignment-return");
        toCartButton.setGraphic(icon);
        toCartButton.setOnAction(event -> onActionAddToCart());
        // Same rule as the base buttons: usable only while an order is selected.
        toCartButton.disableProperty().bind(viewModel.selectedReservationOrderProperty().isNull());
        toolBar.getItems().add(toCartButton);
   
        Button printButton = new Button();
        tooltip = new Tooltip("Print");
        tooltip.setShowDelay(duration);
        printButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-print");
        printButton.setGraphic(icon);
        printButton.setOnAction(event -> onActionPrint());
        printButton.disableProperty().bind(viewModel.selectedReservationOrderProperty().isNull());
        toolBar.getItems().add(printButton);

        Button clipboardButton = new Button();
        tooltip = new Tooltip("Clipboard");
        tooltip.setShowDelay(duration);
        clipboardButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-camera");
        clipboardButton.setGraphic(icon);
        clipboardButton.setOnAction(event -> onActionClipboard());
        clipboardButton.disableProperty().bind(viewModel.selectedReservationOrderProperty().isNull());
        toolBar.getItems().add(clipboardButton);
    }

    /**
     * Copies the selected order's reservations into the sales point cart, using only those stored
     * in the warehouse chosen at the sales point. For example, if an order holds reservations in
     * warehouses A and B and A is selected, only the A reservations are merged. With no warehouse
     * selected, nothing is added and an alert asks the user to pick one.
     */
    private void onActionAddToCart() {
        SalesPointVM vm = salesPointView.getViewModel();
        Warehouse wh = vm.selectedWarehouseProperty().get();
        if (wh != null) {
            // A reservation with a null warehouse id never equals the selected warehouse's id, so
            // it is skipped.
            viewModel.getFilterableReservationList().stream().filter(res -> wh.getId().equals(res.getWarehouseId())).forEach(this::createSalesOrderItem);
            // The total is recalculated once, after all reservations have been merged.
            salesPointView.calculateTotal();
            ReservationOrder order = viewModel.getSelectedItem();
            // The sales point's customer is replaced only when the order has one; otherwise the
            // customer already chosen there is kept.
            if (order.getCustomerId() != null) {
                vm.selectedCustomerProperty().set(viewModel.org().getCustomer(order.getCustomerId()));
            }
            AlertUtil.alertReservationAddedToCart(wh, getOwner());
        } else {
            AlertUtil.alertSelectWarehouseFirst(getOwner());
        }
    }

    /**
     * Merges one reservation into the sales point's cart. Items are matched by bundle id alone, so
     * a second reservation for the same bundle adds its quantity to the existing line, and that
     * line keeps its first warehouse, price and discount. Only when no line has this bundle is a
     * new item created, copying bundle, inventory, warehouse, price, discount, tax rate and quantity
     * from the reservation.
     */
    private void createSalesOrderItem(Reservation reservation) {
        salesPointView.getViewModel().getSalesOrderItemList().stream()
                .filter(item -> item.getBundleId().equals(reservation.getBundleId())).findFirst()
                .ifPresentOrElse(
                        item -> {
                            item.setMeasurementUnitValue(item.getMeasurementUnitValue() + reservation.getMeasurementUnitValue());
                            // Raising the quantity of an existing line (for example 2 plus a
                            // reservation of 3 gives 5) leaves the list itself unchanged, so the
                            // cart table is refreshed explicitly. The new-item branch changes the
                            // list instead.
                            salesPointView.refreshOrderItemTable();
                        },
                        () -> {
                            SalesOrderItem newItem = new SalesOrderItem();
                            newItem.setBundleId(reservation.getBundleId());
                            newItem.setInventoryId(reservation.getInventoryId());
                            newItem.setWhId(reservation.getWarehouseId());
                            newItem.setPrice(reservation.getPrice());
                            newItem.setDiscount(reservation.getDiscount());
                            newItem.setMeasurementUnitValue(reservation.getMeasurementUnitValue());
                            newItem.setTaxRate(reservation.getTaxRate());
                            salesPointView.getViewModel().getSalesOrderItemList().add(newItem);
                        }
                );
    }

    private void initTables() {

        // Column headers come from i18n keys; the price, discount, unit and warehouse headers
        // reuse keys from the warehouse-out view.
        String totalAmount = MvvmFX.i18n("ReservationOrderView.totalAmount");
        TableColumn<ReservationOrder, BigDecimal> col0 = new TableColumn<>(totalAmount);
        col0.setMinWidth(120);
        col0.setCellValueFactory(new PropertyValueFactory<>("totalAmount"));
        // Totals are rendered through CurrencyTableCell instead of the raw BigDecimal text.
        col0.setCellFactory(column -> new CurrencyTableCell<>());

        String status = MvvmFX.i18n("ReservationOrderView.status");
        TableColumn<ReservationOrder, ReservationStatus> col1 = new TableColumn<>(status);
        col1.setMinWidth(120);
        col1.setCellValueFactory(new PropertyValueFactory<>("status"));

        String expiration = MvvmFX.i18n("ReservationOrderView.expiration");
        TableColumn<ReservationOrder, String> col2 = new TableColumn<>(expiration);
        col2.setMinWidth(150);
        // Shows the expiration as text from TimeUtil.dateTime; an empty row yields a null value,
        // which leaves the cell blank.
        col2.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getExpiration()));
            }
            return null;
        });

        String customerCN = MvvmFX.i18n("ReservationOrderView.customer");
        TableColumn<ReservationOrder, String> col3 = new TableColumn<>(customerCN);
        col3.setMinWidth(180);
        // Renders a customer as "(category) name [userId]". The cell stays blank when the order
        // has no customer id or the organization cannot find that customer.
        col3.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getCustomerId() != null) {
                Customer customer = viewModel.org().getCustomer(param.getValue().getCustomerId());
                if (customer != null) {
                    return new ReadOnlyObjectWrapper<>(String.format("(%s) %s [%s]",
                            customer.getCategory(), customer.getName(), customer.getUserId()));
                }
            }
            return null;
        });

        String memberCN = MvvmFX.i18n("ReservationOrderView.member");
        TableColumn<ReservationOrder, String> col4 = new TableColumn<>(memberCN);
        col4.setMinWidth(120);
        col4.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                // Shows the first name of the member who created the order, looked up by the
                // createdBy user; the cell is blank when no member matches.
                Member member = viewModel.org().getMemberForUser(param.getValue().getCreatedBy());
                if (member != null) {
                    return new ReadOnlyObjectWrapper<>(member.getFirstName());
                }
            }
            return null;
        });

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<ReservationOrder, String> col5 = new TableColumn<>(createdAt);
        col5.setMinWidth(150);
        col5.setCellValueFactory(item -> {
            if (item.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(item.getValue().getCreatedAt()));
            }
            return null;
        });

        reservationOrderTable.getColumns().add(col0);
        reservationOrderTable.getColumns().add(col1);
        reservationOrderTable.getColumns().add(col2);
        reservationOrderTable.getColumns().add(col3);
        reservationOrderTable.getColumns().add(col4);
        reservationOrderTable.getColumns().add(col5);
        // The order table displays the view model's list directly, so removing an order after
        // conversion to a sales order also removes its row.
        reservationOrderTable.setItems(viewModel.getDataList());

        String bundleTitle = MvvmFX.i18n("ReservationOrderView.bundleTitle");
        TableColumn<Reservation, String> titleC = new TableColumn<>(bundleTitle);
        titleC.setMinWidth(180);
        titleC.setCellValueFactory(new PropertyValueFactory<>("title"));

        String price = MvvmFX.i18n("WarehouseOutView.price");
        TableColumn<Reservation, BigDecimal> priceC = new TableColumn<>(price);
        priceC.setMinWidth(120);
        priceC.setCellValueFactory(new PropertyValueFactory<>("price"));
        priceC.setCellFactory(column -> new CurrencyTableCell<>());

        String discount = MvvmFX.i18n("WarehouseOutView.discount");
        TableColumn<Reservation, BigDecimal> discountC = new TableColumn<>(discount);
        discountC.setMinWidth(120);
        discountC.setCellValueFactory(new PropertyValueFactory<>("discount"));
        discountC.setCellFactory(column -> new CurrencyTableCell<>());

        String measurementUnitValue = MvvmFX.i18n("WarehouseOutView.measurementUnitValue");
        TableColumn<Reservation, Double> unitC = new TableColumn<>(measurementUnitValue);
        unitC.setMinWidth(120);
        unitC.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));

        String warehouse = MvvmFX.i18n("WarehouseOutView.warehouse");
        TableColumn<Reservation, String> whC = new TableColumn<>(warehouse);
        whC.setMinWidth(120);
        // Looks up the warehouse name by id; the cell is blank when there is no id or no warehouse
        // with that id.
        whC.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getWarehouseId() != null) {
                Warehouse w = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
                if (w != null) {
                    return new ReadOnlyObjectWrapper<>(w.getName());
                }
            }
            return null;
        });

        reservationTable.getColumns().add(titleC);
        reservationTable.getColumns().add(priceC);
        reservationTable.getColumns().add(discountC);
        reservationTable.getColumns().add(unitC);
        reservationTable.getColumns().add(whC);
        // The reservations shown here are the same list used for the cart merge and the invoice
        // amounts and items.
        reservationTable.setItems(viewModel.getFilterableReservationList());
    }

    /**
     * Loads the alert sound from the classpath. If the resource is missing, a warning is logged
     * and alertSound stays null, so playAlert does nothing.
     */
    private void initAlertSound() {
        URL soundUrl = this.getClass().getResource("/sounds/Alert.aiff");
        if (soundUrl != null) {
            alertSound = new AudioClip(soundUrl.toString());
            // AudioClip volume runs from 0.0 to 1.0; 0.8 plays it slightly below full level.
            alertSound.setVolume(0.8);
        } else {
            Log.w(TAG, "Error: Alert-Sound file not found!");
        }
    }

    private void playAlert() {
        if (alertSound != null) {
            alertSound.play();
        }
    }

    /**
     * Fires every 72 seconds with no end. Each tick refreshes only when isViewVisible is true, so
     * a hidden view sends no requests.
     */
    private void initRefreshTimeline() {
        Timeline retryTimeline = new Timeline();
        retryTimeline.getKeyFrames().add(new KeyFrame(
                Duration.seconds(72),
                event -> {
                    if (isViewVisible()) {
                        refresh();
                    }
                }));
        retryTimeline.setCycleCount(Timeline.INDEFINITE);
        retryTimeline.play();
    }

    /**
     * Counts as visible only when the order table exists, is in a scene, its owner window is
     * showing, and the table's own visible flag is set. If any of these fails, it returns false.
     */
    public boolean isViewVisible() {
        if (reservationOrderTable == null) {
            return false;
        }
        if (reservationOrderTable.getScene() == null) {
            return false;
        }
        Window window = getOwner();
        if (window != null && window.isShowing()) {
            return reservationOrderTable.isVisible();
        }
        return false;
    }

    /**
     * Converts the selected reservation order into a sales order. The order is captured before the
     * request, so the success handler removes that order even if the selection has changed by the
     * time the reply arrives.
     */
    private void createSalesOrder() {

        try {

            uiModule().processingProperty().set(true);
            ReservationOrder reservationOrder = viewModel.getSelectedItem();

            Callback<SalesOrder> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // The created sales order is read from the DTO map under the key named by the
                    // signal's target.
                    SalesOrder value = (SalesOrder) message.dtoMap().get(message.signal().getTarget());
                    if (value != null) {
                        Platform.runLater(() -> {
                            // Removing any sales order with the same id before adding keeps
                            // exactly one copy per id in the organization's list.
                            viewModel.org().getSalesOrderList().removeIf(dtoWithId -> dtoWithId.getId().equals(value.getId()));
                            viewModel.getDataList().remove(reservationOrder);
                            viewModel.org().getSalesOrderList().add(value);
                            uiModule().processingProperty().set(false);
                            AlertUtil.alertReservationTransformedToSalesOrder(value, getOwner());
                        });
                    }
                }

                @Override
                public void onError(String message) {
                    // The error alert also resets the processing state.
                    Platform.runLater(() -> AlertUtil.alertErrorOnCreateItem(message, getOwner()));
                }
            };

            // The callback is registered through setOrgService before the view model sends the
            // request.
            setOrgService(callback);
            viewModel.createSalesOrder(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the reservations of one order as a stream of messages, each carrying a ResponseInfo. A
     * RID container is passed on for lost-data handling. Any other non-final message carries one
     * reservation, which is stored. A message with no info, or an end-of-stream message, only
     * clears the processing flag.
     */
    private void getReservation(GetRequest request) {

        try {

            uiModule().processingProperty().set(true);

            Callback<Reservation> callback = new Callback<>() {

                @Override
                public void onSuccess(PeerMessage message) {

                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);

                    // Missing info and END_OF_STREAM both fall through to the final reset at the
                    // bottom.
                    if (responseInfo != null && responseInfo.getMessage() != ResponseMessage.END_OF_STREAM.getId()) {

                        if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                            Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                            // Hands the container to LostDataHandler on the FX thread, together
                            // with the currently held reservation ids and a way to send a
                            // follow-up GetRequest back through this method.
                            Platform.runLater(() -> LostDataHandler.handle(
                                    getViewModel().org().selectedOrganizationProperty().get(),
                                    container,
                                    ReservationOrderView.this::getReservationIdSet,
                                    r -> getReservation(r), message));

                            Log.d("DTOListView", String.format("Received RID size=%d, target=%s", container.getDtoSet().size(), message.signal().getTarget().name()));
                            return;
                        }

                        Reservation reservation = (Reservation) message.dtoMap().get(DTOType.RESERVATION);

                        Platform.runLater(() -> {
                            // Stores the reservation by replacing any existing one with the same
                            // id, so a re-sent reservation does not appear twice.
                            viewModel.getReservationList().removeIf(dtoWithId -> dtoWithId.getId().equals(reservation.getId()));
                            viewModel.getReservationList().add(reservation);
                            // The DONE message still carries a reservation; it is stored first,
                            // and then processing ends.
                            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                uiModule().processingProperty().set(false);
                            }
                        });
                        return;
                    }

                    Platform.runLater(() -> uiModule().processingProperty().set(false));
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };

            setOrgService(callback);
            viewModel.getReservation(callback, request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the ids of all reservations held so far, used as the known-id set during lost-data
     * handling.
     */
    private Set<String> getReservationIdSet() {
        return viewModel.getReservationList().stream().map(DTOWithId::getId).collect(Collectors.toSet());
    }

    /**
     * Builds the invoice for the selected order, so an order must be selected, or
     * order.getTotalAmount() fails. The total amount and tax come from the order itself, while the
     * discount and the sum are recomputed from the reservations. For example, one item with an
     * amount of 10.00 and a calculated tax of 1.90 adds 11.90 to the sum.
     */
    @Override
    public Invoice createInvoice() {
        Organization org = viewModel.org().selectedOrganizationProperty().get();
        OrganizationDetail detail = viewModel.org().getOrganizationDetailMap().get(org.getOrganizationId());
        Member member = viewModel.org().getMemberForUser();
        ReservationOrder order = viewModel.selectedReservationOrderProperty().get();
        BigDecimal totalDiscount = getInvoiceDiscount();
        BigDecimal totalAmount = order.getTotalAmount();
        BigDecimal sum = getInvoiceTotalSum();
        return new Invoice(org, detail, member, "", CurrencyUtil.format(sum),
                CurrencyUtil.format(totalAmount), CurrencyUtil.format(totalDiscount), "0.00",
                "0.00", CurrencyUtil.format(order.getTax()), order.getNote(), getInvoiceItems());
    }

    /**
     * Built the same way as the invoice, but it adds the order's customer (looked up by customer
     * id) and carries no organization detail or note.
     */
    @Override
    public DeliveryNote createDeliveryNote() {

        Organization org = viewModel.org().selectedOrganizationProperty().get();
        Member member = viewModel.org().getMemberForUser();
        ReservationOrder order = viewModel.selectedReservationOrderProperty().get();
        Customer customer = viewModel.org().getCustomer(order.getCustomerId());
        BigDecimal totalDiscount = getInvoiceDiscount();
        BigDecimal totalAmount = order.getTotalAmount();
        BigDecimal sum = getInvoiceTotalSum();
        return new DeliveryNote(org, member, customer, "", CurrencyUtil.format(sum),
                CurrencyUtil.format(totalAmount), CurrencyUtil.format(totalDiscount),
                "0.00", "0.00", CurrencyUtil.format(order.getTax()), getInvoiceItems());
    }

    /**
     * Adds up each reservation's discount, computed from the discount, quantity and bundle; an
     * empty list gives BigDecimal.ZERO.
     */
    private BigDecimal getInvoiceDiscount() {
        return viewModel.getFilterableReservationList().stream()
                .map(item -> {
                    Bundle bundle = viewModel.org().getBundle(item.getBundleId());
                    return PriceCalculator.calculateDiscount(item.getDiscount(), item.getMeasurementUnitValue(), bundle);
                })
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * For each reservation, the amount (from price, quantity and bundle) plus the tax on that
     * amount, summed across all reservations; an empty list gives zero.
     */
    private BigDecimal getInvoiceTotalSum() {
        return viewModel.getFilterableReservationList().stream()
                .map(item -> {
                    Bundle bundle = viewModel.org().getBundle(item.getBundleId());
                    BigDecimal itemTotal = PriceCalculator.calculateAmount(item.getPrice(), item.getMeasurementUnitValue(), bundle);
                    BigDecimal tax = PriceCalculator.calculateTax(item.getTaxRate(), itemTotal);
                    return itemTotal.add(tax);
                })
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Builds one invoice item per reservation, in list order. Stream.toList returns a list that
     * cannot be modified.
     */
    private List<Invoice.Item> getInvoiceItems() {

        return viewModel.getFilterableReservationList().stream()
                .map(item -> {
                    Bundle bundle = viewModel.org().getBundle(item.getBundleId());
                    return new Invoice.Item(bundle, item.getPrice(), item.getDiscount(),
                            item.getMeasurementUnitValue(), item.getTaxRate());
                })
                .toList();
    }

    @Override
    public ReservationOrderVM getViewModel() {
        return viewModel;
    }

    /**
     * Clearing the table selection nulls the bound selected-order property, which disables every
     * selection-bound button; the view model's form data is then cleared.
     */
    @Override
    public void resetForm() {
        reservationOrderTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        createSalesOrder();
    }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    /**
     * After reloading, the table is redrawn so the lookup columns (customer, member) are computed
     * again.
     */
    @Override
    public void onActionRefresh() {
        refresh();
        reservationOrderTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    /**
     * The alert plays only when a load brings at least one new item.
     */
    @Override
    public void onDataLoaded(int newItems) {
        if (newItems > 0) {
            playAlert();
        }
    }

    /**
     * Finds the workspace item using the sales point's workspace id and passes this view as the
     * InvoicePrintingPoint that supplies the invoice and delivery note.
     */
    private void onActionClipboard() {
        if (viewModel.selectedReservationOrderProperty().isNotNull().get()) {
            try {
                String wsId = salesPointView.getViewModel().workspaceIdProperty().get();
                WorkspaceItem item = uiModule().getWorkspaceItemMap().get(wsId);
                InvoicePrinter.copyInvoiceToClipboard(this, item, getOwner());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same lookup as the clipboard action; here the document goes to the printer instead.
     */
    private void onActionPrint() {
        if (viewModel.selectedReservationOrderProperty().isNotNull().get()) {
            try {
                String wsId = salesPointView.getViewModel().workspaceIdProperty().get();
                WorkspaceItem item = uiModule().getWorkspaceItemMap().get(wsId);
                InvoicePrinter.printInvoice(this, item, getOwner());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must be called before the add-to-cart, print or clipboard actions, since they all read the
     * sales point's view model.
     */
    public void setSalesPointView(SalesPointView salesPointView) {
        this.salesPointView = salesPointView;
    }
}
