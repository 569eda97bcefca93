/*
 * Shows the rating hierarchy in a tree table and edits the selected rating through code, name,
 * points and parent ID fields backed by RatingVM. Selecting a row sets the view model's selected
 * tree item, and its listener copies that rating into the form. Create needs a code and a name,
 * while update and delete need a selection. The tree is built from the view model's rating
 * registry with its root row hidden.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.Rating;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOTreeVM;
import com.zalvotor.ui.view.DTOTreeView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

/**
 * Rating structure detail view
 */
public class RatingView extends ToolBarView implements FxmlView<RatingVM>, DTOTreeView<Rating> {

	@FXML
	private ToolBar toolBar;

	@FXML
	private TextField parentId;
	@FXML
	private TextField ratingCode;
	@FXML
	private TextField ratingName;
	@FXML
	private TextField ratingPoints;

	@FXML
	private TreeTableView<Rating> treeTable;

	@InjectViewModel
	private RatingVM viewModel;

	@FXML
	public void initialize() {

		initToolBar(toolBar);

		parentId.textProperty().bindBidirectional(viewModel.parentIdProperty());
		// The parent ID is for display only: the view model fills it from the selected rating, and
		// create takes the parent from the selection rather than from this field.
		parentId.setEditable(false);
		ratingCode.textProperty().bindBidirectional(viewModel.ratingCodeProperty());
		ratingName.textProperty().bindBidirectional(viewModel.ratingNameProperty());
		ratingPoints.textProperty().bindBidirectional(viewModel.ratingPointsProperty());

		viewModel.selectedTreeItemProperty().bind(treeTable.getSelectionModel().selectedItemProperty());

		createButton().disableProperty().bind(viewModel.ratingCodeProperty().isEmpty().or(viewModel.ratingNameProperty().isEmpty()));
		// getSelectedItem in RatingVM reads the selected tree item's value directly, so these
		// buttons stay disabled while no row is selected.
		updateButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());
		deleteButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());

		initTable();

		viewModel.initializeData();
	}

	private void initTable() {

		TreeTableColumn<Rating, String> ratingCodeCol = new TreeTableColumn<>("Rating code");
		ratingCodeCol.setMinWidth(270);
		// These names are looked up by reflection as getName, getDescription and so on on
		// Rating, so they must match its getters or the cells stay empty.
		ratingCodeCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

		TreeTableColumn<Rating, String> ratingNameCol = new TreeTableColumn<>("Rating name");
		ratingNameCol.setMinWidth(300);
		ratingNameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

		TreeTableColumn<Rating, Integer> ratingPointsCol = new TreeTableColumn<>("Rating points");
		ratingPointsCol.setMinWidth(300);
		ratingPointsCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("points"));

		TreeTableColumn<Rating, String> parentIdCol = new TreeTableColumn<>("Parent ID");
		parentIdCol.setMinWidth(90);
		parentIdCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("parentId"));

		treeTable.getColumns().add(ratingCodeCol);
		treeTable.getColumns().add(ratingNameCol);
		treeTable.getColumns().add(ratingPointsCol);
		treeTable.getColumns().add(parentIdCol);

		// The registry's root item is the top node, and each node's children come from the
		// registry's getChildren; because the root is hidden below, its children appear as the
		// top-level rows.
		TreeItem<Rating> rootItem = new RecursiveTreeItem<>(viewModel.getDataRegistry().getRootItem(), param -> viewModel.getDataRegistry().getChildren(param));
		treeTable.setRoot(rootItem);
		treeTable.setShowRoot(false);
	}

	@Override
	public DTOTreeVM<Rating> getViewModel() {
		return viewModel;
	}

	@Override
	public void resetForm() {
		// Clearing the selection nulls the selected tree item, which RatingVM's listener ignores,
		// so clearFormData is the step that empties the fields; the null selection also disables
		// update and delete.
		treeTable.getSelectionModel().clearSelection();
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
