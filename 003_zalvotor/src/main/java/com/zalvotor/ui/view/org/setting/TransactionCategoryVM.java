/*
 * Holds the form state for a transaction category (a name, a description and two flags) plus the
 * row selected in the list. A listener that initializeData adds copies the selected row into the
 * fields. updateAndGetSelectedItem copies the fields back into that row object. create builds a
 * new category from the fields and passes it to network() with the ORG tag.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class TransactionCategoryVM implements ViewModel, DTOListVM<TransactionCategory> {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final BooleanProperty nonOperationalExpense = new SimpleBooleanProperty();
    private final BooleanProperty vatTransfer = new SimpleBooleanProperty();

    private final ObjectProperty<TransactionCategory> selectedListItem = new SimpleObjectProperty<>();

    @Override
    public void initializeData() {
        selectedListItem.addListener((observable, old, newVal) -> {
            // A null selection is ignored, so the fields keep the last row's values until
            // clearFormData runs.
            if (newVal != null) {
                name.set(newVal.getName());
                description.set(newVal.getDescription());
                nonOperationalExpense.set(newVal.isNonOperationalExpense());
                vatTransfer.set(newVal.isVatTransfer());
            }
        });
    }

    @Override
    public ObservableList<TransactionCategory> getDataList() {
        return org().getTransactionCategoryList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.TRANSACTION_CATEGORY;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public TransactionCategory getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public TransactionCategory updateAndGetSelectedItem() {
        // Changes the selected object in place, writing all four fields at once, and returns it.
        // With no selection nothing is written and null is returned.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setName(name.get());
            selectedListItem.get().setDescription(description.get());
            selectedListItem.get().setNonOperationalExpense(nonOperationalExpense.get());
            selectedListItem.get().setVatTransfer(vatTransfer.get());
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<TransactionCategory> callback) {
        TransactionCategory type = new TransactionCategory();
        type.setName(name.get());
        type.setDescription(description.get());
        type.setNonOperationalExpense(nonOperationalExpense.get());
        type.setVatTransfer(vatTransfer.get());
        // The form is cleared right after the record is handed off, without waiting for the
        // callback.
        network().create(type, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Empty strings make the view's isEmpty checks true, so create is disabled again after a
        // reset.
        name.set("");
        description.set("");
        nonOperationalExpense.set(false);
        vatTransfer.set(false);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public BooleanProperty nonOperationalExpenseProperty() {
        return nonOperationalExpense;
    }

    public BooleanProperty vatTransferProperty() {
        return vatTransfer;
    }

    public ObjectProperty<TransactionCategory> selectedListItemProperty() {
        return selectedListItem;
    }
}
