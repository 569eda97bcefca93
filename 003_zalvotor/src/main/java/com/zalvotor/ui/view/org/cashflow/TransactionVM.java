/*
 * Holds the state behind a transaction list: four filter properties, a filtered view of the
 * transaction list from org(), and four running totals. initializeData must run once to install
 * the bindings; before that the filtered list has no predicate and shows every transaction, and
 * the totals stay null. After it, changing a date, category or currency rebuilds that filter's
 * predicate, which rebinds the combined predicate, refilters the list and recomputes the totals in
 * a chain. get adds a fiscal-year scope to requests when a year after 2020 is set.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class TransactionVM implements ViewModel, DTOListVM<Transaction> {

    /**
     * Defaults to the current calendar year; any value above 2020 makes get scope its requests to
     * that year.
     */
    private final IntegerProperty fiscalYear;
    private final ObjectProperty<Transaction> selectedListItem;

    private final ObjectProperty<LocalDate> fromDate;
    private final ObjectProperty<LocalDate> toDate;
    private final ObjectProperty<TransactionCategory> category;
    private final ObjectProperty<Currency> currency;

    private final ObjectProperty<BigDecimal> startTotal;
    private final ObjectProperty<BigDecimal> inAmount;
    private final ObjectProperty<BigDecimal> outAmount;
    private final ObjectProperty<BigDecimal> endTotal;

    /**
     * Live filtered view over getDataList(); additions and removals in that list show up here
     * without copying.
     */
    private final FilteredList<Transaction> filterableTransactionList;

    public TransactionVM() {

        this.fiscalYear = new SimpleIntegerProperty(Year.now().getValue());
        this.selectedListItem = new SimpleObjectProperty<>();

        this.fromDate = new SimpleObjectProperty<>();
        this.toDate = new SimpleObjectProperty<>();
        this.category = new SimpleObjectProperty<>();
        this.currency = new SimpleObjectProperty<>();

        this.startTotal = new SimpleObjectProperty<>();
        this.inAmount = new SimpleObjectProperty<>();
        this.outAmount = new SimpleObjectProperty<>();
        this.endTotal = new SimpleObjectProperty<>();
        this.filterableTransactionList = new FilteredList<>(getDataList());
    }

    @Override
    public void initializeData() {

        // Each filter is a property holding a predicate that is rebuilt whenever its own input
        // changes, and a null input yields a pass-all predicate. Here a transaction passes when it
        // was created strictly after the timestamp TimeUtil.ts gives for the day before fromDate.
        ObjectProperty<Predicate<Transaction>> fromDatePredicate = new SimpleObjectProperty<>();
        fromDatePredicate.bind(Bindings.createObjectBinding(() ->
                (tx) -> fromDate.isNull().get()
                        || tx.getCreatedAt() > TimeUtil.ts(fromDate.get().minusDays(1L)),
                fromDate));

        // Passes transactions created strictly before the timestamp TimeUtil.ts gives for toDate.
        ObjectProperty<Predicate<Transaction>> toDatePredicate = new SimpleObjectProperty<>();
        toDatePredicate.bind(Bindings.createObjectBinding(() ->
                (tx) -> toDate.isNull().get()
                        || tx.getCreatedAt() < TimeUtil.ts(toDate.get()),
                toDate));

        // Matches by id, so once a category is chosen, any transaction whose category id differs,
        // including a null one, is filtered out.
        ObjectProperty<Predicate<Transaction>> categoryPredicate = new SimpleObjectProperty<>();
        categoryPredicate.bind(Bindings.createObjectBinding(() ->
                (tx) -> category.isNull().get()
                        || category.get().getId().equals(tx.getCategoryId()),
                category));

        ObjectProperty<Predicate<Transaction>> currencyPredicate = new SimpleObjectProperty<>();
        currencyPredicate.bind(Bindings.createObjectBinding(() ->
                (tx) -> currency.isNull().get()
                        || currency.get().getId().equals(tx.getCurrencyId()),
                currency));

        // The four predicates are joined with AND, so a transaction shows only when it passes
        // every active filter; a change to any one of them re-evaluates the whole FilteredList.
        filterableTransactionList.predicateProperty().bind(
                Bindings.createObjectBinding(
                        () -> fromDatePredicate.get()
                                .and(toDatePredicate.get())
                                .and(categoryPredicate.get())
                                .and(currencyPredicate.get()),
                        fromDatePredicate, toDatePredicate, categoryPredicate, currencyPredicate));

        // Opening balance for the selected currency: the net of all transactions before the
        // from-date cutoff, taken from the full list, so the category and to-date filters do not
        // apply. E.g. inflows of 500 and 200 and an outflow of 300 before the cutoff give 400.
        // Without both a currency and a from date it is zero. Listing getDataList() as a
        // dependency recomputes it whenever that list changes.
        startTotal.bind(Bindings.createObjectBinding(
                () -> {
                    if (currency.isNotNull().get() && fromDate.isNotNull().get()) {

                        long ts = TimeUtil.ts(fromDate.get().minusDays(1L));

                        BigDecimal in = getDataList().stream()
                                .filter(tx -> tx.isInflow()
                                        && tx.getCreatedAt() < ts
                                        && currency.get().getId().equals(tx.getCurrencyId()))
                                .map(Transaction::getAmount)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);

                        BigDecimal out = getDataList().stream()
                                .filter(tx -> tx.isOutflow()
                                        && tx.getCreatedAt() < ts
                                        && currency.get().getId().equals(tx.getCurrencyId()))
                                .map(Transaction::getAmount)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);

                        return in.subtract(out);
                    } else {
                        return BigDecimal.ZERO;
                    }
                },
                currency, fromDate, getDataList()));

        // Sums the inflows of the currently filtered transactions; with no currency chosen the
        // result is zero, since the filtered list could then mix currencies.
        inAmount.bind(Bindings.createObjectBinding(() -> {
            if (currency.isNull().get()) {
                return BigDecimal.ZERO;
            } else {
                return filterableTransactionList.stream()
                        .filter(Transaction::isInflow)
                        .map(Transaction::getAmount)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
        }, filterableTransactionList));

        // Same as inAmount but over outflows; both are recomputed whenever the filtered list
        // changes.
        outAmount.bind(Bindings.createObjectBinding(() -> {
            if (currency.isNull().get()) {
                return BigDecimal.ZERO;
            } else {
                return filterableTransactionList.stream()
                        .filter(Transaction::isOutflow)
                        .map(Transaction::getAmount)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
        }, filterableTransactionList));

        // Closing balance as opening plus inflows minus outflows, e.g. 400 + 150 - 50 = 500.
        endTotal.bind(Bindings.createObjectBinding(() -> {
            if (!startTotal.isNull().get() && !inAmount.isNull().get() && !outAmount.isNull().get()) {
                return startTotal.get().add(inAmount.get()).subtract(outAmount.get());
            } else {
                return BigDecimal.ZERO;
            }
        }, startTotal, inAmount, outAmount));
    }

    @Override
    public ObservableList<Transaction> getDataList() {
        // Returns the list from org() itself, so the filtered list and the totals track changes
        // made to it elsewhere.
        return org().getTransactionList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.TRANSACTION;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Transaction getSelectedItem() {
        return selectedListItem.get();
    }

    /**
     * Returns the current selection without any further change.
     */
    @Override
    public Transaction updateAndGetSelectedItem() {

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Transaction> callback) {
    }

    @Override
    public void get(Callback<Transaction> callback, GetRequest request, AbstractDTO... dtoList) {

        // For a year above 2020 the passed dtoList is dropped and replaced by a FiscalYear for
        // that year, e.g. 2024 sends FiscalYear(2024); 2020 or earlier passes dtoList through
        // unchanged.
        if (fiscalYear.greaterThan(2020).get()) {
            DTOListVM.super.get(callback, request, new FiscalYear(fiscalYear.get()));
        } else {
            DTOListVM.super.get(callback, request, dtoList);
        }
    }

    @Override
    public void clearFormData() {
    }

    public IntegerProperty fiscalYearProperty() {
        return fiscalYear;
    }

    public ObjectProperty<Transaction> selectedListItemProperty() {
        return selectedListItem;
    }

    public ObjectProperty<LocalDate> fromDateProperty() {
        return fromDate;
    }

    public ObjectProperty<LocalDate> toDateProperty() {
        return toDate;
    }

    public ObjectProperty<TransactionCategory> categoryProperty() {
        return category;
    }

    public ObjectProperty<Currency> currencyProperty() {
        return currency;
    }

    public ObjectProperty<BigDecimal> startTotalProperty() {
        return startTotal;
    }

    public ObjectProperty<BigDecimal> inAmountProperty() {
        return inAmount;
    }

    public ObjectProperty<BigDecimal> outAmountProperty() {
        return outAmount;
    }

    public ObjectProperty<BigDecimal> endTotalProperty() {
        return endTotal;
    }

    public FilteredList<Transaction> getFilterableTransactionList() {
        return filterableTransactionList;
    }
}
