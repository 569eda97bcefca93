/*
 * Holds the key and value form state for editing Property parameters in a list. A listener added
 * by initializeData copies each newly selected Property into the two fields.
 * updateAndGetSelectedItem writes the fields back into that same selected object. create builds a
 * new Property from the fields, sends it with the PARAMETER tag and empties the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Property;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class PropertyVM implements ViewModel, DTOListVM<Property> {

  private final StringProperty propertyKey = new SimpleStringProperty();
  private final StringProperty propertyValue = new SimpleStringProperty();
  private final ObjectProperty<Property> selectedListItem = new SimpleObjectProperty<>();

  public StringProperty propertyKeyProperty() {
    return propertyKey;
  }

  public StringProperty propertyValueProperty() {
    return propertyValue;
  }

  public ObjectProperty<Property> selectedListItemProperty() {
    return selectedListItem;
  }

  @Override
  public void initializeData() {
    // A null selection leaves the fields as they are, so clearing a selection does not blank the
    // form.
    selectedListItem.addListener((observable, oldValue, newValue) -> {
      if (null != newValue) {
        propertyKey.setValue(newValue.getKey());
        propertyValue.setValue(newValue.getValue());
      }
    });
  }

  @Override
  public ObservableList<Property> getDataList() {
    return parameter().getPropertyList();
  }

  @Override
  public DTOType getModelType() {
    return DTOType.PROPERTY;
  }

  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.PARAMETER;
  }

  @Override
  public Property getSelectedItem() {
    return selectedListItem.getValue();
  }

  @Override
  public Property updateAndGetSelectedItem() {
    // Edits the selected Property in place and returns it; with nothing selected, nothing changes
    // and null is returned.
    if (selectedListItem.isNotNull().get()) {
      selectedListItem.getValue().setKey(propertyKey.getValue());
      selectedListItem.getValue().setValue(propertyValue.getValue());
    }

    return selectedListItem.getValue();
  }

  @Override
  public void create(Callback<Property> callback) {
    Property type = new Property();
    type.setKey(propertyKey.getValue());
    type.setValue(propertyValue.getValue());
    network().create(type, getTag(), callback);
    // The form is cleared right after the create call, not from the callback.
    clearFormData();
  }

  @Override
  public void clearFormData() {
    propertyKey.setValue("");
    propertyValue.setValue("");
  }

}
