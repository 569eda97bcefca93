/*
 * Holds the form state for a bundle's prices and keeps a net price and a tax-inclusive gross price
 * in step while either one is edited. Three listeners link net, gross and the selected tax, and
 * each of them runs through update, which uses the shared isUpdating flag so that a change made by
 * one listener does not start another. Selecting a list item loads its fields into the properties.
 * updateAndGetSelectedItem and create copy those fields back into a Price DTO, with the discount
 * capped at the price.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class PriceVM extends AppendableVM<Price> implements ViewModel {
  private final ObjectProperty<BigDecimal> price = new SimpleObjectProperty<>();
  private final ObjectProperty<BigDecimal> priceWithTax = new SimpleObjectProperty<>();
  private final ObjectProperty<BigDecimal> discount = new SimpleObjectProperty<>(BigDecimal.ZERO);
  private final ObjectProperty<Short> priceMarkup = new SimpleObjectProperty<>();
  private final ObjectProperty<Currency> selectedCurrency = new SimpleObjectProperty<>();
  private final ObjectProperty<Tax> tax = new SimpleObjectProperty<>();
  private final BooleanProperty locked = new SimpleBooleanProperty();

    /* State flag to handle recursion */

  private boolean isUpdating = false;

  @Override
  public void initializeData() {
    // The base initialisation runs first. The sync listeners are attached before the selection
    // listener, so loading an item's price already recomputes the gross value.
    super.initializeData();
    setupPriceSynchronization();
    selectedListItem.addListener((observable, old, newValue) -> {
      // A null selection, such as a cleared table, leaves the form values unchanged.
      if (newValue != null) {
        price.set(newValue.getPrice());
        discount.set(newValue.getDiscount());
        selectedCurrency.set(getCurrency(newValue.getCurrencyId()));
        priceMarkup.set(newValue.getPriceMarkup());
        locked.set(newValue.isLocked());
      }
    });
  }

  private void setupPriceSynchronization() {
        /* LISTENER 1: Net Price changed -> Update Gross Price */
    price.addListener((obs, old, newVal) -> update(() -> {
      if (newVal == null) priceWithTax.set(null);
      else {
        // Example: a net price of 100 with a 19 percent tax gives 100 × 1.1900 = 119.0000.
        priceWithTax.set(newVal.multiply(getTaxMultiplier()));
      }
    }));

    /* LISTENER 2: Gross Price changed -> Update Net Price */
    priceWithTax.addListener((obs, old, newVal) -> update(() -> {
      if (newVal == null) {
        price.set(null);
      } else {
        // The reverse conversion is rounded to two decimals: 119 / 1.1900 = 100.00, and 10 /
        // 1.1900 = 8.40 (8.4033… rounded half up).
        price.set(newVal.divide(getTaxMultiplier(), 2, RoundingMode.HALF_UP));
      }
    }));

    /* LISTENER 3: Tax Selection changed -> Update Gross Price */
        /* (Recalculates Gross based on existing Net when Tax changes) */
    tax.addListener((obs, old, newVal) -> update(() -> {
      // With no net price, the gross field keeps its current value when the tax changes.
      if (price.isNotNull().get()) {
        priceWithTax.set(price.get().multiply(getTaxMultiplier()));
      }
    }));
  }

  /**
   * Runs the task with the recursion guard set. The guard is cleared in finally, so an exception
   * inside a listener does not leave synchronisation switched off for good.
   */
  private void update(Runnable task) {
    if (isUpdating) return;
    isUpdating = true;
    try {
      task.run();
    } finally {
      isUpdating = false;
    }
  }

  private BigDecimal getTaxMultiplier() {
    // Without a tax the multiplier is 1, so gross equals net.
    if (tax.isNull().get()) return BigDecimal.ONE;
    BigDecimal rate = BigDecimal.valueOf(tax.get().getTax().doubleValue());
    // The percentage is scaled to four decimals before 1 is added. For example, 7.5 gives 0.0750
    // and a multiplier of 1.0750.
    return BigDecimal.ONE.add(rate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP));
  }

  @Override
  public DTOType getModelType() {
    return DTOType.PRICE;
  }

  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.ORG;
  }

  @Override
  public Price updateAndGetSelectedItem() {
    // Writes the form values into the selected DTO in place and returns it, or returns null when
    // nothing is selected. The currency id is overwritten only when a currency is chosen, and the
    // discount is left untouched if the price or discount is null.
    if (selectedListItem.isNotNull().get()) {
      selectedListItem.get().setPrice(price.get());
      setDiscount(selectedListItem.get(), price.get(), discount.get());
      selectedListItem.get().setPriceMarkup(priceMarkup.get());
      selectedListItem.get().setLocked(locked.get());
      if (selectedCurrency.isNotNull().get()) {
        selectedListItem.get().setCurrencyId(selectedCurrency.get().getId());
      }
    }
    return selectedListItem.get();
  }

  @Override
  public void create(Callback<Price> callback) {
    // Builds a new Price for the selected bundle from the form and hands it to the network layer
    // with the ORG tag. The form is cleared as soon as that call returns.
    Price type = new Price();
    type.setBundleId(selectedBundle.get().getId());
    type.setPrice(price.get());
    setDiscount(type, price.get(), discount.get());
    type.setCurrencyId(selectedCurrency.get().getId());
    type.setPriceMarkup(priceMarkup.get());
    type.setLocked(locked.get());
    network().create(type, getTag(), callback);
    clearFormData();
  }

  @Override
  public void clearFormData() {
    // Setting the price to zero also fires the net listener, so the gross field becomes zero too.
    // Currency and tax are left as they were for the next entry.
    price.set(BigDecimal.ZERO);
    discount.set(BigDecimal.ZERO);
    priceMarkup.set(null);
    locked.set(false);
  }

  private void setDiscount(Price dto, BigDecimal price, BigDecimal discount) {
    // Caps the stored discount at the price: price 50 with discount 70 stores 50, and discount 20
    // stores 20. If either value is null, the DTO's discount is not set.
    if (price == null || discount == null) return;
    if (discount.compareTo(price) > 0) dto.setDiscount(price);
    else dto.setDiscount(discount);
  }

  public ObjectProperty<BigDecimal> priceProperty() {
    return price;
  }

  public ObjectProperty<BigDecimal> priceWithTaxProperty() {
    return priceWithTax;
  }

  public ObjectProperty<BigDecimal> discountProperty() {
    return discount;
  }

  public ObjectProperty<Currency> selectedCurrencyProperty() {
    return selectedCurrency;
  }

  public ObjectProperty<Tax> taxProperty() {
    return tax;
  }

  public ObjectProperty<Short> priceMarkupProperty() {
    return priceMarkup;
  }

  public BooleanProperty lockedProperty() {
    return locked;
  }
}
