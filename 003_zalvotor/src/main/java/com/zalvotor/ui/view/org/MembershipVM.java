/*
 * Edits memberships by combining a role, a team and a member that the user picks elsewhere in the
 * view. The role and team choices arrive as tree items from the registries this class passes out,
 * and the member comes from a lookup by id. create builds a new Membership from the three choices
 * and sends it through network(), while updateAndGetSelectedItem writes them into the selected
 * membership. After a peer update or delete, the whole membership list is saved through the
 * storage DAO on the JavaFX thread.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.model.MembershipEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

/**
 * mvvm_fx view model class for the membership view.
 *
 * @see MembershipView
 */
public class MembershipVM implements ViewModel, DTOListVM<Membership> {
  /**
   * Holds the tree item, not the role itself; create and update read the role id through
   * getValue().
   */
  private final ObjectProperty<TreeItem<Role>> selectedRole = new SimpleObjectProperty<>();
  private final ObjectProperty<TreeItem<Team>> selectedTeam = new SimpleObjectProperty<>();
  private final ObjectProperty<Member> selectedMember = new SimpleObjectProperty<>();
  private final ObjectProperty<Membership> selectedListItem = new SimpleObjectProperty<>();

  public ObjectProperty<TreeItem<Team>> selectedTeamProperty() {
    return selectedTeam;
  }

  public ObjectProperty<Member> selectedMemberProperty() {
    return selectedMember;
  }

  public ObjectProperty<TreeItem<Role>> selectedRoleProperty() {
    return selectedRole;
  }

  public ObjectProperty<Membership> selectedListItemProperty() {
    return selectedListItem;
  }

  /**
   * No form listener is needed here, because the three selections are set directly by the view.
   */
  @Override
  public void initializeData() {}

  @Override
  public ObservableList<Membership> getDataList() {
    return org().getMembershipList();
  }

  @Override
  public DTOType getModelType() {
    return DTOType.MEMBERSHIP;
  }

  @Override
  public SignalingType.Tag getTag() {
    return SignalingType.Tag.ORG;
  }

  @Override
  public Membership getSelectedItem() {
    return selectedListItem.get();
  }

  /**
   * Requires role, team and member to be selected whenever a membership is selected, since each is
   * dereferenced without a null check.
   */
  @Override
  public Membership updateAndGetSelectedItem() {
    if (selectedListItem.isNotNull().get()) {
      selectedListItem.get().setRoleId(selectedRole.get().getValue().getId());
      selectedListItem.get().setTeamId(selectedTeam.get().getValue().getId());
      selectedListItem.get().setMemberId(selectedMember.get().getId());
    }
    return selectedListItem.get();
  }

  /**
   * Needs all three selections set; the form is not cleared afterwards, so the same choices stay
   * ready for another membership.
   */
  @Override
  public void create(Callback<Membership> callback) {
    Membership type = new Membership();
    type.setRoleId(selectedRole.get().getValue().getId());
    type.setTeamId(selectedTeam.get().getValue().getId());
    type.setMemberId(selectedMember.get().getId());
    network().create(type, getTag(), callback);
  }

  /**
   * Nothing is reset, so the role, team and member selections survive a form reset.
   */
  @Override
  public void clearFormData() {}

  /**
   * Saves the full current list rather than only the changed membership, matching the delete
   * handler.
   */
  @Override
  public void onItemUpdated(Membership dto, PeerMessage message) {
    Platform.runLater(() -> storage().getMembershipDAO()
        .saveAll(getDataList().stream().map(MembershipEntity::new).toList()));
  }

  @Override
  public void onItemDeleted(Membership dto, PeerMessage message) {
    Platform.runLater(() -> storage().getMembershipDAO()
        .saveAll(getDataList().stream().map(MembershipEntity::new).toList()));
  }

  /**
   * Roles come from the parameter module, while teams and members come from the organization
   * module.
   */
  public TreeItemRegistry<Role> getRoleRegistry() {
    return parameter().getRoleRegistry();
  }

  public TreeItemRegistry<Team> getTeamRegistry() {
    return org().getTeamRegistry();
  }

  /**
   * Looks the id up through org().getFilteredMember, the only member lookup this view model
   * offers.
   */
  public Member getMember(String id) {
    return org().getFilteredMember(id);
  }
}
