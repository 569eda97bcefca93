/*
 * Holds the state of one customer's detail page: the shown name, the payable and paid totals, and
 * the customer being viewed. The name follows the selected customer through a listener.
 * CustomerView fills in the two amounts separately when it opens the page.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.org.sales.Customer;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CustomerDetailVM implements ViewModel {
    private final StringProperty name = new SimpleStringProperty();
    private final ObjectProperty<BigDecimal> totalAmount = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> paidAmount = new SimpleObjectProperty<>();
    private final ObjectProperty<Customer> selectedCustomer = new SimpleObjectProperty<>();

    public void initializeData() {
        // Setting the customer to null leaves the last name in place, and the amounts are never
        // touched here.
        selectedCustomer.addListener((observable, oldValue, newValue) -> {
            if(newValue != null) {
                name.set(newValue.getName());
            }
        });
    }

    public StringProperty nameProperty() {
        return name;
    }

    public ObjectProperty<BigDecimal> totalAmountProperty() {
        return totalAmount;
    }

    public ObjectProperty<BigDecimal> paidAmountProperty() {
        return paidAmount;
    }

    public ObjectProperty<Customer> selectedCustomerProperty() {
        return selectedCustomer;
    }
}
