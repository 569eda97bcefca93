/*
 * Builds the screen for mapping deliverable types to appendable types, made of a tree-table of
 * types to pick from, a combo box of appendable types and a table of existing mappings. All three
 * selections are bound one way into the view model, and a read-only field shows the name of the
 * picked type. After create or delete the form is reset, which clears both table selections and
 * the name.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.DeliverableTypeMapping;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

public class DeliverableTypeMappingView extends ToolBarView implements FxmlView<DeliverableTypeMappingVM>,
        DTOListView<DeliverableTypeMapping> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField deliverableType;

    @FXML
    private ComboBox<Appendable.Type> appendable;

    @FXML
    private TreeTableView<DeliverableType> deliverableTypeTable;

    @FXML
    private TableView<DeliverableTypeMapping> parameterTable;

    @InjectViewModel
    private DeliverableTypeMappingVM viewModel;


    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // The field is bound one way and is not editable, so its text changes only when the tree
        // selection changes, through the view model's listener.
        deliverableType.textProperty().bind(viewModel.typeNameProperty());
        deliverableType.setEditable(false);

        initDeliverableTypeTable();
        initTable();

        appendable.setItems(viewModel.getAppendableTypeList());

        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());
        // The view model's listener, added by initializeData below, turns this tree selection into
        // the displayed type name.
        viewModel.selectedDeliverableTypeItemProperty().bind(
                deliverableTypeTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedAppendableProperty().bind(appendable.getSelectionModel().selectedItemProperty());

        // Here the name stands in for the tree selection. With no type picked, the listener writes
        // an empty name, so create stays disabled. A picked type whose name is empty also disables
        // it.
        createButton().disableProperty()
                .bind(viewModel.typeNameProperty().isEmpty().or(appendable.getSelectionModel().selectedItemProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        viewModel.initializeData();
    }

    private void initDeliverableTypeTable() {
        TreeTableColumn<DeliverableType, String> nameCol = new TreeTableColumn<>("Type name");
        nameCol.setMinWidth(270);
        nameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        TreeTableColumn<DeliverableType, String> descCol = new TreeTableColumn<>("Description");
        descCol.setMinWidth(270);
        descCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        TreeTableColumn<DeliverableType, Long> parentIdCol = new TreeTableColumn<>("Parent ID");
        parentIdCol.setMinWidth(90);
        parentIdCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("parentId"));

        deliverableTypeTable.getColumns().add(nameCol);
        deliverableTypeTable.getColumns().add(descCol);
        deliverableTypeTable.getColumns().add(parentIdCol);

        // RecursiveTreeItem takes the registry's root and a function that looks up each node's
        // children in the registry. Hiding the root shows its children as top-level rows.
        TreeItem<DeliverableType> rootItem = new RecursiveTreeItem<>(viewModel.getDeliverableTypeRegistry().getRootItem(),
                param -> viewModel.getDeliverableTypeRegistry().getChildren(param));
        deliverableTypeTable.setRoot(rootItem);
        deliverableTypeTable.setShowRoot(false);
    }

    private void initTable() {
        TableColumn<DeliverableTypeMapping, String> nameCol = new TableColumn<>("Type name");
        nameCol.setMinWidth(270);
        // Shows the mapped type's name by looking up its id in the registry. A mapping without an
        // id, or one whose id (say 7) is not in the registry, gets null and an empty cell.
        nameCol.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getDeliverableTypeId() != null) {
                DeliverableType t = viewModel.getDeliverableTypeRegistry().get(param.getValue().getDeliverableTypeId());
                if (t != null)
                    return new ReadOnlyObjectWrapper<>(t.getName());
            }
            return null;
        });

        TableColumn<DeliverableTypeMapping, String> descCol = new TableColumn<>("Appendable Name");
        descCol.setMinWidth(270);
        descCol.setCellValueFactory(new PropertyValueFactory<>("appendableName"));

        parameterTable.getColumns().add(nameCol);
        parameterTable.getColumns().add(descCol);
        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<DeliverableTypeMapping> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the tree selection fires the listener, which empties the name. The combo box
        // selection is not cleared, so the chosen appendable stays.
        deliverableTypeTable.getSelectionModel().clearSelection();
        parameterTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        create();
        // resetForm runs as soon as create() returns. It clears the mapping and tree selections,
        // which empties the name and disables create until a type is picked again.
        resetForm();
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
        // As after create, the selections are cleared once delete() returns, which also disables
        // update and delete.
        resetForm();
    }
}
