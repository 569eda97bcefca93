/*
 * JavaFX view for the organization list and form. initialize embeds the address and contact
 * sub-views, binds their data both ways to the view model, gates the toolbar buttons and links the
 * table selection to the view model. Creating is a two-step chain: an identity request first, then
 * the organization itself once that succeeds. refresh asks every configured organization service
 * for data, and each reply is handled by a callback from createCallbackGet. That callback ends a
 * stream, fetches ids reported as missing, or replaces the organization in the shared list, while
 * toggling the UI module's processing flag.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.OrgIdentity;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.setting.Permissions;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.view.AddressView;
import com.zalvotor.ui.view.ContactView;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

public class OrganizationView extends ToolBarView implements FxmlView<OrganizationVM>, DTOListView<Organization> {

	@FXML
	private ToolBar toolBar;
	@FXML
	private VBox detailBox;
	@FXML
	private TextField organizationName;
	@FXML
	private TableView<Organization> organizationTable;

	private AddressView address;
	private ContactView contact;

	@InjectViewModel
	private OrganizationVM viewModel;

	@FXML
	public void initialize() {
		// The code-behind is kept so that resetForm and the button binding can reach the
		// sub-view's model.
		var addressTuple = FluentViewLoader.fxmlView(AddressView.class).load();
		address = addressTuple.getCodeBehind();
		detailBox.getChildren().add(addressTuple.getView());
		// A two-way binding lets edits in the sub-view reach the view model, and lets values set
		// on the view model show in the sub-view.
		viewModel.addressProperty().bindBidirectional(addressTuple.getViewModel().addressProperty());

		var contactTuple = FluentViewLoader.fxmlView(ContactView.class).load();
		contact = contactTuple.getCodeBehind();
		// The contact sub-view's additional-info part is hidden on this screen.
		contact.getAdditionalInfo().setVisible(false);
		detailBox.getChildren().add(contactTuple.getView());
		viewModel.contactProperty().bindBidirectional(contactTuple.getViewModel().contactProperty());

		initToolBar(toolBar);
		// Create is enabled only when no row is selected and name, street, number, city, country
		// and phone are all filled. For example, selecting any row disables it.
		createButton().disableProperty().bind(
				viewModel.selectedListItemProperty().isNotNull()
						.or(address.getViewModel().streetProperty().isEmpty())
						.or(address.getViewModel().streetNumberProperty().isEmpty())
						.or(address.getViewModel().cityProperty().isEmpty())
						.or(address.getViewModel().selectedCountryProperty().isNull())
						.or(contact.getViewModel().phoneNumberProperty().isEmpty())
						.or(viewModel.organizationNameProperty().isEmpty())
		);
		// Binding managed to visible makes the hidden update and delete buttons take no layout
		// space.
		updateButton().managedProperty().bind(updateButton().visibleProperty());
		updateButton().setVisible(false);
		deleteButton().managedProperty().bind(deleteButton().visibleProperty());
		deleteButton().setVisible(false);

		organizationName.textProperty().bindBidirectional(viewModel.organizationNameProperty());
		// This is a one-way binding, so the table selection is the only source of the view model's
		// selection; setting a bound property directly throws.
		viewModel.selectedListItemProperty().bind(organizationTable.getSelectionModel().selectedItemProperty());

		initTable();
		// Registers the selection listener that fills the form fields.
		viewModel.initializeData();
	}

	private void initTable() {
		TableColumn<Organization, Long> col1 = new TableColumn<>("ID");
		col1.setMinWidth(120);
		// PropertyValueFactory finds the getter by name through reflection, so "organizationId"
		// reads getOrganizationId.
		col1.setCellValueFactory(new PropertyValueFactory<>("organizationId"));

		String name = MvvmFX.i18n("OrganizationView.organizationName");
		TableColumn<Organization, String> col2 = new TableColumn<>(name);
		col2.setMinWidth(180);
		col2.setCellValueFactory(new PropertyValueFactory<>("name"));

		organizationTable.getColumns().add(col1);
		organizationTable.getColumns().add(col2);
		// The table shows the org module's own list, so additions made in callbacks appear without
		// copying.
		organizationTable.setItems(viewModel.getDataList());
	}

	@Override
	public OrganizationVM getViewModel() {
		return viewModel;
	}

	@Override
	public void resetForm() {
		// Clearing the selection sets the view model's selection to null through the binding,
		// which enables create again.
		organizationTable.getSelectionModel().clearSelection();
		viewModel.clearFormData();
		address.resetForm();
		contact.resetForm();
	}

	@Override
	public void onActionCreate() {
		create();
	}

	@Override
	public void onActionUpdate() {
		update();
	}

	@Override
	public void onActionReset() {
		resetForm();
	}

	@Override
	public void onActionRefresh() {
		refresh();
	}

	@Override
	public void onActionDelete() {
		delete();
	}

	@Override
	public void refresh() {
		// ts is the newest updatedAt among the loaded organizations, or 0 when the list is empty.
		// For example, entries with updatedAt 100 and 250 give ts 250.
		Organization dto = getViewModel().getDataList().stream().max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
		long ts = dto != null ? dto.getUpdatedAt() : 0;
		// Sends one request per configured service, each with its own callback, and each callback
		// sets the processing flag.
		viewModel.context().getParameterModule().getOrgServiceMap().values().forEach(service -> {
			Callback<Organization> callback = createCallbackGet();
			if (callback != null) {
				callback.setOrgService(service);
				// A null callback means its setup failed, and that service is skipped.
				viewModel.get(callback, new GetRequest(ts, getQueryLimit(), null));
			}

		});
	}

	@Override
	public void create(Callback<Organization> callback) {
		// The new organization goes to the service registered under "org.service.current".
		callback.setOrgService(viewModel.context().getParameterModule().getOrgServiceMap().get("org.service.current"));
		// The view model's create reads these properties, so the current sub-view values are
		// copied in before the chain starts.
		viewModel.addressProperty().set(address.getViewModel().getAddress());
		viewModel.contactProperty().set(contact.getViewModel().getContact());
		Callback<OrgIdentity> cb = new Callback<>() {
			@Override
			public void onSuccess(PeerMessage message) {
				// Runs on the JavaFX thread because viewModel.create reads JavaFX properties.
				javafx.application.Platform.runLater(() -> viewModel.create(callback));
			}

			@Override
			public void onError(String message) {
				// When the identity step fails, no organization is created and an alert is shown.
				Platform.runLater(() -> AlertUtil.alertErrorOnCreateItem(message, OrganizationView.this.getOwner()));
			}
		};
		viewModel.createOrgIdentity(cb);
	}

	@Override
	public void setOrgService(Callback<?> callback) {
		// Routes the request to the host that served the selected organization; with no selection
		// the callback is left untouched.
		if (viewModel.selectedListItemProperty().isNotNull().get()) {
			callback.setOrgService(viewModel.selectedListItemProperty().get().getHostAddress());
		}
	}

	@Override
	public String id(Organization o) {
		return o.id();
	}

	// Requests every RID of the container that is not yet in the local list.
	private void handleLostData(Container container, String service) {
		// Holds the ids of the loaded organizations. RIDs are matched against them by toString.
		Set<String> idSet = getViewModel().getDataList().stream().map(DTOWithId::getId).collect(Collectors.toSet());
		container.getDtoSet().stream().filter(dto -> dto instanceof RID rid && !idSet.contains(rid.toString()))
				.forEach(rid -> {
					// Sends one request per missing RID, to the service that sent the container.
					GetRequest request = new GetRequest(0L, 3, rid.toString(), getViewModel().getModelType());
					Callback<Organization> callback = createCallbackGet();
					if (callback != null) {
						callback.setOrgService(service);
						viewModel.get(callback, request);
					}
					Log.d("OrganizationView", String.format("Get lost data: rid = %s, type = %s", request.getRid(),
							request.getRidType()));
				});
	}

	/**
	 * Each request turns on the shared processing flag. It is turned off on end-of-stream, a null
	 * response info, or DONE, and by the error alert in onError.
	 */
	private Callback<Organization> createCallbackGet() {
		try {
			uiModule().processingProperty().set(true);
			return new Callback<Organization>() {
				@Override
				public void onSuccess(PeerMessage message) {
					ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
					// A missing response info is handled like end-of-stream: the processing flag
					// is cleared and nothing is added.
					if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
						Platform.runLater(() -> uiModule().processingProperty().set(false));
						return;
					}
					// A RID container lists ids rather than data; the missing ones are fetched on
					// the JavaFX thread by handleLostData.
					if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
						Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
						Platform.runLater(() -> {
							handleLostData(container, getOrgService());
						});
						Log.d("OrganizationView", String.format("Received RID size=%d, target=%s", container.getDtoSet().size(),
								message.signal().getTarget().name()));
						return;
					}
					// The organization is stored under the DTO type named by the signal's target.
					Organization value = (Organization) message.dtoMap().get(message.signal().getTarget());
					Address address = (Address) message.dtoMap().get(DTOType.ADDRESS);
					Contact contact = (Contact) message.dtoMap().get(DTOType.CONTACT);
					Permissions permissions = (Permissions) message.dtoMap().get(DTOType.PERMISSIONS);
					Settings settings = (Settings) message.dtoMap().get(DTOType.SETTINGS);
					Platform.runLater(() -> {
						// Removing by id before adding replaces an existing entry instead of
						// duplicating it, so a reloaded organization takes its old entry's place.
						getViewModel().getDataList().removeIf(dtoWithId -> id(dtoWithId).equals(id(value)));
						getViewModel().getDataList().add(value);
						// The serving peer's host is stored so later updates and deletes for this
						// organization go back to it.
						value.setHostAddress(message.call().getPeer().getRemotePeersAddress().getHostString());
						getViewModel().context().getOrgModule().getOrganizationDetailMap()
								.put(value.getOrganizationId(), new OrganizationDetail(address, contact, settings));
						value.setPermissions(permissions);
						value.setSettings(settings);
						// Only DONE clears the flag; any other message leaves processing on,
						// waiting for more replies.
						if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
							uiModule().processingProperty().set(false);
						}
					});
				}

				@Override
				public void onError(String message) {
					Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, OrganizationView.this.getOwner()));
				}
			};
		} catch (Exception e) {
			// On a setup failure the stack trace is printed and null is returned, and callers skip
			// their request.
			e.printStackTrace();
		}
		return null;
	}
}
