/*
 * Shows a transaction category by its name, and resolves text to the first category in org()'s
 * transaction category list with that exact trimmed name, or null when none match.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.setting.TransactionCategory;

import javafx.util.StringConverter;

public class TransactionCategoryStringConverter
        extends StringConverter<TransactionCategory> implements Converter {

    @Override
    public String toString(TransactionCategory t) {
        return t != null ? t.getName() : null;
    }

    @Override
    public TransactionCategory fromString(String s) {
        return org().getTransactionCategoryList().stream()
                .filter(c -> c.getName().equals(s.trim()))
                .findFirst().orElse(null);
    }
}
