/*
 * Lists an organization's memberships with member, team and role columns beside three pickers: a
 * flat member table and trees of roles and teams. The selections in all four tables are bound into
 * the view model, and those bindings drive which toolbar buttons are enabled. Refresh asks for
 * memberships changed after the newest one already loaded. It sends the request either to the
 * selected organization's host or to every known organization service. Replies are merged into the
 * data list on the FX thread by id. Container replies go to LostDataHandler with the current id
 * set and a re-request function aimed at the same service.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.LostDataHandler;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

/**
 * Each membership row resolves its member, team and role from ids through view-model lookups
 * whenever a cell is rendered.
 */
public class MembershipView extends ToolBarView
    implements FxmlView<MembershipVM>, DTOListView<Membership> {
  @FXML private ToolBar toolBar;
  @FXML private TreeTableView<Role> roleTable;
  @FXML private TreeTableView<Team> teamTable;
  @FXML private TableView<Member> memberTable;
  @FXML private TableView<Membership> itemTable;

  @InjectViewModel private MembershipVM viewModel;

  @FXML
  public void initialize() {
    initToolBar(toolBar);
    // One-way bindings make the view model's selection properties mirror the tables, so those
    // properties cannot be set directly while bound.
    viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());
    viewModel.selectedMemberProperty().bind(memberTable.getSelectionModel().selectedItemProperty());
    viewModel.selectedRoleProperty().bind(roleTable.getSelectionModel().selectedItemProperty());
    viewModel.selectedTeamProperty().bind(teamTable.getSelectionModel().selectedItemProperty());

    // Create needs no membership row selected, plus a member, a role and a team picked; selecting
    // any existing row disables it, even with all three pickers filled.
    createButton()
        .disableProperty()
        .bind(
            viewModel
                .selectedListItemProperty()
                .isNotNull()
                .or(viewModel.selectedMemberProperty().isNull())
                .or(viewModel.selectedRoleProperty().isNull())
                .or(viewModel.selectedTeamProperty().isNull()));
    // Update is the mirror case: an existing row must be selected together with all three pickers.
    updateButton()
        .disableProperty()
        .bind(
            viewModel
                .selectedListItemProperty()
                .isNull()
                .or(viewModel.selectedMemberProperty().isNull())
                .or(viewModel.selectedRoleProperty().isNull())
                .or(viewModel.selectedTeamProperty().isNull()));
    // Delete needs only a membership row, whatever the pickers show.
    deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

    // Selecting a membership highlights and scrolls to its member in the member table; the role
    // and team trees are not synced by this listener.
    viewModel
        .selectedListItemProperty()
        .addListener(
            (observable, oldValue, membership) -> {
              // The value is null when the selection is cleared, for example by resetForm.
              if (membership != null) {
                Member member = viewModel.getMember(membership.getMemberId());
                // If the lookup finds no member, the member table's current selection is left
                // unchanged.
                if (member != null) {
                  memberTable.getSelectionModel().select(member);
                  memberTable.scrollTo(member);
                }
              }
            });

    initTable();
    initMemberTable();
    initRoleTable();
    initTeamTable();
  }

  private void initTable() {
    TableColumn<Membership, String> col1 = new TableColumn<>("Member");
    col1.setMinWidth(270.0);
    // Returning null leaves the cell blank when the membership has no member id or the lookup
    // fails; the same pattern applies to team and role below.
    col1.setCellValueFactory(
        param -> {
          if (param.getValue() != null && param.getValue().getMemberId() != null) {
            Member member = viewModel.getMember(param.getValue().getMemberId());
            if (member != null) {
              return new ReadOnlyObjectWrapper<>(member.toString());
            }
          }
          return null;
        });

    TableColumn<Membership, String> col2 = new TableColumn<>("Team");
    col2.setMinWidth(180.0);
    col2.setCellValueFactory(
        param -> {
          if (param.getValue() != null && param.getValue().getTeamId() != null) {
            // Teams and roles come from their registries rather than from the member list, so a
            // membership whose team is missing from the registry shows an empty Team cell.
            Team team = viewModel.getTeamRegistry().get(param.getValue().getTeamId());
            if (team != null) {
              return new ReadOnlyObjectWrapper<>(team.getName());
            }
          }
          return null;
        });

    TableColumn<Membership, String> col3 = new TableColumn<>("Role");
    col3.setMinWidth(180.0);
    col3.setCellValueFactory(
        param -> {
          if (param.getValue() != null && param.getValue().getRoleId() != null) {
            Role role = viewModel.getRoleRegistry().get(param.getValue().getRoleId());
            if (role != null) {
              return new ReadOnlyObjectWrapper<>(role.getName());
            }
          }
          return null;
        });

    itemTable.getColumns().add(col1);
    itemTable.getColumns().add(col2);
    itemTable.getColumns().add(col3);
    itemTable.setItems(viewModel.org().getFilterableMembershipList());
  }

  private void initMemberTable() {
    TableColumn<Member, String> col1 = new TableColumn<>("First name");
    col1.setMinWidth(120.0);
    // PropertyValueFactory finds the value by reflection through a firstNameProperty() method or a
    // getFirstName() getter on Member.
    col1.setCellValueFactory(new PropertyValueFactory<>("firstName"));

    TableColumn<Member, String> col2 = new TableColumn<>("Last name");
    col2.setMinWidth(120.0);
    col2.setCellValueFactory(new PropertyValueFactory<>("lastName"));

    memberTable.getColumns().add(col1);
    memberTable.getColumns().add(col2);
    memberTable.setItems(viewModel.org().getFilterableMemberList());
  }

  private void initRoleTable() {
    TreeTableColumn<Role, String> roleNameCol = new TreeTableColumn<>("Role name");
    roleNameCol.setMinWidth(120.0);
    roleNameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

    TreeTableColumn<Role, String> descriptionCol = new TreeTableColumn<>("Description");
    descriptionCol.setMinWidth(120.0);
    descriptionCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

    roleTable.getColumns().add(roleNameCol);
    roleTable.getColumns().add(descriptionCol);
    // Children of each node are fetched through the registry's getChildren, and hiding the root
    // makes the top-level roles the first visible rows.
    TreeItem<Role> rootItem =
        new RecursiveTreeItem<>(viewModel.getRoleRegistry().getRootItem(), ((Role param) -> viewModel.getRoleRegistry().getChildren(param)));
    roleTable.setRoot(rootItem);
    roleTable.setShowRoot(false);
  }

  private void initTeamTable() {
    TreeTableColumn<Team, String> teamNameCol = new TreeTableColumn<>("Name");
    teamNameCol.setMinWidth(120.0);
    teamNameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

    TreeTableColumn<Team, String> descriptionCol = new TreeTableColumn<>("Description");
    descriptionCol.setMinWidth(120.0);
    descriptionCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

    teamTable.getColumns().add(teamNameCol);
    teamTable.getColumns().add(descriptionCol);
    TreeItem<Team> rootItem =
        new RecursiveTreeItem<>(viewModel.getTeamRegistry().getRootItem(), ((Team param) -> viewModel.getTeamRegistry().getChildren(param)));
    teamTable.setRoot(rootItem);
    teamTable.setShowRoot(false);
  }

  @Override
  public DTOListVM<Membership> getViewModel() {
    return viewModel;
  }

  @Override
  public void resetForm() {
    // Clearing the membership row goes through the binding to the view model, which disables
    // update and delete again.
    itemTable.getSelectionModel().clearSelection();
    memberTable.getSelectionModel().clearSelection();
    roleTable.getSelectionModel().clearSelection();
    teamTable.getSelectionModel().clearSelection();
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
    // only request entries newer than the most recently updated one already loaded
    Membership dto =
        getViewModel().getDataList().stream()
            .max(Comparator.comparingLong(DTOWithId::getUpdatedAt))
            .orElse(null);
    // With an empty list the timestamp is 0, so everything up to the query limit is requested;
    // with loaded entries updated at 100 and 250 the request starts at 250.
    long ts = dto != null ? dto.getUpdatedAt() : 0;
    // With no organization selected, each organization service gets its own request carrying the
    // same timestamp.
    if (viewModel.org().selectedOrganizationProperty().isNotNull().get()) {
      get(
          new GetRequest(
              ts,
              getQueryLimit(),
              null),
          viewModel.org().selectedOrganizationProperty().get().getHostAddress());
    } else {
      viewModel
        .parameter()
        .getOrgServiceMap()
        .values()
        .forEach(
            service ->
            get(
                new GetRequest(ts, getQueryLimit(), null),
                service));
    }
  }

  @Override
  public String id(Membership dtoWithId) {
    return dtoWithId.id();
  }

  /**
   * A null callback means its setup threw, and then no request is sent; storing the service on the
   * callback lets later re-requests reach the same host.
   */
  private void get(final GetRequest request, final String service) {
    Callback<Membership> callback = createCallbackGet();
    if (callback != null) {
      callback.setOrgService(service);
      viewModel.get(callback, request);
    }
  }

  /**
   * Supplied lazily to LostDataHandler, so it reads the list as it is when the handler runs.
   */
  private Set<String> getMembershipIdSet() {
    return getViewModel().getDataList().stream()
        .map(Membership::getId)
        .collect(Collectors.toSet());
  }

  /**
   * Turns the busy indicator on before any request is sent; it is turned off on a DONE message, on
   * end of stream, on a missing response info, or by the error alert.
   */
  private Callback<Membership> createCallbackGet() {
    try {
      uiModule().processingProperty().set(true);

      return new Callback<Membership>() {
        @Override
        public void onSuccess(PeerMessage message) {
          // A missing response info or an end-of-stream marker goes to the else branch, which only
          // clears the busy indicator.
          ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
          if (responseInfo != null
              && responseInfo.getMessage() != ResponseMessage.END_OF_STREAM.getId()) {
            // A container reply carries no membership, so it returns before the list is touched;
            // its re-request lambda reuses this callback's service.
            if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
              Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
              Platform.runLater(
                  () ->
                      LostDataHandler.handle(
                          getViewModel().org().selectedOrganizationProperty().get(),
                          container,
                          MembershipView.this::getMembershipIdSet,
                          (r) -> get(r, getOrgService()),
                          message));
              Log.d("MembershipView", String.format("Received RID size=%d, target=%s", container.getDtoSet().size(), message.signal().getTarget().name()));
              return;
            }
            // The payload is stored under the signal's target type, not under a fixed key.
            Membership value = (Membership) message.dtoMap().get(message.signal().getTarget());

            Platform.runLater(
                () -> {
                  // Removing any entry with the same id before adding makes a re-delivered or
                  // newer version replace the old one instead of duplicating it.
                  getViewModel()
                      .getDataList()
                      .removeIf(dtoWithId -> id(dtoWithId).equals(id(value)));
                  getViewModel().getDataList().add(value);

                  // Only the DONE message ends the busy state; earlier messages in the same stream
                  // leave the indicator on.
                  if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                    uiModule().processingProperty().set(false);
                  }
                });
          } else {
            Platform.runLater(() -> uiModule().processingProperty().set(false));
          }
        }

        @Override
        public void onError(String message) {
          // The alert has to be shown on the FX thread because onError may be called from a
          // network thread.
          Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
        }
      };
    } catch (Exception e) {
      // On failure the stack trace is printed and the method falls through to return null, which
      // get treats as no request.
      e.printStackTrace();
    }
    return null;
  }
}
