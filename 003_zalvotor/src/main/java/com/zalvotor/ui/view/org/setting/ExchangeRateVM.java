/*
 * Holds the form state for one exchange rate (a from currency, a to currency and a rate) plus the
 * row selected in the list. A listener that initializeData adds copies the selected row into the
 * form. updateAndGetSelectedItem writes the form back into that same object. create builds a new
 * record from the form and passes it to network() with the ORG tag.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

public class ExchangeRateVM implements ViewModel, DTOListVM<ExchangeRate> {

    private final ObjectProperty<Currency> fromCurrency = new SimpleObjectProperty<>();
    private final ObjectProperty<Currency> toCurrency = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> rate = new SimpleObjectProperty<>();
    private final ObjectProperty<ExchangeRate> selectedListItem = new SimpleObjectProperty<>();

    public ObjectProperty<Currency> fromCurrencyProperty() {
        return fromCurrency;
    }

    public ObjectProperty<Currency> toCurrencyProperty() {
        return toCurrency;
    }

    public ObjectProperty<BigDecimal> rateProperty() {
        return rate;
    }

    public ObjectProperty<ExchangeRate> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // A null selection is skipped, so clearing the table selection leaves the last values in
        // the form. The row stores only currency ids, so parameter() turns each id back into a
        // Currency object that the combo boxes can show.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                fromCurrency.set(parameter().getCurrency(newValue.getFromCurrencyId()));
                toCurrency.set(parameter().getCurrency(newValue.getToCurrencyId()));
                rate.set(newValue.getRate());
            }
        });
    }

    @Override
    public ObservableList<ExchangeRate> getDataList() {
        return org().getExchangeRateList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.EXCHANGE_RATE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public ExchangeRate getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public ExchangeRate updateAndGetSelectedItem() {
        // Changes the selected object in place and returns it, or returns null when nothing is
        // selected. The rate is always copied, but a null currency leaves the stored id unchanged.
        // For example, a row with rate 1.5 that is edited to 1.6 comes back as the same object,
        // now holding 1.6.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setRate(rate.get());
            if (fromCurrency.isNotNull().get()) {
                selectedListItem.get().setFromCurrencyId(fromCurrency.get().getId());
            }
            if (toCurrency.isNotNull().get()) {
                selectedListItem.get().setToCurrencyId(toCurrency.get().getId());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<ExchangeRate> callback) {
        ExchangeRate type = new ExchangeRate();
        // Expects both currencies to be set; the view keeps its create button disabled while
        // either one is null.
        type.setFromCurrencyId(fromCurrency.get().getId());
        type.setToCurrencyId(toCurrency.get().getId());
        type.setRate(rate.get());
        network().create(type, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Only the rate is reset, to zero; the two currency choices are left as they are.
        rate.set(BigDecimal.ZERO);
    }

}
