/*
 * Shows a currency as its currency code, and resolves text to the first currency in parameter()'s
 * currency list whose code equals the trimmed text, or null when none has that code.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.parameter.Currency;

import javafx.util.StringConverter;

public class CurrencyCodeStringConverter
        extends StringConverter<Currency> implements Converter {

    @Override
    public String toString(Currency currency) {
        return currency != null ? currency.getCurrencyCode() : null;
    }

    @Override
    public Currency fromString(String s) {
        return parameter().getCurrencyList().stream()
                .filter(c -> c.getCurrencyCode().equals(s.trim()))
                .findFirst().orElse(null);
    }
}
