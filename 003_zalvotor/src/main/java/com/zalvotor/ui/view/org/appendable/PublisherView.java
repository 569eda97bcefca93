/*
 * Shows a bundle's publisher entries with their status and creation time, and adds publish and
 * unpublish actions to the toolbar. Four disabled check boxes serve as indicators: bindBundleVMMap
 * binds each one to whether the matching delivery info, description, price or tax list has
 * entries. Create is enabled only when all four are checked and an inventory is chosen. The
 * inventory choices and indicators are wired at once when the lists already exist, or later when
 * the matching view model is added to the bundle's map. Publish and unpublish change the selected
 * item's status and then send it through the inherited update.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.appendable.DeliveryInfo;
import com.zalvotor.model.dto.org.appendable.Description;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Publisher;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.ui.util.converter.InventoryStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class PublisherView extends AppendableView<Publisher> implements FxmlView<PublisherVM> {

  @FXML
  private ToolBar toolBar;
  @FXML
  private ComboBox<Inventory> inventory;
  @FXML
  private CheckBox deliveryInfo;
  @FXML
  private CheckBox description;
  @FXML
  private CheckBox price;
  @FXML
  private CheckBox tax;
  @FXML
  private TableView<Publisher> appendableTable;
  @InjectViewModel
  private PublisherVM viewModel;

  @FXML
  public void initialize() {
    initToolBar(toolBar);
    // Create requires a bundle, permission from canCreateItem, every indicator check box checked
    // (so each list is non-empty) and an inventory selection.
    createButton().disableProperty().bind(
        viewModel.selectedBundleProperty().isNull()
            .or(canCreateItem().not())
            .or(deliveryInfo.selectedProperty().not())
            .or(description.selectedProperty().not())
            .or(price.selectedProperty().not())
            .or(tax.selectedProperty().not())
            .or(viewModel.selectedInventoryProperty().isNull())
    );
    updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
    // Binding managed to visible means the hidden delete button takes no space in the toolbar
    // layout.
    deleteButton().managedProperty().bind(deleteButton().visibleProperty());
    deleteButton().setVisible(false);
    addPublishButton();
    viewModel.selectedInventoryProperty().bindBidirectional(inventory.valueProperty());
    inventory.setConverter(new InventoryStringConverter());

    viewModel.selectedListItemProperty()
        .bind(appendableTable.getSelectionModel().selectedItemProperty());

    // The check boxes are read-only indicators whose state comes only from the list-size bindings.
    deliveryInfo.setDisable(true);
    description.setDisable(true);
    price.setDisable(true);
    tax.setDisable(true);
    initTable();
    viewModel.initializeData();
  }

  private void addPublishButton() {
    Button publishButton = new Button();
    // Both tooltips share one 500 ms show delay.
    Duration duration = new Duration(500);
    Tooltip tooltip = new Tooltip("Publish");
    tooltip.setShowDelay(duration);
    publishButton.setTooltip(tooltip);
    FontIcon icon = new FontIcon();
    icon.setIconLiteral("gmi-publish");
    publishButton.setGraphic(icon);
    // Changes the status on the selected DTO itself before update sends it.
    publishButton.setOnAction(event -> {
      viewModel.getSelectedItem().setStatus(Publisher.Status.PUBLISH);
      update();
    });
    toolBar.getItems().add(publishButton);
    // Publish is disabled when nothing is selected or the selected item is INDEXED. The binding
    // depends only on the selection, so a status change on the same item is picked up only after
    // the selection changes.
    publishButton.disableProperty().bind(Bindings.createBooleanBinding(
        () -> viewModel.selectedListItemProperty().isNull().get() ||
            viewModel.selectedListItemProperty().get().getStatus() == Publisher.Status.INDEXED,
        viewModel.selectedListItemProperty()));

    Button unpublishButton = new Button();
    tooltip = new Tooltip("Unpublish");
    tooltip.setShowDelay(duration);
    unpublishButton.setTooltip(tooltip);
    icon = new FontIcon();
    icon.setIconLiteral("gmi-visibility-off");
    unpublishButton.setGraphic(icon);
    unpublishButton.setOnAction(event -> {
      viewModel.getSelectedItem().setStatus(Publisher.Status.UNPUBLISH);
      update();
    });
    toolBar.getItems().add(unpublishButton);
    // Unpublish is blocked only when nothing is selected.
    unpublishButton.disableProperty()
        .bind(viewModel.selectedListItemProperty().isNull());
  }

  private void initTable() {
    String status = MvvmFX.i18n("PublisherView.status");
    TableColumn<Publisher, Publisher.Status> col3 = new TableColumn<>(status);
    col3.setMinWidth(120);
    col3.setCellValueFactory(
        new PropertyValueFactory<>("status")
    );

    String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
    TableColumn<Publisher, String> col5 = new TableColumn<>(createdAt);
    col5.setMinWidth(150);
    // Formats the creation time with TimeUtil.dateTime, and a null row gives an empty cell.
    col5.setCellValueFactory(param -> {
      if (param.getValue() != null) {
        return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));
      }
      return null;
    });

    appendableTable.getColumns().add(col3);
    appendableTable.getColumns().add(col5);
    appendableTable.setItems(viewModel.getDataList());
  }

  @Override
  public DTOListVM<Publisher> getViewModel() {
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

  @Override
  public void bindBundleVMMap() {
    // Each added map entry that has a value is matched by its type key, and only the matching
    // control is wired.
    viewModel.getBundleVM().getAppendableVMMap()
        .addListener((MapChangeListener<Object, Object>) change -> {
          if (change.wasAdded() && change.getValueAdded() != null) {
            if (change.getKey() == com.zalvotor.model.dto.org.Appendable.Type.INVENTORY) {
              inventory.setItems(viewModel.getInventoryList());
            }
            if (change.getKey() == com.zalvotor.model.dto.org.Appendable.Type.DELIVERY_INFO) {
              // The check box follows the list: it is checked while the list has at least one
              // entry and unchecked when the list becomes empty.
              deliveryInfo.selectedProperty().bind(Bindings.size(viewModel.getDeliveryInfoList()).greaterThan(0));
            }
            if (change.getKey() == com.zalvotor.model.dto.org.Appendable.Type.DESCRIPTION) {
              description.selectedProperty().bind(Bindings.size(viewModel.getDescriptionList()).greaterThan(0));
            }
            if (change.getKey() == com.zalvotor.model.dto.org.Appendable.Type.PRICE) {
              price.selectedProperty().bind(Bindings.size(viewModel.getPriceList()).greaterThan(0));
            }
            if (change.getKey() == com.zalvotor.model.dto.org.Appendable.Type.TAX) {
              tax.selectedProperty().bind(Bindings.size(viewModel.getTaxList()).greaterThan(0));
            }
          }
        });

    // Lists that already exist are wired now, for view models registered before this view.
    ObservableList<Inventory> list = viewModel.getInventoryList();
    if (list != null) {
      inventory.setItems(list);
    }

    ObservableList<DeliveryInfo> diList = viewModel.getDeliveryInfoList();
    if (diList != null) {
      deliveryInfo.selectedProperty().bind(Bindings.size(diList).greaterThan(0));
    }

    ObservableList<Description> deList = viewModel.getDescriptionList();
    if (deList != null) {
      description.selectedProperty().bind(Bindings.size(deList).greaterThan(0));
    }

    ObservableList<Price> priceList = viewModel.getPriceList();
    if (priceList != null) {
      price.selectedProperty().bind(Bindings.size(priceList).greaterThan(0));
    }

    ObservableList<Tax> taxList = viewModel.getTaxList();
    if (taxList != null) {
      tax.selectedProperty().bind(Bindings.size(taxList).greaterThan(0));
    }
  }

  @Override
  public boolean singleValueView() {
    return true;
  }
}
