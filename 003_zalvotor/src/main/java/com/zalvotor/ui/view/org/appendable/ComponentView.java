/*
 * Lays out two tables over ComponentVM's filtered lists. In the candidate bundle table, the
 * selection becomes the view model's selectedComponent; in the component table, it becomes the
 * selected list item. The count and unit fields are two-way bound through string converters, so
 * typing updates the view model and selecting a component fills the fields. Create stays disabled
 * until a bundle, a candidate, a count and a unit are all present, and update and delete need a
 * selected component. An extra toolbar button exports the component table to a spreadsheet named
 * after the selected bundle's short code.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.Component;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.util.ExcelUtil;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Duration;
import javafx.util.converter.IntegerStringConverter;

import org.kordamp.ikonli.javafx.FontIcon;

public class ComponentView extends AppendableView<Component>
        implements FxmlView<ComponentVM> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField bundleSearch;
    @FXML
    private TextField count;
    @FXML
    private TextField unit;

    @FXML
    private Label selectedBundleName;
    @FXML
    private Label componentSize;

    @FXML
    private TableView<Bundle> bundleTable;
    @FXML
    private TableView<Component> itemTable;

    @InjectViewModel
    private ComponentVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        Duration duration = new Duration(500.0);
        // download button
        Button downloadButton = new Button();
        Tooltip downloadTip = new Tooltip("Download");
        downloadTip.setShowDelay(duration);
        downloadButton.setTooltip(downloadTip);
        var downloadIcon = new FontIcon();
        downloadIcon.setIconLiteral("gmi-cloud-download");
        downloadButton.setGraphic(downloadIcon);
        // The button is re-enabled as soon as downloadExcel returns.
        downloadButton.setOnAction(event -> {
            downloadButton.setDisable(true);
            downloadExcel();
            downloadButton.setDisable(false);
        });
        toolBar.getItems().add(downloadButton);

        viewModel.bundleSearchProperty().bind(bundleSearch.textProperty());

        // IntegerStringConverter turns an empty field into null, which keeps create disabled.
        count.textProperty().bindBidirectional(viewModel.countProperty(),
                new IntegerStringConverter());
        unit.textProperty().bindBidirectional(viewModel.unitProperty(),
                new SafeDoubleStringConverter());

        selectedBundleName.textProperty().bind(viewModel.selectedBundleNameProperty());
        // Shows the count of all loaded components from sizeProperty, rendered as a decimal
        // string.
        componentSize.textProperty().bind(Bindings.createStringBinding(
                () -> viewModel.sizeProperty().getValue().toString(),
                viewModel.sizeProperty()
        ));

        // With one-way bindings, the view model's candidate and selected item change only through
        // table selection; resetForm clears them that way.
        viewModel.selectedComponentProperty().bind(bundleTable
                .getSelectionModel().selectedItemProperty());
        viewModel.selectedListItemProperty().bind(itemTable
                .getSelectionModel().selectedItemProperty());

        // Create needs a non-null count and unit, so both fields must hold values their converters
        // accept.
        createButton().disableProperty().bind(
                viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedComponentProperty().isNull())
                .or(viewModel.countProperty().isNull())
                .or(viewModel.unitProperty().isNull())
        );
        updateButton().disableProperty().bind(
                viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(
                viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        String shortCode = MvvmFX.i18n("BundleView.table.column.shortCode");
        TableColumn<Bundle, String> bCol1 = new TableColumn<>(shortCode);
        bCol1.setMinWidth(120);
        bCol1.setCellValueFactory(new PropertyValueFactory<>("shortCode"));

        String title = MvvmFX.i18n("BundleView.table.column.title");
        TableColumn<Bundle, String> bCol2 = new TableColumn<>(title);
        bCol2.setMinWidth(120);
        bCol2.setCellValueFactory(new PropertyValueFactory<>("title"));

        String measurementUnit = MvvmFX.i18n("BundleView.table.column.measurementUnit");
        TableColumn<Bundle, String> bCol3 = new TableColumn<>(measurementUnit);
        bCol3.setMinWidth(120);
        // Measurement unit names are looked up by id through the parameter module; a missing id or
        // an unknown unit leaves the cell blank.
        bCol3.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getMeasurementUnitId() != null) {
                MeasurementUnit measurementUnit1 =
                        viewModel.parameter().getMeasurementUnit(
                                param.getValue().getMeasurementUnitId()
                        );
                if (measurementUnit1 != null) {
                    return new ReadOnlyObjectWrapper<>(
                            measurementUnit1.getName()
                    );
                }
            }
            return null;
        });

        bundleTable.getColumns().add(bCol1);
        bundleTable.getColumns().add(bCol2);
        bundleTable.getColumns().add(bCol3);
        // The candidate table shows the filtered list, so it is empty until a bundle is selected
        // and narrows as the search text changes.
        bundleTable.setItems(viewModel.getFilterableBundleList());

        String count = MvvmFX.i18n("ComponentView.count");
        TableColumn<Component, Integer> col0 = new TableColumn<>(count);
        col0.setMinWidth(120);
        col0.setCellValueFactory(new PropertyValueFactory<>("count"));

        String unit = MvvmFX.i18n("ComponentView.unit");
        TableColumn<Component, Integer> col1 = new TableColumn<>(unit);
        col1.setMinWidth(120);
        col1.setCellValueFactory(new PropertyValueFactory<>("unit"));

        TableColumn<Component, String> col2 = new TableColumn<>("Bundle");
        col2.setMinWidth(180);
        // Shows the name of the bundle a component references through componentId, not the bundle
        // it belongs to.
        col2.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getComponentId() != null) {
                Bundle bundle = viewModel.getBundle(param.getValue().getComponentId());
                if (bundle != null) {
                    return new ReadOnlyObjectWrapper<>(bundle.name());
                }
            }
            return null;
        });

        itemTable.getColumns().add(col0);
        itemTable.getColumns().add(col1);
        itemTable.getColumns().add(col2);
        itemTable.setItems(viewModel.getFilterableComponentList());
    }

    private void downloadExcel() {
        String sheetName = "Bundle";
        // With no selected bundle, the export is skipped. For example, short code "AB 12 X" gives
        // the file name "bundle-component-AB-12-X", since each space becomes a hyphen.
        if (viewModel.selectedBundle.get() == null) {
            return;
        }
        String fileName = "bundle-component-".concat(viewModel.selectedBundle.get().getShortCode()
                .replaceAll(" ", "-"));
        // Exports the component table, which holds the rows that pass the current filter.
        ExcelUtil.download(itemTable, sheetName, fileName, false);
    }

    @Override
    public DTOListVM<Component> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing both selections nulls the bound selected item and candidate, which disables
        // create, update and delete until new rows are chosen. The search text is left as it is.
        itemTable.getSelectionModel().clearSelection();
        bundleTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        itemTable.minWidthProperty().bind(widthProperty);
        bundleTable.minWidthProperty().bind(widthProperty);
    }

}
