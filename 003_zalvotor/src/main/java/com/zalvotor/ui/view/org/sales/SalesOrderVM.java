/*
 * Holds the state of a sales-order screen: the organization's sales orders, a local list of
 * warehouse-out records and the current selections, all as JavaFX properties for a view to bind.
 * initializeData wires two filtered lists. One shows either every order or only the selected
 * customer's orders; the other shows only the warehouse-outs of the selected order. Loading and
 * returning go through the network service inherited from DTOListVM. A FiscalYear argument is
 * added only when the year is above 2020.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class SalesOrderVM implements ViewModel, DTOListVM<SalesOrder> {
    /**
     * Defaults to 2020, and only values above 2020 add a FiscalYear object to requests, so 2020 or
     * less sends requests without one.
     */
    private final IntegerProperty fiscalYear = new SimpleIntegerProperty(2020);
    private final BooleanProperty customerOnly = new SimpleBooleanProperty(false);

    private final ObjectProperty<Customer> selectedCustomer = new SimpleObjectProperty<>(null);
    private final ObjectProperty<SalesOrder> selectedSalesOrder = new SimpleObjectProperty<>();
    private final ObjectProperty<WarehouseOut> selectedWarehouseOut = new SimpleObjectProperty<>();
    private final ObjectProperty<Predicate<SalesOrder>> customerPredicate = new SimpleObjectProperty<>();

    private final ObservableList<WarehouseOut> warehouseOutList = FXCollections.observableArrayList();

    /**
     * Wraps the organization's own list, so removals from getDataList show up here; until a
     * predicate is bound, every item passes.
     */
    private final FilteredList<SalesOrder> filterableSalesOrderList = new FilteredList<>(getDataList());
    private final FilteredList<WarehouseOut> filterableWarehouseOutList = new FilteredList<>(warehouseOutList);

    public void initializeData() {
        // The binding builds a new predicate whenever selectedCustomer or customerOnly changes,
        // and the FilteredList refilters on each one. Example: with customerOnly false every order
        // shows. With customerOnly true and no customer selected, none shows. With customer id C
        // selected, only orders whose customerId equals C show.
        customerPredicate.bind(Bindings.createObjectBinding(() -> salesOrder -> customerOnly.not().get() ||
                        (selectedCustomer.isNotNull().get() && selectedCustomer.get().getId().equals(salesOrder.getCustomerId())),
                selectedCustomer, customerOnly));
        filterableSalesOrderList.predicateProperty().bind(customerPredicate);

        ObjectProperty<Predicate<WarehouseOut>> whoFilter = new SimpleObjectProperty<>();
        // Only selectedSalesOrder is a dependency, so the warehouse-out list is empty while no
        // order is selected and follows the selection as it changes.
        whoFilter.bind(Bindings.createObjectBinding(() -> warehouseOut ->
                selectedSalesOrder.isNotNull().get() && selectedSalesOrder.get().getId().equals(warehouseOut.getSalesOrderId()), selectedSalesOrder));
        filterableWarehouseOutList.predicateProperty().bind(whoFilter);

        // A switch to a non-null organization drops the warehouse-outs loaded so far; the sales
        // order list comes from org() and is not cleared here.
        org().selectedOrganizationProperty().addListener((observable, old, newVal) -> {
            if (newVal != null)
                warehouseOutList.clear();
        });
    }

    public ObservableList<SalesOrder> getDataList() {
        return org().getSalesOrderList();
    }

    public DTOType getModelType() {
        return DTOType.SALES_ORDER;
    }

    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    public SalesOrder getSelectedItem() {
        return selectedSalesOrder.get();
    }

    /**
     * Returns the bound selection as it is; nothing is updated first.
     */
    public SalesOrder updateAndGetSelectedItem() {
        return selectedSalesOrder.get();
    }

    public void create(Callback<SalesOrder> callback) {

    }

    @Override
    public void get(Callback<SalesOrder> callback, GetRequest request, AbstractDTO... objects) {
        // When the year is above 2020, the caller's objects are dropped and replaced by a single
        // FiscalYear. For example, 2023 sends only FiscalYear(2023).
        if (fiscalYear.greaterThan(2020).get())
            DTOListVM.super.get(callback, request, new FiscalYear(fiscalYear.get()));
        else
            DTOListVM.super.get(callback, request, objects);
    }

    @Override
    public void clearFormData() {

    }

    /**
     * Follows the same fiscal-year rule as get, but calls the network directly for the
     * WAREHOUSE_OUT type under the ORG tag; results arrive only through the callback.
     */
    void getWarehouseOut(Callback<WarehouseOut> callback, GetRequest request) {
        if (fiscalYear.greaterThan(2020).get())
            network().get(DTOType.WAREHOUSE_OUT, getTag(), request, callback, new FiscalYear(fiscalYear.get()));
        else
            network().get(DTOType.WAREHOUSE_OUT, getTag(), request, callback);
    }

    void returnWarehouseOut(Callback<WarehouseOut> callback) {
        // With nothing selected, the callback gets the error and no request is sent.
        if (selectedWarehouseOut.isNull().get()) {
            callback.onError("Please select an item!");
            return;
        }

        WarehouseOut who = selectedWarehouseOut.get();
        // The reason is changed on the same object the table holds, before the request is sent.
        who.setReason(WarehouseOut.Reason.RETURN);

        network().update(who, getTag(), callback);
    }

    public IntegerProperty fiscalYearProperty() {
        return fiscalYear;
    }

    public BooleanProperty customerOnlyProperty() {
        return customerOnly;
    }

    public ObjectProperty<Customer> selectedCustomerProperty() {
        return selectedCustomer;
    }

    public ObjectProperty<SalesOrder> selectedSalesOrderProperty() {
        return selectedSalesOrder;
    }

    public ObjectProperty<WarehouseOut> selectedWarehouseOutProperty() {
        return selectedWarehouseOut;
    }

    public ObjectProperty<Predicate<SalesOrder>> customerPredicateProperty() {
        return customerPredicate;
    }

    public ObservableList<WarehouseOut> getWarehouseOutList() {
        return warehouseOutList;
    }

    public FilteredList<SalesOrder> getFilterableSalesOrderList() {
        return filterableSalesOrderList;
    }

    public FilteredList<WarehouseOut> getFilterableWarehouseOutList() {
        return filterableWarehouseOutList;
    }
}
