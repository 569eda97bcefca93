/*
 * Composes the address, contact and settings sub-forms in one row and binds each sub-form's value
 * two-way to this view model. The toolbar offers only update, which is enabled once an
 * organization is selected and the required fields are filled. Saving copies the sub-form values
 * into the view model and sends three requests, create or update for each. Every successful reply
 * stores the returned value, writes the detail back to the organization cache and clears the busy
 * indicator.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.view.AddressVM;
import com.zalvotor.ui.view.AddressView;
import com.zalvotor.ui.view.ContactVM;
import com.zalvotor.ui.view.ContactView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.setting.SettingsVM;
import com.zalvotor.ui.view.org.setting.SettingsView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

public class OrganizationDetailView extends ToolBarView implements FxmlView<OrganizationDetailVM> {
  @FXML private ToolBar toolBar;
  @FXML private HBox detailBox;
  @FXML private Label organizationName;

  private AddressView address;
  private ContactView contact;
  private SettingsView settings;

  @InjectViewModel private OrganizationDetailVM viewModel;

  @FXML
  public void initialize() {
    // The code-behind is kept so the sub-form's view model can be reached for the button binding
    // and for save.
    ViewTuple<AddressView, AddressVM> addressTuple =
        FluentViewLoader.fxmlView(AddressView.class).load();
    address = addressTuple.getCodeBehind();
    detailBox.getChildren().add(addressTuple.getView());
    // bindBidirectional first copies the sub-form's value into this view model's property, so the
    // organization data is loaded only afterwards, at the end of initialize.
    viewModel.addressProperty().bindBidirectional(addressTuple.getViewModel().addressProperty());

    ViewTuple<ContactView, ContactVM> contactTuple =
        FluentViewLoader.fxmlView(ContactView.class).load();
    contact = contactTuple.getCodeBehind();
    detailBox.getChildren().add(contactTuple.getView());
    viewModel.contactProperty().bindBidirectional(contactTuple.getViewModel().contactProperty());

    ViewTuple<SettingsView, SettingsVM> settingsTuple =
        FluentViewLoader.fxmlView(SettingsView.class).load();
    settings = settingsTuple.getCodeBehind();
    detailBox.getChildren().add(settingsTuple.getView());
    viewModel.settingsProperty().bindBidirectional(settingsTuple.getViewModel().settingsProperty());

    initToolBar(toolBar);
    // Example: a filled address with an empty street number, or no currency chosen in settings,
    // keeps update disabled.
    updateButton()
        .disableProperty()
        .bind(
            viewModel
                .selectedOrganization()
                .isNull()
                .or(address.getViewModel().streetProperty().isEmpty())
                .or(address.getViewModel().streetNumberProperty().isEmpty())
                .or(address.getViewModel().cityProperty().isEmpty())
                .or(address.getViewModel().selectedCountryProperty().isNull())
                .or(contact.getViewModel().phoneNumberProperty().isEmpty())
                .or(settings.getViewModel().selectedCurrencyProperty().isNull()));

    // Binding managed to visible lets each hidden button give up its layout space as well as
    // disappear.
    createButton().managedProperty().bind(createButton().visibleProperty());
    createButton().setVisible(false);
    deleteButton().managedProperty().bind(deleteButton().visibleProperty());
    deleteButton().setVisible(false);
    refreshButton().managedProperty().bind(refreshButton().visibleProperty());
    refreshButton().setVisible(false);
    resetButton().managedProperty().bind(resetButton().visibleProperty());
    resetButton().setVisible(false);
    organizationName.textProperty().bind(viewModel.organizationNameProperty());
    // Runs after the bindings so the loaded address, contact, settings and name reach the
    // sub-forms and the label.
    viewModel.initializeData();
  }

  public OrganizationDetailVM getViewModel() {
    return viewModel;
  }

  /**
   * Create, reset, refresh and delete do nothing here because their buttons are hidden in
   * initialize.
   */
  @Override
  protected void onActionCreate() {}

  @Override
  protected void onActionUpdate() {
    save();
  }

  @Override
  protected void onActionReset() {}

  @Override
  protected void onActionRefresh() {}

  @Override
  protected void onActionDelete() {}

  private void save() {
    // Turned on before all three requests go out; it is not turned off if validation fails without
    // a reply.
    uiModule().processingProperty().set(true);

    // Takes the values built by each sub-form's view model, which then flow back to the sub-forms
    // through the bidirectional bindings.
    viewModel.addressProperty().set(address.getViewModel().getAddress());
    viewModel.contactProperty().set(contact.getViewModel().getContact());
    viewModel.settingsProperty().set(settings.getViewModel().getSettings());

    Callback<Address> addressCallback =
        new Callback<Address>() {
          @Override
          public void onSuccess(PeerMessage message) {
            // The saved address is read from the payload under the signal's target type.
            Address value = (Address) message.dtoMap().get(message.signal().getTarget());

            Platform.runLater(
                () -> {
                  // Storing the returned address means one that comes back with an id is sent as
                  // an update, not a create, on the next save.
                  getViewModel().addressProperty().set(value);
                  getViewModel().updateOrganizationDetail();
                  // Each of the three success handlers clears the indicator, so the first reply to
                  // arrive ends the busy state.
                  uiModule().processingProperty().set(false);
                });
          }

          // A failed request shows an alert, which clears the busy indicator.
          @Override
          public void onError(String message) {
            Platform.runLater(
                () -> AlertUtil.alertErrorOnUpdateItem(message, OrganizationDetailView.this.getOwner()));
          }
        };

    Callback<Contact> contactCallback =
        new Callback<Contact>() {
          @Override
          public void onSuccess(PeerMessage message) {
            Contact value = (Contact) message.dtoMap().get(message.signal().getTarget());

            Platform.runLater(
                () -> {
                  getViewModel().contactProperty().set(value);
                  getViewModel().updateOrganizationDetail();
                  uiModule().processingProperty().set(false);
                });
          }

          @Override
          public void onError(String message) {
            Platform.runLater(
                () -> AlertUtil.alertErrorOnUpdateItem(message, OrganizationDetailView.this.getOwner()));
          }
        };

    Callback<Settings> settingsCallback =
        new Callback<Settings>() {
          @Override
          public void onSuccess(PeerMessage message) {
            Settings value = (Settings) message.dtoMap().get(message.signal().getTarget());

            Platform.runLater(
                () -> {
                  getViewModel().settingsProperty().set(value);
                  getViewModel().updateOrganizationDetail();
                  uiModule().processingProperty().set(false);
                });
          }

          @Override
          public void onError(String message) {
            Platform.runLater(
                () -> AlertUtil.alertErrorOnUpdateItem(message, OrganizationDetailView.this.getOwner()));
          }
        };

    // entries without an id are new and get created, the others updated
    if (viewModel.addressProperty().get().getId() == null) {
      viewModel.createAddress(addressCallback);
    } else {
      viewModel.updateAddress(addressCallback);
    }

    if (viewModel.contactProperty().get().getId() == null) {
      viewModel.createContact(contactCallback);
    } else {
      viewModel.updateContact(contactCallback);
    }

    if (viewModel.settingsProperty().get().getId() == null) {
      viewModel.createSettings(settingsCallback);
    } else {
      viewModel.updateSettings(settingsCallback);
    }
  }

  /**
   * The UI module comes from the view model's context, so the view shares the application's busy
   * indicator.
   */
  private UIModule uiModule() {
    return viewModel.context().getUiModule();
  }

  /**
   * Alerts are owned by the window of the view model's scene.
   */
  private Window getOwner() {
    return viewModel.context().getScene().getWindow();
  }
}
