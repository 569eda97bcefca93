package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Gender;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * GenderVM : Gender ViewModel class.
 * <p>
 * This class represents view to design infos about a gender.
 * a gender code, a gender name.
 *
 */
public class GenderVM implements ViewModel, DTOListVM<Gender> {

  private final StringProperty genderCode = new SimpleStringProperty();
  private final StringProperty genderName = new SimpleStringProperty();
  private final ObjectProperty<Gender> selectedListItem = new SimpleObjectProperty<>();

  /**
   * Gets the Gender code property.
   *
   * @return Gender code property
   */
  public StringProperty genderCodeProperty() {
    return genderCode;
  }

  /**
   * Gets the Gender name property.
   *
   * @return Gender name property
   */
  public StringProperty genderNameProperty() {
    return genderName;
  }

  /**
   * Gets the gender list selected item property.
   *
   * @return gender list selected item property
   */
  public ObjectProperty<Gender> selectedListItemProperty() {
    return selectedListItem;
  }

  @Override
  public void initializeData() {
    // Runs once per view setup; calling it again adds a second listener. A null selection leaves
    // the fields as they were, so clearing the table selection does not empty the form.
    selectedListItem.addListener((observable, oldValue, newValue) -> {
      if (null != newValue) {
        // The code field maps to the gender name and the name field maps to its description.
        genderCode.setValue(newValue.getName());
        genderName.setValue(newValue.getDescription());
      }
    });
  }

  @Override
  public ObservableList<Gender> getDataList() {
    return parameter().getGenderList();
  }

  @Override
  public DTOType getModelType() {
    return DTOType.GENDER;
  }

  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.PARAMETER;
  }

  @Override
  public Gender getSelectedItem() {
    return selectedListItem.getValue();
  }

  @Override
  public Gender updateAndGetSelectedItem() {
    // With no selection nothing is written and null is returned.
    if (selectedListItem.isNotNull().get()) {
      // This edits the selected object in place, so the table row shows the new values before any
      // network reply.
      selectedListItem.getValue().setName(genderCode.getValue());
      selectedListItem.getValue().setDescription(genderName.getValue());
    }

    return selectedListItem.getValue();
  }

  @Override
  public void create(Callback<Gender> callback) {
    // A new object is built from the form fields, so create works whether or not a row is
    // selected.
    Gender type = new Gender();
    type.setName(genderCode.getValue());
    type.setDescription(genderName.getValue());
    network().create(type, getTag(), callback);
    // The form is cleared right after the request is sent, without waiting for the callback.
    clearFormData();
  }

  @Override
  public void clearFormData() {
    genderCode.setValue("");
    genderName.setValue("");
  }

}
