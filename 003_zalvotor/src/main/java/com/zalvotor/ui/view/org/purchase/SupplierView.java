/*
 * Lists suppliers in a table with a form for creating, updating and deleting them, and adds
 * payment figures that are fetched separately from the supplier rows. In initialize, the form
 * fields and button states are bound to SupplierVM, then the detail screen and the table are built
 * before the view model is asked to load data. On refresh, getPaymentStatus fetches payment
 * statuses and merges them into the view model's payment-status map. The three amount columns and
 * the detail screen read that map by supplier id. A double click swaps the main view to the detail
 * screen and its back button swaps back, so setMainView and setOwnRootView must be called before
 * either is used.
 */
package com.zalvotor.ui.view.org.purchase;

import static com.zalvotor.model.dto.DTOType.CONTAINER;
import static com.zalvotor.model.dto.DTOType.RESPONSE_INFO;
import static com.zalvotor.model.dto.DTOType.SUPPLIER;
import static com.zalvotor.model.dto.ResponseMessage.DONE;
import static com.zalvotor.model.dto.ResponseMessage.END_OF_STREAM;
import static com.zalvotor.ui.util.AlertUtil.alertErrorOnLoadingData;
import static java.math.BigDecimal.ZERO;

import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.FullHeightView;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.MasterDetailView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.ViewListener;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Region;
import javafx.util.converter.LongStringConverter;

public class SupplierView extends ToolBarView implements FxmlView<SupplierVM>
        , DTOListView<Supplier>, MasterDetailView, FullHeightView {

    private MainView mainView;
    private Parent ownRootView;
    /**
     * Detail screen is loaded once in initDetailView and reused for every supplier shown; each
     * showDetailView call refills its view model.
     */
    private ViewTuple<SupplierDetailView, SupplierDetailVM> detailView;
    /**
     * Optional listener, told after each batch of payment statuses has been merged; when it is
     * null, nobody is notified.
     */
    private ViewListener viewListener;
    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField name;
    @FXML
    private TextField contactInfo;
    @FXML
    private CheckBox active;
    @FXML
    private TextField supplierOrganizationId;
    @FXML
    private TableView<Supplier> itemTable;

    @InjectViewModel
    private SupplierVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Bidirectional bindings keep the form fields and the view model in step, so clearing the
        // view model's properties also empties the fields.
        name.textProperty().bindBidirectional(viewModel.nameProperty());
        contactInfo.textProperty().bindBidirectional(viewModel.contactInfoProperty());
        active.selectedProperty().bindBidirectional(viewModel.activeProperty());
        // LongStringConverter turns the typed text into a Long: empty text becomes null, and text
        // that is not a number makes the conversion fail.
        supplierOrganizationId.textProperty().bindBidirectional(viewModel.supplierOrganizationIdProperty()
                , new LongStringConverter());

        // One-way binding: the view model's selected item always mirrors the table selection and
        // cannot be set on its own.
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());

        // Create needs a non-empty name, while update and delete need a selected row, so those two
        // turn off again once resetForm clears the selection.
        createButton().disableProperty().bind(viewModel.nameProperty().isEmpty());
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initDetailView();
        initTable();
        viewModel.initializeData();
    }

    private void initDetailView() {
        detailView = FluentViewLoader.fxmlView(SupplierDetailView.class).load();
        SupplierDetailView detailCodeBehind = detailView.getCodeBehind();
        // Back clears the detail screen's supplier before returning to this view's own root, so
        // the detail screen does not keep holding the previous supplier.
        detailCodeBehind.backButton().setOnAction(actionEvent -> {
            detailView.getViewModel().selectedSupplierProperty().set(null);
            mainView.showView(ownRootView);
        });
        // Only a primary-button double click opens the details, and only when a row is selected.
        itemTable.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                Supplier supplier = itemTable.getSelectionModel().selectedItemProperty().get();
                if (supplier != null) {
                    showDetailView(supplier);
                }
            }
        });
    }

    /**
     * Switches the main view first, then fills the detail view model. The amounts come from the
     * payment-status map and fall back to zero when the map has no entry for this supplier's id.
     */
    private void showDetailView(Supplier supplier) {
        mainView.showView(detailView.getView());
        detailView.getViewModel().selectedSupplierProperty().set(supplier);
        PaymentStatus paymentStatus = viewModel.getPaymentStatusMap().get(supplier.getId());
        if (paymentStatus != null) {
            detailView.getViewModel().totalAmountProperty().set(paymentStatus.getPayableAmount());
            detailView.getViewModel().paidAmountProperty().set(paymentStatus.getPaidAmount());
        } else {
            detailView.getViewModel().totalAmountProperty().set(ZERO);
            detailView.getViewModel().paidAmountProperty().set(ZERO);
        }

    }

    private void initTable() {
        // Column titles come from the i18n bundle; the name and active columns read the Supplier
        // properties of those names through PropertyValueFactory.
        String name = MvvmFX.i18n("SupplierView.name");
        TableColumn<Supplier, String> col1 = new TableColumn<>(name);
        col1.setMinWidth(210);
        col1.setCellValueFactory(new PropertyValueFactory<>("name"));

        String active = MvvmFX.i18n("SupplierView.active");
        TableColumn<Supplier, Boolean> col2 = new TableColumn<>(active);
        col2.setMinWidth(210);
        col2.setCellValueFactory(new PropertyValueFactory<>("active"));

        String totalAmount = MvvmFX.i18n("SupplierView.totalAmount");
        TableColumn<Supplier, BigDecimal> col3 = new TableColumn<>(totalAmount);
        col3.setMinWidth(180);
        // Amount cells return null, which shows an empty cell, until a payment status for the
        // supplier's id is in the map; itemTable.refresh in getPaymentStatus redraws them once the
        // statuses arrive.
        col3.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                PaymentStatus paymentStatus = viewModel.getPaymentStatusMap().get(param.getValue().getId());
                if (paymentStatus != null) {
                    return new ReadOnlyObjectWrapper<>(paymentStatus.getPayableAmount());
                }
            }
            return null;
        });
        col3.setCellFactory(column -> new CurrencyTableCell<>());

        String paidAmount = MvvmFX.i18n("SupplierView.paidAmount");
        TableColumn<Supplier, BigDecimal> col4 = new TableColumn<>(paidAmount);
        col4.setMinWidth(180);
        col4.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                PaymentStatus paymentStatus = viewModel.getPaymentStatusMap().get(param.getValue().getId());
                if (paymentStatus != null) {
                    return new ReadOnlyObjectWrapper<>(paymentStatus.getPaidAmount());
                }
            }
            return null;
        });
        col4.setCellFactory(column -> new CurrencyTableCell<>());

        String difference = MvvmFX.i18n("SupplierView.difference");
        TableColumn<Supplier, BigDecimal> col5 = new TableColumn<>(difference);
        col5.setMinWidth(180);
        // Difference is paid minus payable: paid 40 against payable 100 gives -60, and paid 100
        // against payable 100 gives 0.
        col5.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                PaymentStatus paymentStatus = viewModel.getPaymentStatusMap().get(param.getValue().getId());
                if (paymentStatus != null) {
                    return new ReadOnlyObjectWrapper<>(
                            paymentStatus.getPaidAmount().subtract(paymentStatus.getPayableAmount()));
                }
            }
            return null;
        });
        col5.setCellFactory(column -> new CurrencyTableCell<>());

        itemTable.getColumns().add(col1);
        itemTable.getColumns().add(col2);
        itemTable.getColumns().add(col3);
        itemTable.getColumns().add(col4);
        itemTable.getColumns().add(col5);

        // The table shares the view model's list, so rows added to or removed from it appear
        // without further calls.
        itemTable.setItems(viewModel.getDataList());
    }

    /**
     * Sends one request for payment statuses and handles the replies, which may come as several
     * messages, each with a ResponseInfo and optionally a Container of statuses. The processing
     * flag is set here and cleared when a reply lacks its ResponseInfo, reports END_OF_STREAM, or
     * reports DONE.
     */
    private void getPaymentStatus(GetRequest request) {
        try {
            uiModule().processingProperty().set(true);
            Callback<PaymentStatus> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // A missing ResponseInfo is handled like END_OF_STREAM: nothing is merged and
                    // only the processing flag is cleared.
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(RESPONSE_INFO);
                    if (responseInfo == null || responseInfo.getMessage() == END_OF_STREAM.getId()) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }
                    Container container = (Container) message.dtoMap().get(CONTAINER);
                    // Map updates, table redraws and listener calls are moved onto the JavaFX
                    // application thread with Platform.runLater.
                    Platform.runLater(() -> {
                        if (container != null) {
                            container.getDtoSet().forEach(dto -> {
                                if (dto instanceof PaymentStatus paymentStatus) {
                                    // Statuses are keyed by owner id, which the columns and
                                    // showDetailView look up with the supplier id; a later status
                                    // for the same owner replaces the earlier one.
                                    getViewModel().getPaymentStatusMap().put(paymentStatus.getOwnerId(), paymentStatus);
                                }
                            });
                            itemTable.refresh();
                            if (viewListener != null) {
                                viewListener.onEvent();
                            }
                        }

                        // DONE clears the flag even when this message had no container; any other
                        // message leaves it set for the replies still to come.
                        if (responseInfo.getMessage() == DONE.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    // The error alert clears the processing flag.
                    Platform.runLater(() -> alertErrorOnLoadingData(message, getOwner()));
                }
            };
            // The callback is registered through setOrgService before the view model sends the
            // request.
            setOrgService(callback);
            viewModel.getPaymentStatus(callback, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SupplierVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Selection is cleared before the form so the bound selected item turns null and the
        // update and delete buttons disable.
        itemTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
        itemTable.refresh();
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
        // Reloads the rows through the inherited refresh, then fetches payment statuses separately
        // for the amount columns.
        refresh();
        getPaymentStatus(new GetRequest(0L, getQueryLimit(), null, SUPPLIER));
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    @Override
    public void setMainView(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void setOwnRootView(Parent ownRootView) {
        this.ownRootView = ownRootView;
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public Region getParentView() {
        // Assumes the toolbar's parent in the FXML is a Region; otherwise the cast fails.
        return (Region) toolBar.getParent();
    }

}
