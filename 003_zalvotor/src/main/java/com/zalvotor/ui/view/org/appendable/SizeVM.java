/*
 * Holds the name and description fields for a bundle's size entries. Selecting a list item fills
 * both fields. updateAndGetSelectedItem and create copy the fields back into the Size DTO and
 * store the name in upper case.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Size;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.util.Locale;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SizeVM extends AppendableVM<Size> implements ViewModel {

  private final StringProperty name = new SimpleStringProperty();
  private final StringProperty description = new SimpleStringProperty();

  public StringProperty nameProperty() {
    return name;
  }

  public StringProperty descriptionProperty() {
    return description;
  }

  @Override
  public void initializeData() {
    super.initializeData();
    // A null selection keeps the fields as they are.
    selectedListItem.addListener((observable, oldValue, newValue) -> {
      if (newValue != null) {
        name.set(newValue.getName());
        description.set(newValue.getDescription());
      }
    });
  }

  @Override
  public DTOType getModelType() {
    return DTOType.SIZE;
  }

  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.ORG;
  }

  @Override
  public Size updateAndGetSelectedItem() {
    if (selectedListItem.isNotNull().get()) {
      // Locale.ROOT keeps the case conversion independent of the user's locale, so "xl" always
      // becomes "XL".
      selectedListItem.get().setName(name.get().toUpperCase(Locale.ROOT));
      selectedListItem.get().setDescription(description.get());
    }
    return selectedListItem.get();
  }

  @Override
  public void create(Callback<Size> callback) {
    Size type = new Size();
    type.setBundleId(selectedBundle.get().getId());
    // Creation stores the name upper-cased the same way as an update, so new and edited names
    // match.
    type.setName(name.get().toUpperCase(Locale.ROOT));
    type.setDescription(description.get());
    network().create(type, getTag(), callback);
    clearFormData();
  }

  @Override
  public void clearFormData() {
    // The fields are reset to empty strings rather than null.
    name.set("");
    description.set("");
  }
}
