/*
 * View model behind the organization screen: it holds the form state (id, name, address, contact)
 * and the organization picked in the table, and turns that state into network requests. Once
 * initializeData has run, a selection listener copies the selected organization and its stored
 * detail into the form. create checks the name, builds the organization plus a member for the
 * logged-in user, and sends them with the address and contact. When the peer confirms a CREATE,
 * onItemCreated files each returned related object into the module lists and stores the
 * organization's detail.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.OrgIdentity;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class OrganizationVM implements ViewModel, DTOListVM<Organization> {

	/**
	 * Only the selection listener fills this, and clearFormData empties it; create never reads it.
	 */
	private final StringProperty organizationId = new SimpleStringProperty();
	private final StringProperty organizationName = new SimpleStringProperty();

	private final ObjectProperty<Address> address = new SimpleObjectProperty<>();
	private final ObjectProperty<Contact> contact = new SimpleObjectProperty<>();

	/**
	 * The view binds this to the table selection, so null means no row is selected and the form is
	 * in creation mode.
	 */
	private final ObjectProperty<Organization> selectedListItem = new SimpleObjectProperty<>();

	@Override
	public void initializeData() {
		// A null selection leaves the fields unchanged. Address and contact are only replaced when
		// a detail entry exists, so an organization without one keeps showing the previously shown
		// address and contact.
		selectedListItem.addListener((observable, old, newVal) -> {
			if (newVal != null) {
				organizationId.set(newVal.getOrganizationId().toString());
				organizationName.set(newVal.getName());
				// The detail map is keyed by organization id and is filled both by onItemCreated
				// and by the view's load callback.
				OrganizationDetail detail = org().getOrganizationDetailMap().get(newVal.getOrganizationId());
				if (detail != null) {
					address.set(detail.getAddress());
					contact.set(detail.getContact());
				}
			}
		});
	}

	@Override
	public ObservableList<Organization> getDataList() {
		return context().getOrgModule().getOrganizationList();
	}

	@Override
	public DTOType getModelType() {
		return DTOType.ORGANIZATION;
	}

	@Override
	public SignalingType.Tag getTag() {
		return SignalingType.Tag.ORG;
	}

	@Override
	public Organization getSelectedItem() {
		return selectedListItem.get();
	}

	@Override
	public Organization updateAndGetSelectedItem() {
		// Returns null when nothing is selected. A blank form name keeps the organization's
		// existing name.
		if (selectedListItem.isNotNull().get()) {
			if (!organizationName.get().isBlank()) {
				selectedListItem.get().setName(organizationName.get());
			}
		}
		return selectedListItem.get();
	}

	@Override
	public void create(Callback<Organization> callback) {
		// isBlank rejects both "" and whitespace such as "   ". The error goes to the callback and
		// nothing is sent.
		if (organizationName.get().isBlank()) {
			callback.onError("Org name can not be blank");
			return;
		}
		Organization type = new Organization();
		type.setName(organizationName.get());
		// The member describes the creating user, taken from the current auth data; the contact
		// info field is used as the email.
		AuthDataEntity authData = context().getAuthModule().authInfoProperty().get();
		Member member = new Member();
		member.setUserId(authData.getUserId());
		member.setFirstName(authData.getFirstName());
		member.setLastName(authData.getLastName());
		member.setWorkingHoursPerDay(8.);
		member.setEmail(authData.getContactInfo());
		// The address and contact are whatever the view copied into the properties just before
		// calling this.
		network().create(type, getTag(), callback, member, address.get(), contact.get());
	}

	@Override
	public void onItemCreated(Organization organization, PeerMessage message) {
		// Any event other than CREATE is ignored here.
		if (message.signal().getEvent() == SignalingType.Event.CREATE) {
			// Records which peer answered, so later requests for this organization can be routed
			// to that host.
			organization.setHostAddress(message.call().getPeer().getRemotePeersAddress().getHostString());
			// Each related object is optional in the reply, and absent ones are skipped.
			Member member = (Member) message.dtoMap().get(DTOType.MEMBER);
			if (member != null) {
				context().getOrgModule().getMemberList().add(member);
			}
			Membership membership = (Membership) message.dtoMap().get(DTOType.MEMBERSHIP);
			if (membership != null) {
				context().getOrgModule().getMembershipList().add(membership);
			}
			Team team = (Team) message.dtoMap().get(DTOType.TEAM);
			if (team != null) {
				context().getOrgModule().getTeamRegistry().add(team);
			}
			Role role = (Role) message.dtoMap().get(DTOType.ROLE);
			if (role != null) {
				context().getParameterModule().getRoleRegistry().add(role);
			}
			Address address = (Address) message.dtoMap().get(DTOType.ADDRESS);
			Contact contact = (Contact) message.dtoMap().get(DTOType.CONTACT);
			Settings settings = (Settings) message.dtoMap().get(DTOType.SETTINGS);
			// The detail is stored even when address, contact or settings are missing, in which
			// case it holds nulls.
			context().getOrgModule().getOrganizationDetailMap().put(organization.getOrganizationId(), new OrganizationDetail(address, contact, settings));
			organization.setSettings(settings);
		}
	}

	@Override
	public void onItemUpdated(Organization dto, PeerMessage message) {
		// On update only the responding peer's host is refreshed; the other fields are left as
		// they are.
		dto.setHostAddress(message.call().getPeer().getRemotePeersAddress().getHostString());
	}

	@Override
	public void clearFormData() {
		// Only id and name are cleared here; the view resets the nested address and contact forms
		// separately.
		organizationId.set("");
		organizationName.set("");
	}

	/**
	 * Uses the same blank-name rule, but sends an identity object under the IDM tag. The view
	 * calls this before create and creates the organization only when this succeeds.
	 */
	void createOrgIdentity(Callback<OrgIdentity> callback) {
		if (organizationName.get().isBlank()) {
			callback.onError("Org name can not be blank");
			return;
		}
		OrgIdentity type = new OrgIdentity();
		type.setName(organizationName.get());

		network().create(type, SignalingType.Tag.IDM, callback);
	}

	public StringProperty organizationIdProperty() {
		return organizationId;
	}

	public StringProperty organizationNameProperty() {
		return organizationName;
	}

	public ObjectProperty<Address> addressProperty() {
		return address;
	}

	public ObjectProperty<Contact> contactProperty() {
		return contact;
	}

	public ObjectProperty<Organization> selectedListItemProperty() {
		return selectedListItem;
	}
}
