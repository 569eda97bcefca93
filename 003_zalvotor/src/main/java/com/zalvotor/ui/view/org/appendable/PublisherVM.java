/*
 * Holds the inventory choice used to create or update a bundle's publisher entry. Selecting a list
 * item looks up that item's inventory. create and updateAndGetSelectedItem copy the chosen
 * inventory's warehouse id and own id into the Publisher DTO.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.Publisher;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class PublisherVM extends AppendableVM<Publisher> implements ViewModel {

  private final ObjectProperty<Inventory> selectedInventory = new SimpleObjectProperty<>();

  @Override
  public void initializeData() {
    super.initializeData();
    selectedListItem.addListener((observable, old, newValue) -> {
      if (newValue != null) {
        // Resolves the stored inventory id to an Inventory object through the base class lookup.
        selectedInventory.set(getInventory(newValue.getInventoryId()));
      }
    });
  }

  @Override
  public DTOType getModelType() {
    return DTOType.PUBLISHER;
  }

  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.ORG;
  }

  @Override
  public Publisher updateAndGetSelectedItem() {
    // Nothing is written unless both an item and an inventory are selected. The item is returned
    // either way and is null when nothing is selected.
    if (selectedListItem.isNotNull().get() && selectedInventory.isNotNull().get()) {
      selectedListItem.get().setWhId(selectedInventory.get().getWarehouseId());
      selectedListItem.get().setInventoryId(selectedInventory.get().getId());
    }
    return selectedListItem.get();
  }

  @Override
  public void create(Callback<Publisher> callback) {
    Publisher type = new Publisher();
    type.setBundleId(selectedBundle.get().getId());
    type.setWhId(selectedInventory.get().getWarehouseId());
    type.setInventoryId(selectedInventory.get().getId());
    network().create(type, getTag(), callback);
    // clearFormData does nothing here, so the chosen inventory stays selected after creation.
    clearFormData();
  }

  @Override
  public void clearFormData() {
    // there isn't any data to be cleared in the view
  }

  public ObjectProperty<Inventory> selectedInventoryProperty() {
    return selectedInventory;
  }

}
