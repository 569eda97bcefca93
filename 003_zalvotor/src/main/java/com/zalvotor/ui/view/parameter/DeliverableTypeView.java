/*
 * Lays out the editor for the deliverable type tree: a form whose fields are bound both ways to
 * the view model, and a tree-table whose selection is bound one way into it. Selecting a node
 * fills the form through the view model's listener, and the toolbar buttons are enabled from those
 * bindings. Toolbar actions pass on to the inherited create, update, refresh and delete handling.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.DeliverableType;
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

public class DeliverableTypeView extends ToolBarView implements FxmlView<DeliverableTypeVM>, DTOTreeView<DeliverableType> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField typeName;

    @FXML
    private TextField description;

    @FXML
    private TextField parentId;

    @FXML
    private TextField sortOrder;

    @FXML
    private CheckBox autoAdd;

    @FXML
    private TreeTableView<DeliverableType> treeTable;

    @InjectViewModel
    private DeliverableTypeVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        typeName.textProperty().bindBidirectional(viewModel.typeNameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());
        parentId.textProperty().bindBidirectional(viewModel.parentIdProperty());
        // Parent id is display-only. It is filled from the selected node, and create takes the
        // parent from the tree selection instead.
        parentId.setEditable(false);
        sortOrder.textProperty().bindBidirectional(viewModel.sortOrderProperty());
        autoAdd.selectedProperty().bindBidirectional(viewModel.autoAddProperty());

        viewModel.selectedTreeItemProperty().bind(treeTable.getSelectionModel().selectedItemProperty());

        // Create needs a name and a description but no selection. Without a selection the new type
        // has no parent.
        createButton().disableProperty().bind(viewModel.typeNameProperty().isEmpty().or(viewModel.descriptionProperty().isEmpty()));
        updateButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());

        // Adds the listener that fills the form from the tree selection. It is attached before
        // initTable gives the tree its root.
        viewModel.initializeData();

        initTable();
    }

    private void initTable() {

        TreeTableColumn<DeliverableType, String> nameCol = new TreeTableColumn<>("Type name");
        nameCol.setMinWidth(270);
        nameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        TreeTableColumn<DeliverableType, String> descCol = new TreeTableColumn<>("Description");
        descCol.setMinWidth(300);
        descCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        TreeTableColumn<DeliverableType, Long> parentIdCol = new TreeTableColumn<>("Parent ID");
        parentIdCol.setMinWidth(90);
        parentIdCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("parentId"));

        treeTable.getColumns().add(nameCol);
        treeTable.getColumns().add(descCol);
        treeTable.getColumns().add(parentIdCol);


        // Each node's children are looked up in the registry. Hiding the root shows its children
        // as top-level rows.
        TreeItem<DeliverableType> rootItem = new RecursiveTreeItem<>(viewModel.getDataRegistry().getRootItem(),
                param -> viewModel.getDataRegistry().getChildren(param));
        treeTable.setRoot(rootItem);
        treeTable.setShowRoot(false);

    }
    
    @Override
    public DTOTreeVM<DeliverableType> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection does not blank the fields, because the view model's listener
        // ignores a null selection, so clearFormData blanks them.
        treeTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        // No reset follows here. The view model's create clears the fields after sending and
        // leaves the tree selection in place.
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
