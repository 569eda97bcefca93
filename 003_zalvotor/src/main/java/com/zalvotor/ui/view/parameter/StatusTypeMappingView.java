/*
 * Edits mappings between status types. The status-type tree acts as a picker whose first two
 * selected rows become the from and to types, and the mapping table lists existing mappings by
 * resolving their ids to names. The from and to fields only display names derived in
 * StatusTypeMappingVM; create needs both names, while update and delete need a selected mapping.
 * swapSelection exchanges the chosen pair, and reset clears both tables and the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.parameter.StatusTypeMapping;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

/**
 * Status TypeMapping detail view
 */
public class StatusTypeMappingView extends ToolBarView implements FxmlView<StatusTypeMappingVM>, DTOListView<StatusTypeMapping> {

	@FXML
	private ToolBar toolBar;
	@FXML
	private TextField fromStatus;
	@FXML
	private TextField toStatus;

	@FXML
	private TreeTableView<StatusType> statusTypeTable;
	@FXML
	private TableView<StatusTypeMapping> parameterTable;

	@InjectViewModel
	private StatusTypeMappingVM viewModel;

	@FXML
	public void initialize() {

		initToolBar(toolBar);

		// One-way binding: the fields display the view model's names and never write back, since
		// the only input is the tree selection.
		fromStatus.textProperty().bind(viewModel.fromStatusNameProperty());
		fromStatus.setEditable(false);
		toStatus.textProperty().bind(viewModel.toStatusNameProperty());
		toStatus.setEditable(false);

		initStatusTable();

		viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

		createButton().disableProperty().bind(viewModel.fromStatusNameProperty().isEmpty().or(viewModel.toStatusNameProperty().isEmpty()));
		updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
		deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

		initTable();

		viewModel.initializeData();
	}

	private void initStatusTable() {

		TreeTableColumn<StatusType, String> nameCol = new TreeTableColumn<>("Type name");
		nameCol.setMinWidth(270);
		nameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

		TreeTableColumn<StatusType, String> descCol = new TreeTableColumn<>("Description");
		descCol.setMinWidth(270);
		descCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

		TreeTableColumn<StatusType, Long> parentIdCol = new TreeTableColumn<>("Parent ID");
		parentIdCol.setMinWidth(90);
		parentIdCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("parentId"));

		statusTypeTable.getColumns().add(nameCol);
		statusTypeTable.getColumns().add(descCol);
		statusTypeTable.getColumns().add(parentIdCol);

		// Built like the rating tree, from the status-type registry's root and getChildren, with
		// the root row hidden.
		TreeItem<StatusType> rootItem = new RecursiveTreeItem<>(viewModel.getStatusTypeRegistry().getRootItem(), param -> viewModel.getStatusTypeRegistry().getChildren(param));
		statusTypeTable.setRoot(rootItem);
		statusTypeTable.setShowRoot(false);

		// Multiple selection lets two rows be picked at once, one for each side of the mapping.
		statusTypeTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		statusTypeTable.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<TreeItem<StatusType>>() {
			@Override
			public void onChanged(Change<? extends TreeItem<StatusType>> c) {
				// Branches on the selected count: 0 clears both types, 1 sets only from and clears
				// to, and 2 or more take entries 0 and 1 of the selected list as from and to. With
				// three rows selected, the third has no effect.
				if (statusTypeTable.getSelectionModel().getSelectedItems().size() > 0) {
					if (statusTypeTable.getSelectionModel().getSelectedItems().size() == 1) {
						viewModel.fromStatusObjectProperty().setValue(statusTypeTable.getSelectionModel().getSelectedItems().get(0).getValue());
						viewModel.toStatusObjectProperty().setValue(null);
					} else {
						viewModel.fromStatusObjectProperty().setValue(statusTypeTable.getSelectionModel().getSelectedItems().get(0).getValue());
						viewModel.toStatusObjectProperty().setValue(statusTypeTable.getSelectionModel().getSelectedItems().get(1).getValue());
					}
				} else {
					viewModel.fromStatusObjectProperty().setValue(null);
					viewModel.toStatusObjectProperty().setValue(null);
				}
			}
		});
	}

	private void initTable() {
		TableColumn<StatusTypeMapping, String> col1 = new TableColumn<>("From status");
		col1.setMinWidth(270);
		// Mappings store only status ids, so each cell looks up the name in the status-type
		// registry. Returning null leaves the cell blank when the id is missing or the registry
		// holds no such type, for example a fromStatusId of 7 with no type 7 loaded.
		col1.setCellValueFactory(param -> {
			if (param.getValue() != null && param.getValue().getFromStatusId() != null) {
				StatusType t = viewModel.getStatusTypeRegistry().get(param.getValue().getFromStatusId());
				if (t != null) {
					return new ReadOnlyObjectWrapper<>(t.getName());
				}
			}
			return null;
		});

		TableColumn<StatusTypeMapping, String> col2 = new TableColumn<>("To status");
		col2.setMinWidth(270);
		col2.setCellValueFactory(param -> {
			if (param.getValue() != null && param.getValue().getToStatusId() != null) {
				StatusType t = viewModel.getStatusTypeRegistry().get(param.getValue().getToStatusId());
				if (t != null) {
					return new ReadOnlyObjectWrapper<>(t.getName());
				}
			}
			return null;
		});

		parameterTable.getColumns().add(col1);
		parameterTable.getColumns().add(col2);
		parameterTable.setItems(viewModel.getDataList());
	}

	@Override
	public DTOListVM<StatusTypeMapping> getViewModel() {
		return viewModel;
	}

	@Override
	public void resetForm() {
		// Clearing the tree selection already nulls both types through its listener, and
		// clearFormData repeats that; clearing the mapping selection disables update and delete.
		statusTypeTable.getSelectionModel().clearSelection();
		parameterTable.getSelectionModel().clearSelection();
		viewModel.clearFormData();
	}

	/**
	 * Only the view model objects change, and their listeners swap the displayed names. The tree
	 * selection stays as it was, so the next selection change in the tree overwrites the swap.
	 * With only a from type chosen, the swap leaves from empty, which disables create.
	 */
	public void swapSelection() {
		StatusType tmp = viewModel.fromStatusObjectProperty().getValue();
		viewModel.fromStatusObjectProperty().setValue(viewModel.toStatusObjectProperty().getValue());
		viewModel.toStatusObjectProperty().setValue(tmp);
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
