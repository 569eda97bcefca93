/*
 * Holds the form state for costs of the selected bundle; each cost has a type, amount, currency,
 * description and optionally a warehouse entry. Selecting a cost loads its amount, currency and
 * description into form properties, and create and update read them back. A filtered view over the
 * data list shows either the chosen warehouse entry's costs or the costs of the current type. The
 * cost type starts as FIXED and is not reset when the form is cleared.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Cost;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.transformation.FilteredList;

public class CostVM extends AppendableVM<Cost>
        implements ViewModel, ModuleApi {

    /**
     * Defaults to FIXED, so the filter and create have a type before the user picks one.
     */
    private final ObjectProperty<Cost.CostType> costType
            = new SimpleObjectProperty<>(Cost.CostType.FIXED);
    private final ObjectProperty<BigDecimal> cost
            = new SimpleObjectProperty<>();
    private final ObjectProperty<Currency> selectedCurrency
            = new SimpleObjectProperty<>();
    private final ObjectProperty<WarehouseIn> selectedWarehouseIn
            = new SimpleObjectProperty<>();
    private final StringProperty description = new SimpleStringProperty();

    private final FilteredList<Cost> filterableCostList
            = new FilteredList<>(getDataList());

    @Override
    public void initializeData() {
        super.initializeData();

        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                cost.set(newValue.getCost());
                // The currency is resolved by id through getCurrency. The selected item's cost
                // type and warehouse link are not loaded into the form.
                selectedCurrency.set(getCurrency(newValue.getCurrencyId()));
                description.set(newValue.getDescription());
            }
        });

        // With a warehouse entry chosen, only its costs show regardless of type; otherwise only
        // costs of the current type show. Changing the cost type refilters as well.
        ObjectProperty<Predicate<Cost>> filter = new SimpleObjectProperty<>();
        // For example, with no warehouse entry chosen and costType FIXED, only FIXED costs show.
        // Once an entry with id 7 is chosen, only costs whose whiId equals 7 show, of any type.
        // Nothing shows without a selected bundle.
        filter.bind(Bindings.createObjectBinding(
                () -> cost -> selectedBundle.isNotNull().get()
                        && ((selectedWarehouseIn.isNull().get()
                        && cost.getCostType() == costType.get())
                        || (selectedWarehouseIn.isNotNull().get()
                        && selectedWarehouseIn.get().getId()
                                .equals(cost.getWhiId()))),
                selectedBundle,
                selectedWarehouseIn,
                costType
        ));
        filterableCostList.predicateProperty().bind(filter);
    }

    @Override
    public DTOType getModelType() {
        return DTOType.COST;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Cost updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            // Amount and description are written back even when null or empty, and the currency
            // changes only when one is selected. The cost type and warehouse link are left
            // unchanged.
            selectedListItem.get().setCost(cost.get());
            if (selectedCurrency.isNotNull().get()) {
                selectedListItem.get().setCurrencyId(
                        selectedCurrency.get().getId()
                );
            }
            selectedListItem.get().setDescription(description.get());
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Cost> callback) {
        Cost equipment = new Cost();
        equipment.setBundleId(selectedBundle.get().getId());
        // The new cost takes the current cost type. It also takes the chosen warehouse entry's id
        // when one is selected; otherwise whiId stays unset.
        equipment.setCostType(costType.get());
        equipment.setCost(cost.get());
        equipment.setCurrencyId(selectedCurrency.get().getId());
        equipment.setDescription(description.get());

        if (selectedWarehouseIn.isNotNull().get()) {
            equipment.setWhiId(selectedWarehouseIn.get().getId());
        }

        network().create(equipment, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // The amount resets to zero rather than null. Currency, cost type and warehouse entry keep
        // their current values.
        cost.set(BigDecimal.ZERO);
        description.set("");
    }

    public ObjectProperty<Cost.CostType> costTypeProperty() {
        return costType;
    }

    public ObjectProperty<BigDecimal> costProperty() {
        return cost;
    }

    public ObjectProperty<Currency> selectedCurrencyProperty() {
        return selectedCurrency;
    }

    public ObjectProperty<WarehouseIn> selectedWarehouseInProperty() {
        return selectedWarehouseIn;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public FilteredList<Cost> getFilterableCostList() {
        return filterableCostList;
    }

}
