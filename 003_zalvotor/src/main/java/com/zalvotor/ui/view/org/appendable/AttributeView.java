/*
 * Form and table for the attributes of the selected bundle. The type combo, value field and two
 * checkboxes are bound to AttributeVM properties, and the table selection drives the view model's
 * selected item. The detail form hides when the view model is read-only.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Attribute;
import com.zalvotor.model.dto.parameter.AttributeType;
import com.zalvotor.ui.util.converter.AttributeTypeStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

public class AttributeView extends AppendableView<Attribute> implements FxmlView<AttributeVM> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private ComboBox<AttributeType> attributeType;

    @FXML
    private TextField value;

    @FXML
    private CheckBox published;

    @FXML
    private CheckBox printable;

    @FXML
    private VBox detailBox;

    @FXML
    private TableView<Attribute> appendableTable;

    @InjectViewModel
    private AttributeVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Create needs a bundle, a type and a non-empty value; no per-bundle limit applies because
        // this view is not single-value.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.attributeTypeProperty().isNull())
                .or(viewModel.valueProperty().isEmpty())
        );
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        viewModel.attributeTypeProperty().bindBidirectional(attributeType.valueProperty());
        // Choices come from the parameter catalogue, shown as text through the converter.
        attributeType.setItems(viewModel.parameter().getAttributeTypeList());
        attributeType.setConverter(new AttributeTypeStringConverter());

        value.textProperty().bindBidirectional(viewModel.valueProperty());
        published.selectedProperty().bindBidirectional(viewModel.publishedProperty());
        printable.selectedProperty().bindBidirectional(viewModel.printableProperty());

        // One-way: the selected item is null whenever no row is selected.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Managed follows visible, so the hidden detail box takes no layout space.
        detailBox.managedProperty().bind(detailBox.visibleProperty());
        detailBox.visibleProperty().bind(viewModel.readOnlyProperty().not());

        initTable();
        // Runs after all bindings exist, so loaded data reaches the bound table and fields.
        viewModel.initializeData();
    }

    private void initTable() {
        // Column headers come from localized message keys.
        String name = MvvmFX.i18n("AttributeView.name");
        TableColumn<Attribute, String> col1 = new TableColumn<>(name);
        col1.setMinWidth(120);
        // Reflection reads each Attribute's name and value properties or getters.
        col1.setCellValueFactory(new PropertyValueFactory<>("name"));

        String value = MvvmFX.i18n("AttributeView.value");
        TableColumn<Attribute, String> col2 = new TableColumn<>(value);
        col2.setMinWidth(90);
        col2.setCellValueFactory(new PropertyValueFactory<>("value"));

        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);

        // The table shares the view model's list, so clearing it on a bundle change empties the
        // table.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Attribute> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection nulls the selected item, which the view model's listener ignores,
        // so the form is cleared explicitly.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
