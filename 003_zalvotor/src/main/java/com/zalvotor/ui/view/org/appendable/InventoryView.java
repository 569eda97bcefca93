/*
 * Lists inventories in a table, lets the user pick a warehouse to start a new one, and marks a
 * selected inventory closed through an extra toolbar button. The update button is hidden and
 * removed from the layout. The warehouse combo shares one property with the view model, bound both
 * ways. The table shows the view model's unfiltered data list, with warehouse names looked up per
 * row.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.time.ZonedDateTime;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.kordamp.ikonli.javafx.FontIcon;

public class InventoryView extends AppendableView<Inventory>
 							             implements FxmlView<InventoryVM> {
	@FXML private ToolBar toolBar;
	@FXML private ComboBox<Warehouse> warehouse;
	@FXML private TableView<Inventory> appendableTable;
	@InjectViewModel private InventoryVM viewModel;

	/**
	 * Perform initialization.
	 */
	@FXML
	public void initialize() {
		initToolBar(toolBar);
		// hide update button
		updateButton().managedProperty().bind(updateButton().visibleProperty());
		updateButton().setVisible(false);
		// add close button
		addCloseButton();

		// The view model property is the target here, so on binding it takes the combo's current
		// value.
		viewModel.selectedWarehouseProperty().bindBidirectional(warehouse.valueProperty());
		warehouse.setItems(viewModel.org().getWarehouseList());
		// Displays warehouses by name. fromString returns the first item whose name equals the
		// trimmed text, or null when none matches.
		warehouse.setConverter(new StringConverter<>() {
			@Override
			public String toString(Warehouse w) {
				return (w != null ? w.getName() : null);
			}

			@Override
			public Warehouse fromString(String s) {
				return warehouse.getItems().stream()
										.filter(w -> w.getName().equals(s.trim()))
										.findFirst()
										.orElse(null);
			}
		});

		viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

		// Create needs both a bundle and a warehouse; delete only needs a selected row. Update
		// gets no binding because it stays hidden.
		createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
				.or(viewModel.selectedWarehouseProperty().isNull()));
		deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

		initTable();

		viewModel.initializeData();

		// Added after initializeData. Each time a non-null bundle is selected, refresh is queued
		// with Platform.runLater so it runs on the FX thread after the current change has been
		// handled.
		viewModel.selectedBundleProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				Platform.runLater(this::refresh);
			}
		});
	}

	/**
	 * Appends a button after the toolbar's existing items that shows a "Close" tooltip after 500
	 * ms. It is enabled only while a table row is selected.
	 */
	private void addCloseButton() {
		Button closeButton = new Button();
		Duration duration = new Duration(500);
		Tooltip tooltip = new Tooltip("Close");
		tooltip.setShowDelay(duration);
		closeButton.setTooltip(tooltip);
		FontIcon icon = new FontIcon();
		icon.setIconLiteral("gmi-grid-off");
		closeButton.setGraphic(icon);
		closeButton.setOnAction(event -> onActionClose());
		toolBar.getItems().add(closeButton);

		closeButton.disableProperty().bind(viewModel.selectedListItemProperty().isNull());
	}

	private void initTable() {
		String text = MvvmFX.i18n("InventoryView.inventoryDate");
		TableColumn<Inventory, ZonedDateTime> col1 = new TableColumn<>(text);
		col1.setMinWidth(120);
		// Reads the zonedDateTime property of each Inventory by name through PropertyValueFactory.
		col1.setCellValueFactory(new PropertyValueFactory<>("zonedDateTime"));

		text = MvvmFX.i18n("InventoryView.warehouse");
		TableColumn<Inventory, String> col2 = new TableColumn<>(text);
		col2.setMinWidth(120);
		// Resolves the name through the organization's warehouse lookup. The cell stays blank when
		// the row has no warehouse id or the id matches no warehouse.
		col2.setCellValueFactory(param -> {
			if (param.getValue() != null && param.getValue().getWarehouseId() != null) {
				var w = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
				if (w != null) {
					return new ReadOnlyObjectWrapper<>(w.getName());
				}
			}
			return null;
		});

		text = MvvmFX.i18n("InventoryView.closed");
		TableColumn<Inventory, Boolean> col3 = new TableColumn<>(text);
		col3.setMinWidth(60);
		col3.setCellValueFactory(new PropertyValueFactory<>("closed"));

		text = MvvmFX.i18n("InventoryView.whiSum");
		TableColumn<Inventory, Double> col4 = new TableColumn<>(text);
		col4.setMinWidth(90);
		col4.setCellValueFactory(new PropertyValueFactory<>("whiSum"));

		text = MvvmFX.i18n("InventoryView.whoSum");
		TableColumn<Inventory, Double> col5 = new TableColumn<>(text);
		col5.setMinWidth(90);
		col5.setCellValueFactory(new PropertyValueFactory<>("whoSum"));

		appendableTable.getColumns().add(col1);
		appendableTable.getColumns().add(col2);
		appendableTable.getColumns().add(col3);
		appendableTable.getColumns().add(col4);
		appendableTable.getColumns().add(col5);
		appendableTable.setItems(viewModel.getDataList());
	}

	@Override
	public DTOListVM<Inventory> getViewModel() {
		return viewModel;
	}

	@Override
	public void resetForm() {
		appendableTable.getSelectionModel().clearSelection();
		viewModel.clearFormData();
	}

	@Override
	public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
		appendableTable.minWidthProperty().bind(widthProperty);
	}

	/**
	 * Sets closed on the selected item in place, then calls update.
	 * InventoryVM.updateAndGetSelectedItem hands back that same object, so the flag is carried on
	 * it. The close button is reachable only with a row selected.
	 */
	private void onActionClose() {
		viewModel.getSelectedItem().setClosed(true);
		update();
	}
}
