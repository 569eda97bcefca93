/*
 * Holds the per-currency transaction status data behind the cash-flow chart and table. It also
 * supplies the currency-code lookup and the exchange-rate arithmetic the view uses to roll amounts
 * up into the base currency. The view refills the map and the observable list on the FX thread.
 * The list backs the table and the map feeds the chart. The remaining interface methods are empty
 * or return null.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.cashflow.TransactionStatus;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOViewModel;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

@Getter
public class InOutFlowChartVM implements ViewModel, DTOViewModel<TransactionStatus> {

    /**
     * Keyed by display currency code, so two statuses that resolve to the same code keep only the
     * later one here, while the list keeps both.
     */
    private final Map<String, TransactionStatus> transactionStatusMap = new ConcurrentHashMap<>();
    private final ObservableList<TransactionStatus> transactionStatusList = FXCollections.observableArrayList();

    @Override
    public void initializeData() {
    }

    @Override
    public DTOType getModelType() {
        return DTOType.TRANSACTION_STATUS;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public TransactionStatus getSelectedItem() {
        return null;
    }

    @Override
    public TransactionStatus updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<TransactionStatus> callback) {
    }

    @Override
    public void clearFormData() {
    }

    /**
     * An id containing "(" is returned unchanged, so the total row's label, which the view stores
     * as its currency id, can pass through; otherwise an unknown id yields "NONE".
     */
    String currencyCode(String currencyId) {
        if (currencyId != null && currencyId.contains("(")) return currencyId;
        Currency currency = parameter().getCurrency(currencyId);
        if (currency != null) return currency.getCurrencyCode();
        else return "NONE";
    }

    BigDecimal calculateExchangeAmount(BigDecimal sourceAmount, ExchangeRate exchangeRate,
                                       String fromCurrencyId) {
        return sourceAmount.multiply(rate(fromCurrencyId, exchangeRate));
    }

    boolean isNotBaseCurrency(Currency baseCurrency, String currencyId) {
        return !baseCurrency.getId().equals(currencyId);
    }

    /**
     * Picks the rate in the direction of the conversion: a match on the rate's source side uses it
     * as is, and a match on the target side uses the inverse. For example, rate 4 becomes 1/4 =
     * 0.25, and rate 3 becomes 0.3333333333333333 at 16 places. A currency on neither side gives
     * zero.
     */
    BigDecimal rate(String fromCurrencyId, ExchangeRate exchangeRate) {
        if (exchangeRate.getFromCurrencyId().equals(fromCurrencyId)) return exchangeRate.getRate();
        else if (exchangeRate.getToCurrencyId().equals(fromCurrencyId))
            return BigDecimal.ONE.divide(exchangeRate.getRate(), 16, RoundingMode.HALF_UP);
        else return BigDecimal.ZERO;
    }

    /**
     * The lookup is asked for currency to base, in that argument order.
     */
    ExchangeRate getExchangeRate(Currency baseCurrency, String currencyId) {
        return org().getExchangeRate(currencyId, baseCurrency.getId());
    }
}
