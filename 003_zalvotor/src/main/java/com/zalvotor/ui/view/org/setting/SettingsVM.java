/*
 * Holds the organisation settings form (a base currency, two byte values and three flags) together
 * with the Settings record they came from. Setting the settings property copies that record into
 * the fields through the listener that initializeData adds, and setting it to null clears them.
 * getSettings works the other way, writing the fields into that record or into a new one.
 * initializeData must run before a record is set, or the copy does not happen.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.model.dto.parameter.Currency;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class SettingsVM implements ViewModel, ModuleApi {

    private final ObjectProperty<Currency> selectedCurrency = new SimpleObjectProperty<>();
    private final ObjectProperty<Byte> defaultReservationDays = new SimpleObjectProperty<>();
    private final ObjectProperty<Byte> minPriceMarkup = new SimpleObjectProperty<>();
    private final BooleanProperty adjustPriceOnPOSAllowed = new SimpleBooleanProperty();
    private final BooleanProperty adjustPriceOnWHIEnabled = new SimpleBooleanProperty();
    private final BooleanProperty outOfStockAllowed = new SimpleBooleanProperty();

    private final ObjectProperty<Settings> settings = new SimpleObjectProperty<>();

    public void initializeData() {
        settings.addListener((observable, old, newVal) -> {
            if (newVal != null) {
                // The record holds only the base currency id; parameter() gives the matching
                // Currency for the combo box.
                selectedCurrency.set(parameter().getCurrency(newVal.getBaseCurrencyId()));
                defaultReservationDays.set(newVal.getDefaultReservationDays());
                minPriceMarkup.set(newVal.getMinPriceMarkup());
                adjustPriceOnPOSAllowed.set(newVal.isAdjustPriceOnPOSAllowed());
                adjustPriceOnWHIEnabled.set(newVal.isAdjustPriceOnWHIEnabled());
                outOfStockAllowed.set(newVal.isOutOfStockAllowed());
            } else {
                clearFormData();
            }
        });
    }

    public Settings getSettings() {
        // Reuses the loaded record and changes it in place; a new Settings is made only when none
        // is loaded.
        Settings setting = settings.get();
        if (setting == null) {
            setting = new Settings();
        }
        // Requires a selected base currency, because its id is read directly from it.
        setting.setBaseCurrencyId(selectedCurrency.get().getId());
        setting.setDefaultReservationDays(defaultReservationDays.get());
        setting.setMinPriceMarkup(minPriceMarkup.get());
        setting.setAdjustPriceOnPOSAllowed(adjustPriceOnPOSAllowed.get());
        setting.setAdjustPriceOnWHIEnabled(adjustPriceOnWHIEnabled.get());
        setting.setOutOfStockAllowed(outOfStockAllowed.get());
        return setting;
    }

    public ObjectProperty<Currency> selectedCurrencyProperty() {
        return selectedCurrency;
    }

    public ObjectProperty<Byte> defaultReservationDaysProperty() {
        return defaultReservationDays;
    }

    public ObjectProperty<Byte> minPriceMarkupProperty() {
        return minPriceMarkup;
    }

    public BooleanProperty adjustPriceOnPOSAllowedProperty() {
        return adjustPriceOnPOSAllowed;
    }

    public BooleanProperty adjustPriceOnWHIEnabledProperty() {
        return adjustPriceOnWHIEnabled;
    }

    public BooleanProperty outOfStockAllowedProperty() {
        return outOfStockAllowed;
    }

    public ObjectProperty<Settings> settingsProperty() {
        return settings;
    }

    /**
     * Drops the record and resets every form field to its empty value.
     */
    void clearFormData() {
        selectedCurrency.set(null);
        defaultReservationDays.set(null);
        minPriceMarkup.set(null);
        adjustPriceOnPOSAllowed.set(false);
        adjustPriceOnWHIEnabled.set(false);
        outOfStockAllowed.set(false);
        // When a record was loaded, setting null fires the listener, which calls this method once
        // more. That nested call ends, because setting null on a property that already holds null
        // fires no change.
        settings.set(null);
    }
}
