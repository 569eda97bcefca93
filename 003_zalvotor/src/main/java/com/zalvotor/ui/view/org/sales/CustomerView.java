/*
 * Shows the organization's customers in a table with a form for creating and editing them, and
 * opens a per-customer detail page on double-click. The form fields are bound both ways to
 * CustomerVM, while the table selection drives the model's selected item. Refresh reloads the
 * list, then streams payment statuses into the model's map. That map feeds the three amount
 * columns and the amounts handed to the detail page. mainView and ownRootView must be set before
 * the detail page is opened or closed, since both navigation paths call through them.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.converter.MemberStringConverter;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.converter.ByteStringConverter;
import javafx.util.converter.LongStringConverter;

public class CustomerView extends ToolBarView implements FxmlView<CustomerVM>, DTOListView<Customer>, MasterDetailView, FullHeightView {
    private MainView mainView;
    /**
     * Root of this screen, shown again when the detail page's back button is pressed.
     */
    private Parent ownRootView;
    /**
     * Loaded once and reused for every customer opened.
     */
    private ViewTuple<CustomerDetailView, CustomerDetailVM> detailView;
    /**
     * Optional hook, fired after each batch of payment statuses is applied.
     */
    private ViewListener viewListener;

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField name;
    @FXML
    private TextField userId;
    @FXML
    private TextField category;
    @FXML
    private TextField contactInfo;
    @FXML
    private ComboBox<Member> ccAgent;
    @FXML
    private VBox detailBox;
    @FXML
    private TableView<Customer> itemTable;

    @InjectViewModel
    private CustomerVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        this.name.textProperty().bindBidirectional(viewModel.nameProperty());
        // LongStringConverter turns an empty field into null, so clearing the user id text sets
        // userId to null and disables create. ByteStringConverter cannot parse category text
        // outside -128 to 127.
        this.userId.textProperty().bindBidirectional(viewModel.userIdProperty(), new LongStringConverter());
        this.category.textProperty().bindBidirectional(viewModel.categoryProperty(), new ByteStringConverter());
        this.contactInfo.textProperty().bindBidirectional(viewModel.contactInfoProperty());
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());
        // Create needs a non-empty name and a parsed user id; update and delete need a selected
        // row.
        createButton().disableProperty().bind(viewModel.nameProperty().isEmpty().or(viewModel.userIdProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        viewModel.ccAgentProperty().bindBidirectional(ccAgent.valueProperty());
        // Agent choices come from the organization's filterable member list and are shown through
        // MemberStringConverter.
        ccAgent.setItems(viewModel.org().getFilterableMemberList());
        ccAgent.setConverter(new MemberStringConverter());

        initDetailView();
        initTable();
        viewModel.initializeData();
    }

    private void initDetailView() {
        detailView = FluentViewLoader.fxmlView(CustomerDetailView.class).load();
        // Clearing the detail customer first also detaches the embedded order and payment views
        // from it through their bindings, then the list screen is shown again.
        detailView.getCodeBehind().backButton().setOnAction(actionEvent ->  {
            detailView.getViewModel().selectedCustomerProperty().set(null);
            mainView.showView(ownRootView);
        });
        itemTable.setOnMouseClicked(event -> {
            // Only a primary-button double-click opens details, and one with no selected row does
            // nothing.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                Customer customer = itemTable.getSelectionModel().selectedItemProperty().get();
                if (customer != null) {
                    showDetailView(customer);
                }
            }
        });
    }

    /**
     * The page is shown before the customer is set, and the amounts come from the cached status
     * map rather than a new request. A customer with no cached status gets zero for both amounts,
     * so the difference label shows the formatted zero.
     */
    private void showDetailView(Customer customer) {
        mainView.showView(detailView.getView());
        detailView.getViewModel().selectedCustomerProperty().set(customer);
        PaymentStatus status = viewModel.getPaymentStatusMap().get(customer.getId());
        if(status != null) {
            detailView.getViewModel().totalAmountProperty().set(status.getPayableAmount());
            detailView.getViewModel().paidAmountProperty().set(status.getPaidAmount());
        } else {
            detailView.getViewModel().totalAmountProperty().set(BigDecimal.ZERO);
            detailView.getViewModel().paidAmountProperty().set(BigDecimal.ZERO);
        }
    }

    private void initTable() {
        // Each column title is a localized string looked up by key.
        String userId = MvvmFX.i18n("CustomerView.userId");
        TableColumn<Customer, Long> col0 = new TableColumn<>(userId);
        col0.setMinWidth(90);
        col0.setCellValueFactory(new PropertyValueFactory<>("userId"));

        String name = MvvmFX.i18n("CustomerView.name");
        TableColumn<Customer, String> col1 = new TableColumn<>(name);
        col1.setMinWidth(210);
        col1.setCellValueFactory(new PropertyValueFactory<>("name"));

        String ccAgent = MvvmFX.i18n("CustomerView.ccAgent");
        TableColumn<Customer, String> col2 = new TableColumn<>(ccAgent);
        col2.setMinWidth(180);
        // Shows the agent's toString; a missing agent id or an unresolved member returns null,
        // which the table renders as an empty cell.
        col2.setCellValueFactory(param -> {
            if(param.getValue() != null && param.getValue().getCcAgentId() != null) {
                Member member = viewModel.org().getFilteredMember(param.getValue().getCcAgentId());
                if(member != null) {
                    return new ReadOnlyObjectWrapper<>(member.toString());
                }
            }
            return null;
        });

        String totalAmount = MvvmFX.i18n("CustomerView.totalAmount");
        TableColumn<Customer, BigDecimal> col3 = new TableColumn<>(totalAmount);
        col3.setMinWidth(180);
        // Amounts are read from the status map by customer id at render time; the map is not
        // observable, so itemTable.refresh() is needed after it changes.
        col3.setCellValueFactory(param -> {
            if(param.getValue() != null) {
                PaymentStatus status = viewModel.getPaymentStatusMap().get(param.getValue().getId());
                if(status != null) {
                    return new ReadOnlyObjectWrapper<>(status.getPayableAmount());
                }
            }
            return null;
        });
        col3.setCellFactory(column -> new CurrencyTableCell<>());

        String paidAmount = MvvmFX.i18n("CustomerView.paidAmount");
        TableColumn<Customer, BigDecimal> col4 = new TableColumn<>(paidAmount);
        col4.setMinWidth(180);
        col4.setCellValueFactory(param -> {
            if(param.getValue() != null) {
                PaymentStatus status = viewModel.getPaymentStatusMap().get(param.getValue().getId());
                if(status != null) {
                    return new ReadOnlyObjectWrapper<>(status.getPaidAmount());
                }
            }
            return null;
        });
        col4.setCellFactory(column -> new CurrencyTableCell<>());

        String difference = MvvmFX.i18n("CustomerView.difference");
        TableColumn<Customer, BigDecimal> col5 = new TableColumn<>(difference);
        col5.setMinWidth(180);
        // Computed as paid minus payable, e.g. payable 250.00 and paid 100.00 give -150.00.
        col5.setCellValueFactory(param -> {
            if(param.getValue() != null) {
                PaymentStatus status = viewModel.getPaymentStatusMap().get(param.getValue().getId());
                if(status != null) {
                    return new ReadOnlyObjectWrapper<>(status.getPaidAmount().subtract(status.getPayableAmount()));
                }
            }
            return null;
        });
        col5.setCellFactory(column -> new CurrencyTableCell<>());

        itemTable.getColumns().add(col0);
        itemTable.getColumns().add(col1);
        itemTable.getColumns().add(col2);
        itemTable.getColumns().add(col3);
        itemTable.getColumns().add(col4);
        itemTable.getColumns().add(col5);
        // The table shows the organization's live list directly, so additions and removals there
        // appear without a manual refresh.
        itemTable.setItems(viewModel.getDataList());
    }

    private void getPaymentStatus(GetRequest request) {
        try {
            // The busy flag is set before the request. It is cleared on END_OF_STREAM, on a
            // missing response info, or on DONE. The error alert also clears it.
            uiModule().processingProperty().set(true);
            Callback<PaymentStatus> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);

                    // A reply without RESPONSE_INFO is handled like END_OF_STREAM and ends
                    // processing.
                    if(responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }

                    // Statuses arrive in containers; processing ends once DONE is received
                    Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                    // Map and table changes are queued onto the JavaFX thread. A reply may carry
                    // statuses without being DONE, so the busy flag stays on across several
                    // batches. A later status for the same owner replaces the earlier one.
                    Platform.runLater(() -> {
                        if (container != null) {
                            container.getDtoSet().forEach(dto -> {
                                if(dto instanceof PaymentStatus status) {
                                    getViewModel().getPaymentStatusMap().put(status.getOwnerId(), status);
                                }
                            });
                            itemTable.refresh();

                            if(viewListener != null) {
                                viewListener.onEvent();
                            }
                        }

                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };
            setOrgService(callback);
            viewModel.getPaymentStatus(callback, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public CustomerVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection nulls the model's selected item through the binding; the refresh
        // then redraws amount cells that are empty because clearFormData emptied the status map.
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
        refresh();
        // Payment statuses are requested after the list refresh, limited by the view's query limit
        // and scoped to customers.
        getPaymentStatus(new GetRequest(0L, getQueryLimit(), null, DTOType.CUSTOMER));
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
        // Casts the toolbar's parent, so that parent must be a Region.
        return (Region) toolBar.getParent();
    }
}
