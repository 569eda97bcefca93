/*
 * Shows instances of the selected bundle in a table and edits one of them through a form bound to
 * InstanceVM. The search field feeds the view model one way, the editable fields bind both ways,
 * and the read-only warehouse-out field shows text derived from the view model. The table takes
 * the view model's filtered list, so bundle and search changes reshape it without any code here.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.converter.IntegerStringConverter;

/**
 * View for <code>Instances</code>.
 */
public class InstanceView extends AppendableView<Instance>
													     implements FxmlView<InstanceVM> {
	@FXML private ToolBar toolBar;
	@FXML private TextField search;
	@FXML private TextField serialNumber;
	@FXML private TextField warrantyPeriod;
	@FXML private TextField who;
	@FXML private DatePicker expiration;
	@FXML private TextArea note;
	@FXML private TableView<Instance> appendableTable;
	@InjectViewModel private InstanceVM viewModel;

	/**
	 * Perform Initialization.
	 */
	@FXML
	public void initialize() {
		initToolBar(toolBar);

		// One-way: typing updates the view model's search, and through it the table filter; the
		// view model cannot push text back.
		viewModel.searchProperty().bind(search.textProperty());
		serialNumber.textProperty().bindBidirectional(viewModel.serialNumberProperty());
		// IntegerStringConverter turns the field text into the Integer warranty period and back.
		warrantyPeriod.textProperty().bindBidirectional(viewModel.warrantyPeriodProperty(), new IntegerStringConverter());
		expiration.valueProperty().bindBidirectional(viewModel.expirationProperty());
		who.setEditable(false);
		// Shows the string form of the selected warehouse-out; the field is not editable because
		// its text is bound, not entered.
		who.textProperty().bind(viewModel.selectedWHOProperty().asString());
		note.textProperty().bindBidirectional(viewModel.noteProperty());

		viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

		// Create needs a selected bundle and a serial number; isEmpty treats null text the same as
		// empty text.
		createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
				.or(viewModel.serialNumberProperty().isEmpty()));
		updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
		deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

		initTable();

		viewModel.initializeData();
	}

	private void initTable() {
		String text = MvvmFX.i18n("InstanceView.serialNumber");
		TableColumn<Instance, String> col1 = new TableColumn<>(text);
		col1.setMinWidth(150);
		col1.setCellValueFactory(new PropertyValueFactory<>("serialNumber"));

		text = MvvmFX.i18n("InstanceView.expiration");
		TableColumn<Instance, String> col2 = new TableColumn<>(text);
		col2.setMinWidth(150);
		// Formats the expiration Instant as text through TimeUtil.dateTime; an absent row yields
		// no value.
		col2.setCellValueFactory(param -> {
			if (param.getValue() != null) {
				return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getExpiration()));
			}
			return null;
		});

		text = MvvmFX.i18n("InstanceView.whoId");
		TableColumn<Instance, String> col3 = new TableColumn<>(text);
		col3.setMinWidth(90);
		// Shows the raw warehouse-out id, not a resolved name.
		col3.setCellValueFactory(new PropertyValueFactory<>("whoId"));

		text = MvvmFX.i18n("DTOWithId.createdAt");
		TableColumn<Instance, String> col4 = new TableColumn<>(text);
		col4.setMinWidth(150);
		col4.setCellValueFactory(item -> {
			if (item.getValue() != null) {
				return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(item.getValue().getCreatedAt()));
			}
			return null;
		});

		appendableTable.getColumns().add(col1);
		appendableTable.getColumns().add(col2);
		appendableTable.getColumns().add(col3);
		appendableTable.getColumns().add(col4);
		// Uses the filtered list rather than the raw data list, so only rows passing the view
		// model's bundle and search predicates appear.
		appendableTable.setItems(viewModel.getFilterableInstanceList());
	}

	@Override
	public DTOListVM<Instance> getViewModel() {
		return viewModel;
	}

	@Override
	public void resetForm() {
		appendableTable.getSelectionModel().clearSelection();
		// Through the one-way binding, clearing the text also clears the view model's search, so
		// the search filter lets all rows of the bundle through again.
		search.setText(null);
		viewModel.clearFormData();
	}

	@Override
	public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
		appendableTable.minWidthProperty().bind(widthProperty);
	}
}
