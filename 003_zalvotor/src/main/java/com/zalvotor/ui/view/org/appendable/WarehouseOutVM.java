/*
 * Holds the form state for one warehouse-out record and moves it between the form and the records.
 * A listener copies the selected record's price, measurement unit value, note, inventory and
 * reason into the form properties. updateAndGetSelectedItem writes the form back into that same
 * record. create builds a new record from the form and hands it to network().create under the ORG
 * tag. initializeData must run before selection changes can reach the form.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class WarehouseOutVM extends AppendableVM<WarehouseOut> implements ViewModel {

    private final ObjectProperty<BigDecimal> price = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> measurementUnitValue = new SimpleObjectProperty<>();
    private final StringProperty note = new SimpleStringProperty();
    /**
     * Holds a whole Inventory object rather than an id, because both the warehouse id and the
     * inventory id written to the record are taken from it.
     */
    private final ObjectProperty<Inventory> selectedInventory = new SimpleObjectProperty<>();
    private final ObjectProperty<WarehouseOut.Reason> selectedReason = new SimpleObjectProperty<>();

    public ObjectProperty<BigDecimal> priceProperty() {
        return price;
    }

    public ObjectProperty<Double> measurementUnitValueProperty() {
        return measurementUnitValue;
    }

    public StringProperty noteProperty() {
        return note;
    }

    public ObjectProperty<Inventory> selectedInventoryProperty() {
        return selectedInventory;
    }

    public ObjectProperty<WarehouseOut.Reason> selectedReasonProperty() {
        return selectedReason;
    }

    @Override
    public void initializeData() {
        super.initializeData();
        // Only a non-null selection is copied in, so clearing the selection leaves the last
        // record's values in the form.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                price.set(newValue.getPrice());
                measurementUnitValue.set(newValue.getMeasurementUnitValue());
                note.set(newValue.getNote());
                // The record keeps only an inventory id, so the matching Inventory object is
                // resolved through getInventory for the combo box.
                selectedInventory.set(getInventory(newValue.getInventoryId()));
                selectedReason.set(newValue.getReason());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WAREHOUSE_OUT;
    }


    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public WarehouseOut updateAndGetSelectedItem() {
        // Edits the selected record in place and returns it, or returns null when nothing is
        // selected. Inventory and reason are copied only when set, so an empty combo box leaves
        // the record's earlier values untouched. Price, measurement unit value and note are copied
        // even when they are null.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setPrice(price.get());
            selectedListItem.get().setMeasurementUnitValue(measurementUnitValue.get());
            selectedListItem.get().setNote(note.get());
            if (selectedInventory.isNotNull().get()) {
                // The warehouse id comes from the chosen inventory, so the record's two ids always
                // come from the same Inventory.
                selectedListItem.get().setWarehouseId(selectedInventory.get().getWarehouseId());
                selectedListItem.get().setInventoryId(selectedInventory.get().getId());
            }
            if (selectedReason.isNotNull().get()) {
                selectedListItem.get().setReason(selectedReason.get());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<WarehouseOut> callback) {
        // Reads selectedBundle and selectedInventory without checks, so both must be set. The view
        // keeps its create button disabled until they are, and also while the reason is SELLING.
        WarehouseOut type = new WarehouseOut();
        type.setBundleId(selectedBundle.get().getId());
        type.setPrice(price.get());
        type.setMeasurementUnitValue(measurementUnitValue.get());
        type.setNote(note.get());
        type.setWarehouseId(selectedInventory.get().getWarehouseId());
        type.setInventoryId(selectedInventory.get().getId());
        type.setReason(selectedReason.get());

        // The form is cleared right after the request is handed over, not inside the callback.
        network().create(type, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Only the measurement unit value and the note are reset, so price, inventory and reason
        // carry over to the next entry. Setting 0.0 rather than null keeps the value non-null, so
        // the view's create-button condition on it stays met.
        measurementUnitValue.set(0.0);
        note.set(null);
    }
}
