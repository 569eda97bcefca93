/*
 * Shows key and value parameter entries in a two-column table and edits them through a key and
 * value form tied to PropertyVM. Selecting a row feeds the view model's selected item, which
 * enables update and delete, while create stays disabled until both key and value hold text.
 * Toolbar actions pass to the shared create, update, refresh and delete methods, and reset clears
 * the selection and the form together.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.Property;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Property field detail view
 */
public class PropertyView extends ToolBarView implements FxmlView<PropertyVM>, DTOListView<Property> {

	@FXML
	private ToolBar toolBar;
	@FXML
	private TextField propertyKey;
	@FXML
	private TextField propertyValue;

	@FXML
	private TableView<Property> parameterTable;

	@InjectViewModel
	private PropertyVM viewModel;

	@FXML
	public void initialize() {

		initToolBar(toolBar);

		// bind form controllers to view model
		createButton().disableProperty().bind(viewModel.propertyKeyProperty().isEmpty().or(viewModel.propertyValueProperty().isEmpty()));
		updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
		deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

		// The view model's selected item follows the table selection one way, so it can be read
		// there but not set from the view model side while this binding holds.
		viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

		// Bidirectional binding: typing updates the view model, and view model changes such as
		// clearFormData empty these text fields.
		propertyKey.textProperty().bindBidirectional(viewModel.propertyKeyProperty());
		propertyValue.textProperty().bindBidirectional(viewModel.propertyValueProperty());

		initTable();

		// load data
		viewModel.initializeData();
	}

	private void initTable() {
		TableColumn<Property, String> col1 = new TableColumn<>("Property key");
		col1.setMinWidth(240);
		col1.setCellValueFactory(new PropertyValueFactory<>("key"));

		TableColumn<Property, String> col2 = new TableColumn<>("Property value");
		col2.setMinWidth(270);
		col2.setCellValueFactory(new PropertyValueFactory<>("value"));

		parameterTable.getColumns().add(col1);
		parameterTable.getColumns().add(col2);
		// The table shows the view model's list itself, so items added to or removed from that
		// list appear with no further call.
		parameterTable.setItems(viewModel.getDataList());
	}

	@Override
	public DTOListVM<Property> getViewModel() {
		return viewModel;
	}

	@Override
	public void resetForm() {
		// Clearing the selection nulls the bound selected item, which disables update and delete
		// before the form data is emptied.
		parameterTable.getSelectionModel().clearSelection();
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
