/*
 * Shows a customer as its name followed by its user id in brackets. Text converts back by
 * comparing each customer's user id in org()'s customer list with what extractId returns for that
 * text, so the match goes by id rather than by name.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.sales.Customer;

import javafx.util.StringConverter;

public class CustomerStringConverter
        extends StringConverter<Customer> implements Converter {

    @Override
    public String toString(Customer customer) {
        return customer != null
                ? String.format("%s [%s]",
                customer.getName(),
                customer.getUserId()) : null;
    }

    @Override
    public Customer fromString(String s) {
        return org().getCustomerList().stream()
                .filter(c -> c.getUserId().equals(extractId(s)))
                .findFirst().orElse(null);
    }
}
