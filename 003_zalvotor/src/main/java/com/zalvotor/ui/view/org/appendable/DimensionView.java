/*
 * Binds a form of three size fields and a unit picker, plus a table of dimension rows, to a
 * DimensionVM. initialize wires the text fields to the view model's numeric properties through
 * SafeDoubleStringConverter and ties the table selection to the view model's selected item. It
 * then gates the toolbar buttons on those properties and builds the columns, and only then asks
 * the view model to load its data. The table shows the view model's data list directly. The unit
 * column resolves each row's unit id through the view model when the cell value is requested.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Dimension;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.util.converter.MeasurementUnitStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * View for <code>Dimensions</code>.
 */
public class DimensionView extends AppendableView<Dimension>
								    implements FxmlView<DimensionVM> {
	@FXML private ToolBar toolBar;
	@FXML private TextField length;
	@FXML private TextField width;
	@FXML private TextField height;
	@FXML private ComboBox<MeasurementUnit> measurementUnit;
	@FXML private TableView<Dimension> appendableTable;
	/**
	 * Injected by mvvmFX before initialize runs; every binding in initialize reads from it.
	 */
	@InjectViewModel private DimensionVM viewModel;

	/**
	 * Perform Initialization.
	 */
	@FXML
	public void initialize() {
		// Runs ahead of the button bindings below, which reach the toolbar buttons through
		// createButton, updateButton and deleteButton.
		initToolBar(toolBar);

		// The create binding below checks each of these three numeric properties for null.
		length.textProperty().bindBidirectional(viewModel.lengthProperty(), new SafeDoubleStringConverter());
		width.textProperty().bindBidirectional(viewModel.widthProperty(), new SafeDoubleStringConverter());
		height.textProperty().bindBidirectional(viewModel.heightProperty(), new SafeDoubleStringConverter());
		// Here the view model's property is the bind target, so on binding it takes the combo
		// box's current value. For the three text fields above, the text is instead overwritten
		// from the view model.
		viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
		measurementUnit.setItems(viewModel.getUnitList());
		measurementUnit.setConverter(new MeasurementUnitStringConverter());

		// One-way binding: the view model's selected item follows the table selection and cannot
		// be set from anywhere else while bound.
		viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

		// Create stays disabled until all of these hold: a bundle is selected, canCreateItem
		// allows it, a unit is picked, and length, width and height are non-null. Any single
		// failing condition keeps it off.
		createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
				.or(canCreateItem().not())
				.or(viewModel.selectedMeasurementUnitProperty().isNull())
				.or(viewModel.lengthProperty().isNull())
				.or(viewModel.widthProperty().isNull())
				.or(viewModel.heightProperty().isNull()));
		// Update and delete only need a row selected in the table.
		updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
		deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

		initTable();

		// Called last, after the table has been bound to the data list.
		viewModel.initializeData();
	}

	/**
	 * Adds four columns and binds the table to the view model's data list. Length, width and
	 * height are read by property name through PropertyValueFactory, while the unit column looks
	 * the unit up by id.
	 */
	private void initTable() {
		String text = MvvmFX.i18n("DimensionView.length");
		TableColumn<Dimension, Double> col1 = new TableColumn<>(text);
		col1.setMinWidth(120);
		col1.setCellValueFactory(new PropertyValueFactory<>("length"));

		text = MvvmFX.i18n("DimensionView.width");
		TableColumn<Dimension, Double> col2 = new TableColumn<>(text);
		col2.setMinWidth(90);
		col2.setCellValueFactory(new PropertyValueFactory<>("width"));

		text = MvvmFX.i18n("DimensionView.height");
		TableColumn<Dimension, Double> col3 = new TableColumn<>(text);
		col3.setMinWidth(90);
		col3.setCellValueFactory(new PropertyValueFactory<>("height"));

		text = MvvmFX.i18n("DimensionView.measurementUnit");
		TableColumn<Dimension, String> col4 = new TableColumn<>(text);
		col4.setMinWidth(90);
		// Returns null, leaving the cell blank, when the row, its unit id, or the looked-up unit
		// is missing. Otherwise it shows the unit's name, e.g. a row whose unit id resolves to a
		// unit named "cm" shows "cm".
		col4.setCellValueFactory(param -> {
			if (param.getValue() != null && param.getValue().getMeasurementUnitId() != null) {
				var m = viewModel.getMeasurementUnit(param.getValue().getMeasurementUnitId());
				if (m != null) {
					return new ReadOnlyObjectWrapper<>(m.getName());
				}
			}
			return null;
		});

		appendableTable.getColumns().add(col1);
		appendableTable.getColumns().add(col2);
		appendableTable.getColumns().add(col3);
		appendableTable.getColumns().add(col4);
		appendableTable.setItems(viewModel.getDataList());
	}

	@Override
	public DTOListVM<Dimension> getViewModel() {
		return viewModel;
	}

	@Override
	public void resetForm() {
		// Clearing the selection first also empties the view model's bound selected item, before
		// the form fields are reset.
		appendableTable.getSelectionModel().clearSelection();
		viewModel.clearFormData();
	}

	@Override
	public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
		appendableTable.minWidthProperty().bind(widthProperty);
	}

	@Override
	public boolean singleValueView() {
		return true;
	}
}
