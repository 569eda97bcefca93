/*
 * Tracks which warehouse is chosen for a new inventory, and mirrors the warehouse of the selected
 * inventory row into that same property. create sends an Inventory carrying only the selected
 * bundle's and warehouse's ids. updateAndGetSelectedItem returns the selected item as is, so edits
 * such as closing are made on that object directly.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class InventoryVM extends AppendableVM<Inventory>
												            implements ViewModel {
	private final ObjectProperty<Warehouse> selectedWarehouse = new SimpleObjectProperty<>();

	public ObjectProperty<Warehouse> selectedWarehouseProperty() {
		return selectedWarehouse;
	}

	@Override
	public void initializeData() {
		super.initializeData();

		// When the selection clears, the chosen warehouse keeps its last value.
		selectedListItem.addListener((observable, old, newValue) -> {
			if (newValue != null) {
				selectedWarehouse.set(org().getWarehouse(newValue.getWarehouseId()));
			}
		});
	}

	@Override
	public DTOType getModelType() {
		return DTOType.INVENTORY;
	}

	@Override
	public SignalingType.Tag getTag() {
		return SignalingType.Tag.ORG;
	}

	@Override
	public Inventory updateAndGetSelectedItem() {
		return selectedListItem.get();
	}

	@Override
	public void create(Callback<Inventory> callback) {
		var type = new Inventory();
		type.setBundleId(selectedBundle.get().getId());
		type.setWarehouseId(selectedWarehouse.get().getId());
		network().create(type, getTag(), callback);
	}

	@Override
	public void clearFormData() {

	}
}
