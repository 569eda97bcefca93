/*
 * Edits teams shown as a tree: the text fields and workspace combo box are bound to TeamVM
 * properties, and the tree table's selection feeds the view model's selected item. initialize
 * wires the toolbar, field bindings and button rules first, then builds the table, and only then
 * asks the view model to load data. Rows come from the view model's data registry through a
 * RecursiveTreeItem with a hidden root. Toolbar actions call the create, update, reset, refresh
 * and delete operations of the inherited types.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOTreeVM;
import com.zalvotor.ui.view.DTOTreeView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.util.StringConverter;

public class TeamView extends ToolBarView implements FxmlView<TeamVM>, DTOTreeView<Team> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField parentId;

    @FXML
    private TextField teamName;

    @FXML
    private TextField description;

    @FXML
    private ComboBox<Workspace> workspace;

    @FXML
    private TreeTableView<Team> treeTable;

    @InjectViewModel
    private TeamVM viewModel;

    public TeamView() {
    }

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Parent id is shown but made read-only below, so its text changes only through the view
        // model.
        TeamView.this.parentId.textProperty().bindBidirectional(viewModel.parentIdProperty());
        TeamView.this.parentId.setEditable(false);
        TeamView.this.teamName.textProperty().bindBidirectional(viewModel.teamNameProperty());
        TeamView.this.description.textProperty().bindBidirectional(viewModel.descriptionProperty());
        // Combo shows each workspace by name; typed text maps back to the first item whose name
        // equals the trimmed text, e.g. " Sales " picks "Sales", or null when no name matches.
        TeamView.this.workspace.setConverter(new StringConverter<>() {
            @Override
            public String toString(Workspace w) {
                return w != null ? w.getName() : null;
            }

            @Override
            public Workspace fromString(String s) {
                return TeamView.this.workspace.getItems().stream().filter(u -> u.getName().equals(s.trim())).findFirst().orElse(null);
            }
        });
        // Bidirectional, so a workspace the view model sets, such as when a team is selected, also
        // shows in the combo.
        viewModel.selectedWorkspaceProperty().bindBidirectional(TeamView.this.workspace.valueProperty());
        // One-way binding: the view model's selected item follows the tree selection and is null
        // when no row is selected.
        viewModel.selectedTreeItemProperty().bind(treeTable.getSelectionModel().selectedItemProperty());

        // Create needs a non-empty team name; update and delete need a selected row.
        createButton().disableProperty().bind(viewModel.teamNameProperty().isEmpty());
        updateButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());

        // The combo shares the view model's list, so workspaces loaded later appear without
        // rebinding.
        TeamView.this.workspace.setItems(viewModel.getWorkspaceList());
        initTable();
        // Runs after all bindings and the table root exist, so data the view model loads reaches
        // the bound controls.
        viewModel.initializeData();
    }

    private void initTable() {
        TreeTableColumn<Team, String> teamNameCol = new TreeTableColumn<>("Name");
        teamNameCol.setMinWidth(180);
        // The factory reads the Team's name property or getter by reflection.
        teamNameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        TreeTableColumn<Team, String> descriptionCol = new TreeTableColumn<>("Description");
        descriptionCol.setMinWidth(210);
        descriptionCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        TreeTableColumn<Team, String> col3 = new TreeTableColumn<>("Workspace");
        col3.setMinWidth(180);
        // Workspace column resolves the team's workspace id through the view model; the cell stays
        // blank when there is no id or no matching workspace.
        col3.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getValue().getWorkspaceId() != null) {
                Workspace ws = viewModel.getWorkspace(param.getValue().getValue().getWorkspaceId());
                if (ws != null)
                    return new ReadOnlyObjectWrapper<>(ws.getName());
            }
            return null;
        });

        treeTable.getColumns().add(teamNameCol);
        treeTable.getColumns().add(descriptionCol);
        treeTable.getColumns().add(col3);

        // Root is built from the registry's root item, with a function that asks the registry for
        // each item's children.
        TreeItem<Team> rootItem = new RecursiveTreeItem<>(viewModel.getDataRegistry().getRootItem(),
                (param) -> viewModel.getDataRegistry().getChildren(param));

        treeTable.setRoot(rootItem);
        // Hiding the root makes the top-level teams the first visible rows.
        treeTable.setShowRoot(false);
    }

    @Override
    public DTOTreeVM<Team> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection also nulls the bound selected item, which disables update and
        // delete.
        treeTable.getSelectionModel().clearSelection();
        workspace.getSelectionModel().clearSelection();

        viewModel.clearFormData();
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
}
