/*
 * Holds the form state for recording a cash inflow or outflow and turns it into a new Transaction
 * sent over the network. The view binds its controls to these properties, and initializeData must
 * then run once. That call wires three things: a listener that loads a selected transaction into
 * the form, case-insensitive name filters over the organisation's customer and supplier lists, and
 * the live conversion of the amount into base currency. For a currency other than the base one,
 * create also stores the base currency, a rate and the converted amount. The party kept as owner
 * depends on flow direction and the refund flag, and the form is cleared after each send.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOViewModel;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.transformation.FilteredList;

public class InOutFlowVM implements ViewModel, DTOViewModel<Transaction> {

  /**
   * Direction of this form, set from outside; create copies it, and the transaction listener only
   * loads transactions of the same direction.
   */
  private final ObjectProperty<Transaction.TransactionType> transactionType;
  private final ObjectProperty<BigDecimal> amount;

  /**
   * Amount converted into base currency; a binding in initializeData computes it, so it cannot be
   * set directly afterwards.
   */
  private final ObjectProperty<BigDecimal> exchangeAmount;
  /**
   * Rate typed by the user; when present, its reciprocal converts the amount instead of the stored
   * rate, so it reads as selected-currency units per base unit.
   */
  private final ObjectProperty<BigDecimal> tmpExchangeRate;
  /**
   * Stored rate between the selected and base currency; either one may be its from side, which
   * rate resolves.
   */
  private final ObjectProperty<ExchangeRate> exchangeRate;

  private final ObjectProperty<Currency> selectedCurrency;
  /**
   * Follows the organisation's base currency once initializeData binds it.
   */
  private final ObjectProperty<Currency> baseCurrency;

  private final ObjectProperty<TransactionCategory> selectedCategory;

  private final ObjectProperty<Transaction> selectedTransaction;

  private final ObjectProperty<Customer> selectedCustomer;
  private final ObjectProperty<Supplier> selectedSupplier;
  /**
   * Swaps which party create keeps: false keeps a customer for inflows and a supplier for
   * outflows, true the reverse.
   */
  private final BooleanProperty refund;
  private final StringProperty description;

  private final StringProperty customerSearch;
  private final StringProperty supplierSearch;

  /**
   * Filtered views over the organisation's lists; until initializeData binds their predicates they
   * show every entry.
   */
  private final FilteredList<Customer> filterableCustomerList;
  private final FilteredList<Supplier> filterableSupplierList;

  public InOutFlowVM() {

    transactionType = new SimpleObjectProperty<>();
    amount = new SimpleObjectProperty<>();

    exchangeAmount = new SimpleObjectProperty<>();
    tmpExchangeRate = new SimpleObjectProperty<>();
    exchangeRate = new SimpleObjectProperty<>();

    selectedCurrency = new SimpleObjectProperty<>();
    baseCurrency = new SimpleObjectProperty<>();

    selectedCategory = new SimpleObjectProperty<>();

    selectedTransaction = new SimpleObjectProperty<>();

    selectedCustomer = new SimpleObjectProperty<>();
    selectedSupplier = new SimpleObjectProperty<>();
    refund = new SimpleBooleanProperty(false);
    description = new SimpleStringProperty();

    customerSearch = new SimpleStringProperty();
    supplierSearch = new SimpleStringProperty();

    filterableCustomerList = new FilteredList<>(org().getCustomerList());
    filterableSupplierList = new FilteredList<>(org().getSupplierList());
  }

  @Override
  public void initializeData() {

    // A transaction is loaded only if its direction matches this form; any other transaction, or
    // null, clears the form instead. Only the party matching the owner type is set and the other
    // is cleared, so a customer-owned transaction leaves no stale supplier behind.
    selectedTransaction.addListener(
        (ob, ov, newTx) -> {
          if (newTx != null && newTx.getTransactionType() == transactionType.get()) {
            amount.set(newTx.getAmount());
            selectedCurrency.set(parameter().getCurrency(newTx.getCurrencyId()));
            selectedCategory.set(org().getTransactionCategory(newTx.getCategoryId()));

            if (newTx.getOwnerType() == Transaction.OwnerType.CUSTOMER) {
              selectedCustomer.set(org().getCustomer(newTx.getOwnerId()));
            } else {
              selectedCustomer.set(null);
            }

            if (newTx.getOwnerType() == Transaction.OwnerType.SUPPLIER) {
              selectedSupplier.set(org().getSupplier(newTx.getOwnerId()));
            } else {
              selectedSupplier.set(null);
            }
            description.set(newTx.getDescription());
          } else {
            clearFormData();
          }
        });
    baseCurrency.bind(org().baseCurrencyProperty());

    // The predicate is rebuilt on every search change, which makes FilteredList re-test every
    // customer. A null or blank search keeps all; otherwise a name is kept if it contains the text
    // ignoring case, so "ann" matches "Joanna".
    ObjectProperty<Predicate<Customer>> customerFilter = new SimpleObjectProperty<>();
    customerFilter.bind(
        Bindings.createObjectBinding(
            () ->
                (customer ->
                    customerSearch.isNull().get()
                        || customerSearch.get().isBlank()
                        || customer
                            .getName()
                            .toLowerCase()
                            .contains(customerSearch.get().toLowerCase())),
            customerSearch));
    filterableCustomerList.predicateProperty().bind(customerFilter);

    // Same rule as the customer filter, driven by the supplier search text.
    ObjectProperty<Predicate<Supplier>> supplierFilter = new SimpleObjectProperty<>();
    supplierFilter.bind(
        Bindings.createObjectBinding(
            () ->
                (supplier ->
                    supplierSearch.isNull().get()
                        || supplierSearch.get().isBlank()
                        || supplier
                            .getName()
                            .toLowerCase()
                            .contains(supplierSearch.get().toLowerCase())),
            supplierSearch));
    filterableSupplierList.predicateProperty().bind(supplierFilter);

    // Recomputed on each change to amount, stored rate, currency or typed rate; an empty amount or
    // a base-currency selection gives zero rather than null.
    exchangeAmount.bind(
        Bindings.createObjectBinding(
            () -> {
              if (amount.isNotNull().get() && isNotBaseCurrency()) {
                return calculateExchangeAmount();
              } else {
                return BigDecimal.ZERO;
              }
            },
            amount,
            exchangeRate,
            selectedCurrency,
            tmpExchangeRate));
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
    return null;
  }

  @Override
  public Transaction updateAndGetSelectedItem() {
    return null;
  }

  @Override
  public void create(Callback<Transaction> callback) {
    // Currency, category and amount are used unchecked here, so callers must have all three set;
    // the view keeps its record button disabled until they are.
    Transaction type = new Transaction();
    type.setTransactionType(transactionType.get());
    type.setCurrencyId(selectedCurrency.get().getId());
    type.setCategoryId(selectedCategory.get().getId());
    type.setAmount(amount.get());
    // Conversion fields are filled only for a foreign currency. The typed rate wins only when a
    // stored rate also exists; a typed 4 stores 1/4 = 0.25 at scale 16.
    if (isNotBaseCurrency()) {
      type.setExchangeCurrencyId(baseCurrency.get().getId());
      if (tmpExchangeRate.isNotNull().get() && exchangeRate.isNotNull().get()) {
        type.setExchangeRate(
            BigDecimal.ONE.divide(tmpExchangeRate.get(), 16, RoundingMode.HALF_UP));
      } else {
        // rate reads exchangeRate without a null check, so a stored rate is required here; the
        // view's record button is disabled for a foreign currency without one.
        type.setExchangeRate(rate(selectedCurrency.get().getId()));
      }
      type.setExchangeAmount(exchangeAmount.get());
    }

    // An inflow keeps the customer, or the supplier when it is a refund; an outflow keeps the
    // supplier, or the customer when it is a refund. With no matching party selected, no owner is
    // set.
    if (transactionType.get() == Transaction.TransactionType.INFLOW) {
      if (refund.not().get() && selectedCustomer.isNotNull().get()) {
        type.setOwnerType(Transaction.OwnerType.CUSTOMER);
        type.setOwnerId(selectedCustomer.get().getId());
      }
      else if (refund.get() && selectedSupplier.isNotNull().get()) {
        type.setOwnerType(Transaction.OwnerType.SUPPLIER);
        type.setOwnerId(selectedSupplier.get().getId());
      }
    }
    if (transactionType.get() == Transaction.TransactionType.OUTFLOW) {
      if (refund.get() && selectedCustomer.isNotNull().get()) {
        type.setOwnerType(Transaction.OwnerType.CUSTOMER);
        type.setOwnerId(selectedCustomer.get().getId());
      }
      else if (refund.not().get() && selectedSupplier.isNotNull().get()) {
        type.setOwnerType(Transaction.OwnerType.SUPPLIER);
        type.setOwnerId(selectedSupplier.get().getId());
      }
    }

    type.setDescription(description.get());
    // The form is cleared right after the request is handed over, without waiting for the
    // callback.
    network().create(type, getTag(), callback);
    clearFormData();
  }

  @Override
  public void clearFormData() {
    // Only per-entry fields are reset; currency, category, direction and the refund flag carry
    // over to the next entry. A null amount also disables the view's record button.
    amount.set(null);
    selectedCustomer.set(null);
    selectedSupplier.set(null);
    description.set("");
  }

  /**
   * Expects a non-null amount, which the binding checks. With a typed rate the multiplier is its
   * reciprocal: amount 100 with typed rate 4 gives 100 × 0.25 = 25. Otherwise the stored rate is
   * used, oriented by rate. A zero typed rate makes divide throw ArithmeticException.
   */
  private BigDecimal calculateExchangeAmount() {
    if (selectedCurrency.isNotNull().get()
        && baseCurrency.isNotNull().get()
        && exchangeRate.isNotNull().get()) {
      if (tmpExchangeRate.isNotNull().get()) {
        var rate = BigDecimal.ONE.divide(tmpExchangeRate.get(), 16, RoundingMode.HALF_UP);
        return amount.get().multiply(rate);
      } else {
        return amount.get().multiply(rate(selectedCurrency.get().getId()));
      }
    }
    return BigDecimal.ZERO;
  }

  /**
   * Compares the two currencies with equals. Both null count as equal, so an empty selection with
   * no base currency reports false.
   */
  boolean isNotBaseCurrency() {
    return selectedCurrency.isNotEqualTo(baseCurrency).get();
  }

  /**
   * Returns the multiplier from currencyId to the other side of the stored rate. For a rate from A
   * to B of 2.5, rate(A) is 2.5 and rate(B) is 1/2.5 = 0.4, rounded half-up at scale 16. An id on
   * neither side gives zero, and a null stored rate throws.
   */
  BigDecimal rate(String currencyId) {
    if (exchangeRate.get().getFromCurrencyId().equals(currencyId)) {
      return exchangeRate.get().getRate();
    } else if (exchangeRate.get().getToCurrencyId().equals(currencyId)) {
      return BigDecimal.ONE.divide(exchangeRate.get().getRate(), 16, RoundingMode.HALF_UP);
    }
    return BigDecimal.ZERO;
  }

  /**
   * Looks up the stored rate for the selected currency against the base one. Returns null when no
   * base currency is known, and requires a selected currency.
   */
  ExchangeRate getExchangeRate() {
    if (baseCurrency.isNull().get()) {
      return null;
    }
    return org()
        .getExchangeRate(selectedCurrency.get().getId(), baseCurrency.get().getId());
  }

  public ObjectProperty<Transaction.TransactionType> transactionTypeProperty() {
    return transactionType;
  }

  public ObjectProperty<BigDecimal> amountProperty() {
    return amount;
  }

  public ObjectProperty<BigDecimal> exchangeAmountProperty() {
    return exchangeAmount;
  }

  public ObjectProperty<BigDecimal> tmpExchangeRateProperty() {
    return tmpExchangeRate;
  }

  public ObjectProperty<ExchangeRate> exchangeRateProperty() {
    return exchangeRate;
  }

  public ObjectProperty<Currency> selectedCurrencyProperty() {
    return selectedCurrency;
  }

  public ObjectProperty<Currency> baseCurrencyProperty() {
    return baseCurrency;
  }

  public ObjectProperty<TransactionCategory> selectedCategoryProperty() {
    return selectedCategory;
  }

  public ObjectProperty<Transaction> selectedTransactionProperty() {
    return selectedTransaction;
  }

  public ObjectProperty<Customer> selectedCustomerProperty() {
    return selectedCustomer;
  }

  public ObjectProperty<Supplier> selectedSupplierProperty() {
    return selectedSupplier;
  }
  public BooleanProperty refundProperty() {
    return refund;
  }
  public StringProperty descriptionProperty() {
    return description;
  }
  public StringProperty customerSearchProperty() {
    return customerSearch;
  }
  public StringProperty supplierSearchProperty() {
    return supplierSearch;
  }
  public FilteredList<Customer> getFilterableCustomerList() {
    return filterableCustomerList;
  }
  public FilteredList<Supplier> getFilterableSupplierList() {
    return filterableSupplierList;
  }
}
