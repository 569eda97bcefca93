/*
 * Wires the status type form and tree table to StatusTypeVM. initialize binds each field to its
 * view model property and feeds the tree selection into the view model. It then ties the toolbar
 * buttons' enabled state to that form and selection state, builds the tree from the parameter
 * registry, and finally lets the view model install its selection listener. Toolbar actions
 * forward to inherited create, update, refresh and delete operations, and reset clears both
 * selection and form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOTreeVM;
import com.zalvotor.ui.view.DTOTreeView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

public class StatusTypeView extends ToolBarView implements FxmlView<StatusTypeVM>, DTOTreeView<StatusType>{

    @FXML private ToolBar toolBar;

    @FXML private TextField typeName;
    @FXML private TextField description;
    @FXML private TextField parentId;
    @FXML private TextField points;
    @FXML private CheckBox skipCalc;

    @FXML private TreeTableView<StatusType> treeTable;

    @InjectViewModel
    private StatusTypeVM viewModel;

    @FXML
    public void initialize(){
        initToolBar(toolBar);
        // A bidirectional bind starts the field with the view model's value, then keeps both in
        // step as either one changes.
        this.typeName.textProperty().bindBidirectional(viewModel.typeNameProperty());
        this.description.textProperty().bindBidirectional(viewModel.descriptionProperty());
        this.parentId.textProperty().bindBidirectional(viewModel.parentIdProperty());
        // Parent id is display-only: create takes the parent from the selected tree item, and this
        // field only shows the selected item's own parent.
        this.parentId.setEditable(false);
        this.points.textProperty().bindBidirectional(viewModel.pointsProperty());
        this.skipCalc.selectedProperty().bindBidirectional(viewModel.skipCalcProperty());

        // One-way bind: only the table drives the view model's selection, and setting that
        // property directly would throw while it is bound.
        viewModel.selectedTreeItemProperty().bind(treeTable.getSelectionModel().selectedItemProperty());

        // Create needs both a name and a description; points and parent are optional.
        createButton().disableProperty().bind(viewModel.typeNameProperty().isEmpty().or(viewModel.descriptionProperty().isEmpty()));
        // Update and delete act on the selected item, so both stay disabled until a row is
        // selected.
        updateButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());

        initTable();

        // Installs the view model's selection listener; it reacts only to changes, so it fills the
        // form from the first selection the user makes.
        viewModel.initializeData();
    }


    private void initTable(){
        final TreeTableColumn<StatusType, String> nameCol = new TreeTableColumn<>("Type name");
        nameCol.setMinWidth(270);
        // These names are looked up by reflection as getters of StatusType (getName,
        // getDescription, getParentId).
        nameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        final TreeTableColumn<StatusType, String> descCol = new TreeTableColumn<>("Description");
        descCol.setMinWidth(300);
        descCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        final TreeTableColumn<StatusType, Long> parentIdCol = new TreeTableColumn<>("Parent ID");
        parentIdCol.setMinWidth(90);
        parentIdCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("parentId"));

        treeTable.getColumns().add(nameCol);
        treeTable.getColumns().add(descCol);
        treeTable.getColumns().add(parentIdCol);

        // Each StatusType's child rows come from the registry's getChildren for that item,
        // starting from the registry's root.
        final TreeItem<StatusType> rootItem = new RecursiveTreeItem<>(viewModel.getDataRegistry().getRootItem(), (StatusType param) -> {
            return viewModel.getDataRegistry().getChildren(param);
        });

        this.treeTable.setRoot(rootItem);
        // The registry root is hidden, so its children appear as the top-level rows.
        this.treeTable.setShowRoot(false);
    }

    @Override
    public DTOTreeVM<StatusType> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection makes the view model's selection null, which its listener
        // ignores, so clearFormData is still needed to blank the fields.
        treeTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        // Each toolbar handler forwards to the matching inherited operation or to resetForm.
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
