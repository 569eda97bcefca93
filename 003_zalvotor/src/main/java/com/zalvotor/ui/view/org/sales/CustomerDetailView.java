/*
 * Builds the detail page for one customer by stacking a sales order view and a payment view under
 * a toolbar. Both embedded views are driven by the customer held in CustomerDetailVM. Their models
 * are bound to that customer, so setting it in the detail model is enough to point both at a new
 * one. Toolbar reset and refresh go to both embedded views, and delete goes to the sales order
 * view only. The balance label is recomputed whenever either amount changes.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.cashflow.PaymentVM;
import com.zalvotor.ui.view.org.cashflow.PaymentView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

public class CustomerDetailView extends ToolBarView implements FxmlView<CustomerDetailVM> {
    @FXML
    private ToolBar toolBar;
    @FXML
    private Label name;
    @FXML
    private Label totalAmount;
    @FXML
    private Label paidAmount;
    @FXML
    private Label difference;
    @FXML
    private VBox detailBox;
    private SalesOrderView salesOrderView;
    private PaymentView paymentView;

    @InjectViewModel
    private CustomerDetailVM viewModel;

    @FXML
    public void initialize() {
        ViewTuple<SalesOrderView, SalesOrderVM> saleTuple = FluentViewLoader.fxmlView(SalesOrderView.class).load();
        this.salesOrderView = saleTuple.getCodeBehind();
        detailBox.getChildren().add(saleTuple.getView());
        // One-way bind, so the embedded order view follows whichever customer the detail model
        // holds, including null.
        salesOrderView.getViewModel().selectedCustomerProperty().bind(viewModel.selectedCustomerProperty());
        salesOrderView.getViewModel().customerOnlyProperty().set(true);

        ViewTuple<PaymentView, PaymentVM> paymentTuple = FluentViewLoader.fxmlView(PaymentView.class).load();
        this.paymentView = paymentTuple.getCodeBehind();
        detailBox.getChildren().add(paymentTuple.getView());
        // Same one-way binding for payments, with the customer as their owner.
        paymentView.getViewModel().ownerProperty().bind(viewModel.selectedCustomerProperty());

        initToolBar(toolBar);
        // Binding managed to visible makes each hidden button give up its layout space instead of
        // leaving a gap; only the back button stays shown.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);
        backButton().setVisible(true);

        this.name.textProperty().bind(viewModel.nameProperty());
        this.totalAmount.textProperty().bindBidirectional(viewModel.totalAmountProperty(), new BigDecimalFormattedStringConverter());
        this.paidAmount.textProperty().bindBidirectional(viewModel.paidAmountProperty(), new BigDecimalFormattedStringConverter());
        // Shows paid minus payable, for example a total of 100.00 and paid 40.00 give
        // CurrencyUtil.format(-60.00); if either amount is null the label falls back to the
        // literal 0.00.
        this.difference.textProperty().bind(Bindings.createStringBinding(() -> {
            if(viewModel.totalAmountProperty().isNull().get() || viewModel.paidAmountProperty().isNull().get()) {
                return "0.00";
            }
            return CurrencyUtil.format(viewModel.paidAmountProperty().get().subtract(viewModel.totalAmountProperty().get()));
        }, viewModel.paidAmountProperty(), viewModel.totalAmountProperty()));

        // Attaches the name listener; because listeners fire only on change, a customer set before
        // this call would not update the name until it changes again.
        viewModel.initializeData();
    }

    public CustomerDetailVM getViewModel() {
        return viewModel;
    }

    @Override
    public void onActionCreate() {

    }

    @Override
    public void onActionUpdate() {

    }

    @Override
    public void onActionReset() {
        salesOrderView.resetForm();
        paymentView.resetForm();
    }

    @Override
    public void onActionRefresh() {
        salesOrderView.refresh();
        paymentView.refresh();
    }

    @Override
    public void onActionDelete() {
        salesOrderView.delete();
    }
}
