/*
 * Delivery-info form that binds three numeric text fields and a text area to DeliveryInfoVM and
 * lists saved entries in a table. Create is enabled only when every field has a value and the
 * superclass allows another item. The view reports itself to the superclass as a single-value
 * view. The table's columns are added before the view model is initialized.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.DeliveryInfo;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class DeliveryInfoView extends AppendableView<DeliveryInfo> implements FxmlView<DeliveryInfoVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField latitude;
    @FXML
    private TextField longitude;
    @FXML
    private TextField maxDistance;
    @FXML
    private TextArea info;

    @FXML
    private TableView<DeliveryInfo> appendableTable;

    @InjectViewModel
    private DeliveryInfoVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Create needs a selected bundle, canCreateItem from the superclass, a non-empty info text
        // and non-null latitude, longitude and maximum distance. Any one missing value keeps the
        // button disabled.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull().or(canCreateItem().not()).or(viewModel.infoProperty().isEmpty())
                .or(viewModel.latitudeProperty().isNull()).or(viewModel.longitudeProperty().isNull()).or(viewModel.maxDistanceProperty().isNull()));

        // Update and delete are enabled only while a row is selected.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // Each numeric field goes through the converter, so a field counts as filled only when its
        // text gives a non-null Double in the view model. The create check above relies on those
        // Double values.
        latitude.textProperty().bindBidirectional(viewModel.latitudeProperty(), new SafeDoubleStringConverter());
        longitude.textProperty().bindBidirectional(viewModel.longitudeProperty(), new SafeDoubleStringConverter());
        maxDistance.textProperty().bindBidirectional(viewModel.maxDistanceProperty(), new SafeDoubleStringConverter());
        info.textProperty().bindBidirectional(viewModel.infoProperty());

        // A one-way binding, so the view model's selected item always mirrors the table selection.
        // That in turn drives the view model's listener that fills the form.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        initTable();
        viewModel.initializeData();
    }

    /**
     * Shows latitude, longitude and maximum distance. The info text has no column and appears only
     * in the text area once a row is selected.
     */
    private void initTable() {
        String latitude = MvvmFX.i18n("DeliveryInfoView.latitude");
        TableColumn<DeliveryInfo, Double> col1 = new TableColumn<>(latitude);
        col1.setMinWidth(120);
        col1.setCellValueFactory(new PropertyValueFactory<>("latitude"));

        String longitude = MvvmFX.i18n("DeliveryInfoView.longitude");
        TableColumn<DeliveryInfo, Double> col2 = new TableColumn<>(longitude);
        col2.setMinWidth(120);
        col2.setCellValueFactory(new PropertyValueFactory<>("longitude"));

        String maxDistance = MvvmFX.i18n("DeliveryInfoView.maxDistance");
        TableColumn<DeliveryInfo, Double> col3 = new TableColumn<>(maxDistance);
        col3.setMinWidth(90);
        col3.setCellValueFactory(new PropertyValueFactory<>("maxDistance"));

        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);

        // Rows come from the view model's data list.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<DeliveryInfo> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first sets the bound selected item to null, and then the fields
        // are emptied.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(final ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public boolean singleValueView() {
        return true;
    }
}
