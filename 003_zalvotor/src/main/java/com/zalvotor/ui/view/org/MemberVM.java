/*
 * Keeps the member form's values as JavaFX properties, copies the chosen table member into them,
 * and builds Member objects from them for creating or for updating in place. The view binds the
 * text fields to these properties and binds selectedListItem to the table selection, then calls
 * initializeData to install the copy listener. create sends a new Member through network() and
 * empties the form. After a peer reports an update or delete, the whole member list is converted
 * to entities and saved through the storage DAO on the JavaFX thread.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.model.MemberEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * mvvm_fx view model class for the member view.
 *
 * @see MemberView
 */
public class MemberVM implements ViewModel, DTOListVM<Member> {
  private final StringProperty firstName = new SimpleStringProperty();
  private final StringProperty lastName = new SimpleStringProperty();
  private final StringProperty email = new SimpleStringProperty();
  private final StringProperty telNumber = new SimpleStringProperty();
  /**
   * Nullable so that an empty form can be told apart from a real id; the view's create button
   * stays disabled while this is null.
   */
  private final ObjectProperty<Long> userId = new SimpleObjectProperty<>();
  private final ObjectProperty<Double> workingHoursPerDay = new SimpleObjectProperty<>();
  private final BooleanProperty disabled = new SimpleBooleanProperty(false);
  /**
   * The view binds this to the table's selected item, so it follows the table selection and is
   * null when nothing is selected.
   */
  private final ObjectProperty<Member> selectedListItem = new SimpleObjectProperty<>();

  public StringProperty firstNameProperty() {
    return firstName;
  }

  public StringProperty lastNameProperty() {
    return lastName;
  }

  public StringProperty emailProperty() {
    return email;
  }

  public StringProperty telNumberProperty() {
    return telNumber;
  }

  public ObjectProperty<Long> userIdProperty() {
    return userId;
  }

  public ObjectProperty<Double> workingHoursPerDayProperty() {
    return workingHoursPerDay;
  }

  public BooleanProperty disabledProperty() {
    return disabled;
  }

  public ObjectProperty<Member> selectedListItemProperty() {
    return selectedListItem;
  }

  /* Copies the selected member into the form properties. */
  @Override
  public void initializeData() {
    // Each call adds a new listener; the form is filled only when the selection changes, not from
    // the current value at the time of the call.
    selectedListItem.addListener((observable, oldValue, newValue) -> {
      // A cleared selection leaves the fields as they were, which is why resetting needs a
      // separate clearFormData call.
      if (newValue != null) {
        firstName.set(newValue.getFirstName());
        lastName.set(newValue.getLastName());
        email.set(newValue.getEmail());
        telNumber.set(newValue.getTelNumber());
        userId.set(newValue.getUserId());
        workingHoursPerDay.set(newValue.getWorkingHoursPerDay());
        disabled.set(newValue.isDisabled());
      }
    });
  }

  @Override
  public ObservableList<Member> getDataList() {
    return org().getMemberList();
  }

  @Override
  public DTOType getModelType() {
    return DTOType.MEMBER;
  }

  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.ORG;
  }

  @Override
  public Member getSelectedItem() {
    return selectedListItem.get();
  }

  /**
   * Writes the form values into the selected Member object itself, so the list entry changes
   * before any network call; returns null when nothing is selected.
   */
  @Override
  public Member updateAndGetSelectedItem() {
    if (selectedListItem.isNotNull().get()) {
      selectedListItem.get().setFirstName(firstName.get());
      selectedListItem.get().setLastName(lastName.get());
      selectedListItem.get().setEmail(email.get());
      selectedListItem.get().setTelNumber(telNumber.get());
      // Unlike create, this copies a null working-hours value straight into the member.
      selectedListItem.get().setWorkingHoursPerDay(workingHoursPerDay.get());
      selectedListItem.get().setDisabled(disabled.get());
      // The user id is replaced only when the stored id is below 9999 and the form holds an id
      // above 9999: stored 42 with form 12345 is replaced, while stored 12345 or form 500 keeps
      // the stored id.
      if (selectedListItem.get().getUserId() < 9999 && userId.isNotNull().get()
          && userId.get() > 9999) {
        selectedListItem.get().setUserId(userId.get());
      }
    }
    return selectedListItem.get();
  }

  /**
   * Builds a fresh Member from the form; firstName, lastName and userId are guaranteed present
   * only by the view's create-button binding.
   */
  @Override
  public void create(Callback<Member> callback) {
    Member type = new Member();
    type.setFirstName(firstName.get());
    type.setLastName(lastName.get());
    type.setEmail(email.get());
    type.setTelNumber(telNumber.get());
    type.setUserId(userId.get());
    type.setDisabled(disabled.get());
    // Skipped when empty, so the Member keeps whatever working-hours value its constructor gives.
    if (workingHoursPerDay.isNotNull().get()) {
      type.setWorkingHoursPerDay(workingHoursPerDay.get());
    }

    network().create(type, getTag(), callback);
    // The form is emptied as soon as network().create returns, without waiting for the callback.
    clearFormData();
  }

  @Override
  public void clearFormData() {
    firstName.set(null);
    lastName.set(null);
    email.set(null);
    telNumber.set(null);
    workingHoursPerDay.set(null);
    userId.set(null);
    // Resets to false rather than null because the checkbox binding needs a boolean.
    disabled.set(false);
  }

  /**
   * Ignores the single dto and saves the full current list, so the stored copy mirrors the
   * observable list after the change.
   */
  @Override
  public void onItemUpdated(Member dto, PeerMessage message) {
    Platform.runLater(() -> storage().getMemberDAO()
        .saveAll(getDataList().stream().map(MemberEntity::new).toList()));
  }

  @Override
  public void onItemDeleted(Member dto, PeerMessage message) {
    Platform.runLater(() -> storage().getMemberDAO()
        .saveAll(getDataList().stream().map(MemberEntity::new).toList()));
  }
}
