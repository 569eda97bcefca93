/*
 * View model for the team tree form, holding parent id, name, description, workspace and the
 * selected tree node. After initializeData, selecting a node copies its team into the fields and
 * resolves the workspace through the UI module. create sends a new team as a child of the selected
 * node, or at the top level when nothing is selected, and then clears the text fields.
 * updateAndGetSelectedItem writes the fields back into the selected team.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class TeamVM implements ViewModel, DTOTreeVM<Team> {

	/**
	 * Shows the selected team's parent, or "" for a top-level team.
	 */
	private final StringProperty parentId = new SimpleStringProperty();
	private final StringProperty teamName = new SimpleStringProperty();
	private final StringProperty description = new SimpleStringProperty();
	private final ObjectProperty<Workspace> selectedWorkspace = new SimpleObjectProperty<>();

	private final ObjectProperty<TreeItem<Team>> selectedTreeItem = new SimpleObjectProperty<>();

	public StringProperty parentIdProperty() {
		return parentId;
	}

	public StringProperty teamNameProperty() {
		return teamName;
	}

	public StringProperty descriptionProperty() {
		return description;
	}

	public ObjectProperty<Workspace> selectedWorkspaceProperty() {
		return selectedWorkspace;
	}

	public ObjectProperty<TreeItem<Team>> selectedTreeItemProperty() {
		return selectedTreeItem;
	}

	@Override
	public void initializeData() {
		// A null selection leaves the fields as they are.
		selectedTreeItem.addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				if (newValue.getValue().getParentId() != null) {
					parentId.set(newValue.getValue().getParentId());
				} else {
					parentId.set("");
				}
				teamName.set(newValue.getValue().getName());
				description.set(newValue.getValue().getDescription());
				selectedWorkspace.set(getWorkspace(newValue.getValue().getWorkspaceId()));
			}
		});
	}

	@Override
	public TreeItemRegistry<Team> getDataRegistry() {
		// Teams live in the org module's registry, which is the same registry that OrganizationVM
		// adds created teams to.
		return org().getTeamRegistry();
	}

	@Override
	public DTOType getModelType() {
		return DTOType.TEAM;
	}

	@Override
	public SignalingType.Tag getTag() {
		return SignalingType.Tag.ORG;
	}

	@Override
	public Team getSelectedItem() {
		return selectedTreeItem.get().getValue();
	}

	@Override
	public Team updateAndGetSelectedItem() {
		if (selectedTreeItem.isNotNull().get()) {
			// An empty parent field keeps the team's current parent.
			if (parentId.isNotEmpty().get()) {
				selectedTreeItem.get().getValue().setParentId(parentId.get());
			}
			// Name and description are copied even when they are empty.
			selectedTreeItem.get().getValue().setName(teamName.get());
			selectedTreeItem.get().getValue().setDescription(description.get());
		}
		// The workspace id is written only when a workspace is chosen.
		if (selectedWorkspace.isNotNull().get()) {
			selectedTreeItem.get().getValue().setWorkspaceId(selectedWorkspace.get().getId());
		}
		return selectedTreeItem.get().getValue();
	}

	@Override
	public void create(Callback<Team> callback) {
		Team type = new Team();
		if (selectedTreeItem.isNotNull().get()) {
			// The new team's parent is the selected team itself, not that team's parent. With team
			// A selected, the new team becomes a child of A.
			type.setParentId(selectedTreeItem.get().getValue().getId());
		}
		type.setName(teamName.get());
		type.setDescription(description.get());
		if (selectedWorkspace.isNotNull().get()) {
			type.setWorkspaceId(selectedWorkspace.get().getId());
		}
		network().create(type, getTag(), callback);
		// The form is cleared right after sending, before the callback reports a result; the
		// selected workspace is kept.
		clearFormData();
	}

	@Override
	public void clearFormData() {
		// Clears only the text fields; the workspace choice and the tree selection are kept.
		parentId.set("");
		teamName.set("");
		description.set("");
	}

	public Workspace getWorkspace(String id) {
		return context().getUiModule().getWorkspace(id);
	}

	public ObservableList<Workspace> getWorkspaceList() {
		return context().getUiModule().getWorkspaceList();
	}
}
