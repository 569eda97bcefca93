/*
 * Holds the filter state for a sales point's order list and turns each filter into a predicate
 * over SalesOrder. The view binds its date pickers and member combos into fromDate, toDate,
 * cashier and ccAgent, then calls initializeData. That call binds the four predicate properties
 * and loads the customer lookup that the agent filter needs. A null filter value makes its
 * predicate accept every order, so the view can AND all four together.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SalesPointDetailVM implements ViewModel, ModuleApi {

    private final StringProperty workspaceId = new SimpleStringProperty();
    private final ObjectProperty<LocalDate> fromDate = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDate> toDate = new SimpleObjectProperty<>();
    private final ObjectProperty<Member> cashier = new SimpleObjectProperty<>();
    private final ObjectProperty<Member> ccAgent = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> totalAmount = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> tax = new SimpleObjectProperty<>();
    private final ObjectProperty<SalesOrder> selectedSalesOrder = new SimpleObjectProperty<>();

    private final ObjectProperty<Predicate<SalesOrder>> fromDatePredicate = new SimpleObjectProperty<>();
    private final ObjectProperty<Predicate<SalesOrder>> toDatePredicate = new SimpleObjectProperty<>();
    private final ObjectProperty<Predicate<SalesOrder>> cashierPredicate = new SimpleObjectProperty<>();
    private final ObjectProperty<Predicate<SalesOrder>> ccAgentPredicate = new SimpleObjectProperty<>();

    private final Map<String, Customer> customerMap = new HashMap<>(); // customerId, customer

    /**
     * Must run before anything reads the predicate properties, because they stay null until bound
     * here. Each binding depends only on its own filter property, so changing one filter yields a
     * fresh predicate and the list is filtered again.
     */
    public void initializeData() {
        // Accepts orders created after the TimeUtil.ts value of the day before fromDate; with
        // fromDate on the 10th, the threshold is computed from the 9th.
        fromDatePredicate.bind(Bindings.createObjectBinding(() -> salesOrder
            -> fromDate.isNull().get() || salesOrder.getCreatedAt() > TimeUtil.ts(fromDate.get().minusDays(1)),
            fromDate));
        // Accepts only orders created strictly before the TimeUtil.ts value of toDate itself.
        toDatePredicate.bind(Bindings.createObjectBinding(() -> salesOrder
            -> toDate.isNull().get() || salesOrder.getCreatedAt() < TimeUtil.ts(toDate.get()),
            toDate));
        // Matches the chosen member's user id against the order's createdBy value.
        cashierPredicate.bind(Bindings.createObjectBinding(() -> salesOrder
            -> cashier.isNull().get() || cashier.get().getUserId().equals(salesOrder.getCreatedBy()),
            cashier));
        // With an agent chosen, an order passes only if it has a customer id, that customer is in
        // customerMap, and the customer's ccAgentId equals the agent's id, so orders without a
        // customer drop out. The map is read when the predicate runs, so filling it below still
        // takes effect.
        ccAgentPredicate.bind(Bindings.createObjectBinding(() -> salesOrder
            -> ccAgent.isNull().get()
            || (salesOrder.getCustomerId() != null
            && customerMap.containsKey(salesOrder.getCustomerId())
            && ccAgent.get().getId().equals(customerMap.get(salesOrder.getCustomerId()).getCcAgentId())),
            ccAgent));

        // Clearing first drops customers from an earlier call; a repeated customer id keeps the
        // last entry.
        customerMap.clear();
        org().getCustomerList().forEach(customer -> customerMap.put(customer.getId(), customer));
    }

    public StringProperty workspaceIdProperty() {
        return workspaceId;
    }

    public ObjectProperty<LocalDate> fromDateProperty() {
        return fromDate;
    }

    public ObjectProperty<LocalDate> toDateProperty() {
        return toDate;
    }

    public ObjectProperty<Member> cashierProperty() {
        return cashier;
    }

    public ObjectProperty<Member> ccAgentProperty() {
        return ccAgent;
    }

    public ObjectProperty<BigDecimal> totalAmountProperty() {
        return totalAmount;
    }

    public ObjectProperty<BigDecimal> taxProperty() {
        return tax;
    }

    public ObjectProperty<SalesOrder> selectedSalesOrderProperty() {
        return selectedSalesOrder;
    }

    public ObjectProperty<Predicate<SalesOrder>> fromDatePredicateProperty() {
        return fromDatePredicate;
    }

    public ObjectProperty<Predicate<SalesOrder>> toDatePredicateProperty() {
        return toDatePredicate;
    }

    public ObjectProperty<Predicate<SalesOrder>> cashierPredicateProperty() {
        return cashierPredicate;
    }

    public ObjectProperty<Predicate<SalesOrder>> ccAgentPredicateProperty() {
        return ccAgentPredicate;
    }

}
