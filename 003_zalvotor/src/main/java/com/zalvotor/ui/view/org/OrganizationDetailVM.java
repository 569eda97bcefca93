/*
 * Holds the editable address, contact and settings of the selected organization as JavaFX
 * properties. It reloads them from the organization module's detail map, keyed by organization id,
 * whenever the selection changes. Each create and update method refuses a missing value through
 * the callback, points the callback at the organization's host address and sends the value over
 * the network with the ORG tag. After a reply, updateOrganizationDetail writes the current
 * properties back into the cached detail and resyncs the base currency.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class OrganizationDetailVM implements ViewModel, ModuleApi {
  private final StringProperty organizationName = new SimpleStringProperty();
  private final ObjectProperty<Address> address = new SimpleObjectProperty<>();
  private final ObjectProperty<Contact> contact = new SimpleObjectProperty<>();
  private final ObjectProperty<Settings> settings = new SimpleObjectProperty<>();

  /**
   * Filled by initData; the selectedOrganization() accessor below returns the module's property,
   * not this field.
   */
  private final ObjectProperty<Organization> selectedOrganization = new SimpleObjectProperty<>();

  /**
   * Loads the current selection first and then follows changes; each further call adds another
   * listener.
   */
  public void initializeData() {
    initData(selectedOrganization().get());
    selectedOrganization().addListener((obs, old, newVal) -> initData(newVal));
  }

  /**
   * A null organization leaves the previous values in place, and an organization with no detail
   * entry changes the name and clears the address, contact and settings.
   */
  private void initData(Organization org) {
    if (org != null) {
      selectedOrganization.set(org);
      organizationName.set(org.getName());
      // A detail entry is looked up by the organization id, not by the organization object.
      OrganizationDetail detail = org().getOrganizationDetailMap().get(org.getOrganizationId());
      if(detail != null) {
        address.set(detail.getAddress());
        contact.set(detail.getContact());
        settings.set(detail.getSettings());
        if (detail.getSettings() != null) {
          // The base currency shown across the module is resolved from the settings' currency id
          // through the parameter module.
          org().baseCurrencyProperty().set(parameter().getCurrency(detail.getSettings().getBaseCurrencyId()));
        }
      } else {
        address.set(null);
        contact.set(null);
        settings.set(null);
      }
    }
  }

  /**
   * A missing address is reported through the callback's onError without any network call;
   * otherwise the field must already hold an organization, set by initData.
   */
  void createAddress(Callback<Address> callback) {
    if (address.isNull().get()) {
      callback.onError("Address can not be blank");
      return;
    }
    callback.setOrgService(selectedOrganization.get().getHostAddress());
    network()
      .create(
          address.get(),
          SignalingType.Tag.ORG,
          callback);
  }

  /**
   * Same guard and target as createAddress, but the address is sent as an update.
   */
  void updateAddress(Callback<Address> callback) {
    if (address.isNull().get()) {
      callback.onError("Address can not be blank");
      return;
    }
    callback.setOrgService(selectedOrganization.get().getHostAddress());
    network()
        .update(
            address.get(),
            SignalingType.Tag.ORG,
            callback);
  }

  /**
   * Mirrors createAddress for the contact.
   */
  void createContact(Callback<Contact> callback) {
    if (contact.isNull().get()) {
      callback.onError("Contact can not be blank");
      return;
    }
    callback.setOrgService(selectedOrganization.get().getHostAddress());
    network()
        .create(
            contact.get(),
            SignalingType.Tag.ORG,
            callback);
  }

  void updateContact(Callback<Contact> callback) {
    if (contact.isNull().get()) {
      callback.onError("Contact can not be blank");
      return;
    }
    callback.setOrgService(selectedOrganization.get().getHostAddress());
    network()
        .update(
            contact.get(),
            SignalingType.Tag.ORG,
            callback);
  }

  /**
   * Needs an organization loaded by initData; with no detail entry for its id, nothing is written.
   */
  void updateOrganizationDetail() {
    Organization org = selectedOrganization.get();
    OrganizationDetail detail = org().getOrganizationDetailMap().get(org.getOrganizationId());
    if (detail != null) {
      detail.setAddress(address.get());
      detail.setContact(contact.get());
      detail.setSettings(settings.get());
      if (detail.getSettings() != null) {
        org().baseCurrencyProperty().set(parameter().getCurrency(detail.getSettings().getBaseCurrencyId()));
        // Settings are also copied onto the organization object, so code reading them from the
        // organization sees the saved values.
        org.setSettings(detail.getSettings());
      }
    }
  }

  void createSettings(Callback<Settings> callback) {
    if (settings.isNull().get()) {
      callback.onError("Settings can not be blank");
      return;
    }
    callback.setOrgService(selectedOrganization.get().getHostAddress());
    network()
      .create(
          settings.get(),
          SignalingType.Tag.ORG,
          callback);
  }

  void updateSettings(Callback<Settings> callback) {
    if (settings.isNull().get()) {
      callback.onError("Settings can not be blank");
      return;
    }
    callback.setOrgService(selectedOrganization.get().getHostAddress());
    network()
      .update(
        settings.get(),
        SignalingType.Tag.ORG,
        callback);
  }

  public StringProperty organizationNameProperty() {
    return organizationName;
  }

  public ObjectProperty<Address> addressProperty() { return address; }

  public ObjectProperty<Contact> contactProperty() { return contact;  }

  public ObjectProperty<Settings> settingsProperty() { return settings;  }

  /**
   * Returns the organization module's shared property, so listeners and bindings here follow the
   * application-wide selection.
   */
  ObjectProperty<Organization> selectedOrganization() {
    return org().selectedOrganizationProperty();
  }
}
