/*
 * Shows a sales point's orders with filter controls, running totals, and print, clipboard and
 * return actions. initialize embeds a SalesOrderView and wires the date pickers and member combos
 * into SalesPointDetailVM. It then replaces the embedded list's predicate with the AND of the four
 * VM predicates, so any filter change refilters the list and, through bindings on that list,
 * recomputes the total and tax labels. As an InvoicePrintingPoint it builds Invoice and
 * DeliveryNote objects from the selected order and the SELLING entries of the embedded
 * warehouse-out list, while the toolbar handlers pass reset, refresh, delete and return on to the
 * embedded view.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.ui.print.DeliveryNote;
import com.zalvotor.ui.print.Invoice;
import com.zalvotor.ui.print.InvoicePrinter;
import com.zalvotor.ui.print.InvoicePrintingPoint;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.MemberStringConverter;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.math.BigDecimal;
import java.time.Year;
import java.util.List;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class SalesPointDetailView extends ToolBarView implements FxmlView<SalesPointDetailVM>, InvoicePrintingPoint {

    @FXML
    private ToolBar toolBar;
    @FXML
    private DatePicker fromDate;
    @FXML
    private DatePicker toDate;
    @FXML
    private ComboBox<Number> fiscalYear;
    @FXML
    private ComboBox<Member> cashier;
    @FXML
    private ComboBox<Member> ccAgent;
    @FXML
    private Label totalAmount;
    @FXML
    private Label tax;
    @FXML
    private VBox detailBox;

    /**
     * Embedded order view; its view model supplies the filtered order and warehouse-out lists that
     * every total and invoice helper here reads.
     */
    private SalesOrderView salesOrderView;

    @InjectViewModel
    private SalesPointDetailVM viewModel;

    @FXML
    public void initialize() {
        // The embedded view must load first, because the bindings below read its view model and
        // the return button in initToolBar reads salesOrderView.
        ViewTuple<SalesOrderView, SalesOrderVM> orderTuple
            = FluentViewLoader.fxmlView(SalesOrderView.class).load();
        salesOrderView = orderTuple.getCodeBehind();
        detailBox.getChildren().add(orderTuple.getView());

        initToolBar(toolBar);
        // Binding managed to visible makes the hidden create and update buttons take no toolbar
        // space.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().disableProperty().bind(viewModel.selectedSalesOrderProperty().isNull());
        backButton().setVisible(true);

        SalesOrderVM salesOrderVM = orderTuple.getViewModel();
        salesOrderVM.fiscalYearProperty().bindBidirectional(fiscalYear.valueProperty());
        // Offers every year from 2022 through the current year, inclusive.
        IntStream.rangeClosed(2022, Year.now().getValue()).boxed().forEach(fiscalYear.getItems()::add);
        // Choosing a new year empties the loaded orders and warehouse-outs; clearing the combo to
        // null keeps them.
        salesOrderVM.fiscalYearProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                salesOrderVM.getDataList().clear();
                salesOrderVM.getWarehouseOutList().clear();
            }
        });
        viewModel.fromDateProperty().bind(fromDate.valueProperty());
        viewModel.toDateProperty().bind(toDate.valueProperty());
        viewModel.cashierProperty().bind(cashier.valueProperty());
        cashier.setItems(viewModel.org().getFilterableMemberList());
        cashier.setConverter(new MemberStringConverter());
        viewModel.ccAgentProperty().bind(ccAgent.valueProperty());
        ccAgent.setItems(viewModel.org().getFilterableMemberList());
        ccAgent.setConverter(new MemberStringConverter());
        totalAmount.textProperty().bindBidirectional(
            viewModel.totalAmountProperty(),
            new BigDecimalFormattedStringConverter());
        tax.textProperty().bindBidirectional(
            viewModel.taxProperty(),
            new BigDecimalFormattedStringConverter());
        viewModel.selectedSalesOrderProperty().bind(
            salesOrderView.getViewModel().selectedSalesOrderProperty());
        // The binding depends on the filtered list itself, so each change to its contents,
        // including a new predicate, recomputes the sum.
        viewModel.totalAmountProperty().bind(Bindings.createObjectBinding(
            this::getTotalAmountSum, salesOrderView.getViewModel().getFilterableSalesOrderList()));
        viewModel.taxProperty().bind(Bindings.createObjectBinding(
            this::getTaxSum, salesOrderView.getViewModel().getFilterableSalesOrderList()));

        // predicate
        viewModel.initializeData();
        // Drops the predicate binding the order view model already holds, so the combined filter
        // below alone decides which orders show.
        salesOrderVM.getFilterableSalesOrderList().predicateProperty().unbind();

        // Recomputed whenever any of the four predicates changes; because each one accepts
        // everything when its filter is null, an empty form shows every order.
        salesOrderVM.getFilterableSalesOrderList().predicateProperty().bind(
            Bindings.createObjectBinding(() -> viewModel.fromDatePredicateProperty().get()
                .and(viewModel.toDatePredicateProperty().get())
                .and(viewModel.cashierPredicateProperty().get())
                .and(viewModel.ccAgentPredicateProperty().get()),
                viewModel.fromDatePredicateProperty(),
                viewModel.toDatePredicateProperty(),
                viewModel.cashierPredicateProperty(),
                viewModel.ccAgentPredicateProperty())
        );
    }

    @Override
    protected void initToolBar(ToolBar toolBar) {
        // The base toolbar comes first, and the extra buttons are appended after it.
        super.initToolBar(toolBar);

        // A 500 ms hover delay, shared by all three tooltips.
        final Duration duration = new Duration(500);
        Button printButton = new Button();
        Tooltip tt = new Tooltip("Print");
        tt.setShowDelay(duration);
        printButton.setTooltip(tt);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-print");
        printButton.setGraphic(icon);
        printButton.setOnAction(event -> onActionPrint());
        // Print and clipboard are disabled without a selected order, which matches the null checks
        // in their handlers.
        printButton.disableProperty().bind(viewModel.selectedSalesOrderProperty().isNull());
        toolBar.getItems().add(printButton);

        Button clipboardButton = new Button();
        tt = new Tooltip("Clipboard");
        tt.setShowDelay(duration);
        clipboardButton.setTooltip(tt);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-camera");
        clipboardButton.setGraphic(icon);
        clipboardButton.setOnAction(event -> onActionClipboard());
        clipboardButton.disableProperty().bind(viewModel.selectedSalesOrderProperty().isNull());
        toolBar.getItems().add(clipboardButton);

        Button returnWHOButton = new Button();
        tt = new Tooltip("Return WHO");
        tt.setShowDelay(duration);
        returnWHOButton.setTooltip(tt);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-assignment-return");
        returnWHOButton.setGraphic(icon);
        returnWHOButton.setOnAction(event -> salesOrderView.returnWarehouseOut());
        // Enabled only while a warehouse-out is selected in the embedded view.
        returnWHOButton.disableProperty().bind(salesOrderView.getViewModel().selectedWarehouseOutProperty().isNull());
        toolBar.getItems().add(returnWHOButton);
    }

    public SalesPointDetailVM getViewModel() {
        return viewModel;
    }

    @Override
    public Invoice createInvoice() {

        Organization org = viewModel.org().selectedOrganizationProperty().get();
        OrganizationDetail detail
            = viewModel.org().getOrganizationDetailMap().get(org.getOrganizationId());
        Member member = viewModel.org().getMemberForUser();
        final SalesOrder order = viewModel.selectedSalesOrderProperty().get();
        // Discount and gross sum come from the SELLING warehouse-outs, while the total amount,
        // paid amount and tax come from the order itself.
        final BigDecimal totalDiscount = getInvoiceDiscount();
        final BigDecimal totalAmount = order.getTotalAmount();
        final BigDecimal sum = getInvoiceTotalSum();

        return new Invoice(
            org,
            detail,
            member,
            order.getOrderNumber().toString(),
            CurrencyUtil.format(sum),
            CurrencyUtil.format(totalAmount),
            CurrencyUtil.format(totalDiscount),
            CurrencyUtil.format(order.getPaidAmount()),
            "0.00",
            CurrencyUtil.format(order.getTax()),
            null,
            getInvoiceItems());
    }

    @Override
    public DeliveryNote createDeliveryNote() {

        Organization org = viewModel.org().selectedOrganizationProperty().get();
        Member member = viewModel.org().getMemberForUser();
        final SalesOrder order = viewModel.selectedSalesOrderProperty().get();
        // Unlike the invoice, the delivery note carries the order's customer and no organization
        // detail.
        final Customer customer = viewModel.org().getCustomer(order.getCustomerId());
        final BigDecimal totalDiscount = getInvoiceDiscount();
        final BigDecimal totalAmount = order.getTotalAmount();
        final BigDecimal sum = getInvoiceTotalSum();

        return new DeliveryNote(
            org,
            member,
            customer,
            order.getOrderNumber().toString(),
            CurrencyUtil.format(sum),
            CurrencyUtil.format(totalAmount),
            CurrencyUtil.format(totalDiscount),
            CurrencyUtil.format(order.getPaidAmount()),
            "0.00",
            CurrencyUtil.format(order.getTax()),
            getInvoiceItems());
    }

    /**
     * Sums PriceCalculator discounts over the SELLING warehouse-outs only, looking up each entry's
     * bundle; with no such entries the result is zero.
     */
    private BigDecimal getInvoiceDiscount() {
        return salesOrderView.getViewModel().getFilterableWarehouseOutList().stream()
            .filter(who -> who.getReason() == WarehouseOut.Reason.SELLING)
            .map(who -> {
                final Bundle bundle = viewModel.org().getBundle(who.getBundleId());
                return PriceCalculator.calculateDiscount(who.getDiscount(), who.getMeasurementUnitValue(), bundle);
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Each SELLING entry adds its amount plus the tax on that amount: if calculateTax yields 20 on
     * an item amount of 100, the entry adds 120.
     */
    private BigDecimal getInvoiceTotalSum() {
        return salesOrderView.getViewModel().getFilterableWarehouseOutList().stream()
            .filter(who -> who.getReason() == WarehouseOut.Reason.SELLING)
            .map(who -> {
                final Bundle bundle = viewModel.org().getBundle(who.getBundleId());
                BigDecimal itemTotal = PriceCalculator
                    .calculateAmount(who.getPrice(), who.getMeasurementUnitValue(), bundle);
                return PriceCalculator.calculateTax(who.getTaxRate(), itemTotal).add(itemTotal);
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Totals the orders that pass the current filter, not all loaded orders; an empty list gives
     * zero.
     */
    private BigDecimal getTotalAmountSum() {
        return salesOrderView.getViewModel().getFilterableSalesOrderList().stream()
            .map(SalesOrder::getTotalAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private BigDecimal getTaxSum() {
        return salesOrderView.getViewModel().getFilterableSalesOrderList().stream()
            .map(SalesOrder::getTax)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * One item per SELLING warehouse-out, carrying its bundle, price, discount, unit value and tax
     * rate; Stream.toList returns an unmodifiable list.
     */
    private List<Invoice.Item> getInvoiceItems() {
        List<Invoice.Item> invoiceItems = salesOrderView.getViewModel().getFilterableWarehouseOutList().stream()
            .filter(who -> who.getReason() == WarehouseOut.Reason.SELLING)
            .map(item -> {
                final Bundle bundle = viewModel.org().getBundle(item.getBundleId());
                return new Invoice.Item(bundle, item.getPrice(), item.getDiscount(),
                    item.getMeasurementUnitValue(), item.getTaxRate());
            }).toList();
        return invoiceItems;
    }

    @Override
    public void onActionCreate() {
        // ignore
    }

    @Override
    public void onActionUpdate() {
        // ignore
    }

    /**
     * Setting each control to null pushes null into the bound VM property, so each predicate turns
     * back into accept-all before the embedded form resets.
     */
    @Override
    public void onActionReset() {
        fromDate.setValue(null);
        toDate.setValue(null);
        cashier.setValue(null);
        ccAgent.setValue(null);
        salesOrderView.resetForm();
    }

    @Override
    public void onActionRefresh() {
        salesOrderView.refresh();
    }

    @Override
    public void onActionDelete() {
        salesOrderView.delete();
    }

    /**
     * Looks up the workspace item by this view's workspace id; any failure while copying is
     * printed and not rethrown, so the button simply does nothing.
     */
    private void onActionClipboard() {
        if (viewModel.selectedSalesOrderProperty().isNotNull().get()) {
            try {
                String wsId = viewModel.workspaceIdProperty().get();
                WorkspaceItem item = uiModule().getWorkspaceItemMap().get(wsId);
                InvoicePrinter.copyInvoiceToClipboard(this, item, getOwner());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same lookup and error handling as the clipboard action, but sends the invoice to the
     * printer.
     */
    private void onActionPrint() {
        if (viewModel.selectedSalesOrderProperty().isNotNull().get()) {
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
     * Owner window for printer dialogs, taken from the scene held by the view model's context.
     */
    Window getOwner() {
        return viewModel.context().getScene().getWindow();
    }

    UIModule uiModule() {
        return viewModel.context().getUiModule();
    }
}
