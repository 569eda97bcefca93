/*
 * Lays out the price form and table and wires the JavaFX controls to PriceVM. initialize binds the
 * text fields, the currency box and the locked check box to the view model's properties. It also
 * ties the view model's selected item to the table selection and decides when the toolbar buttons
 * are enabled, calling initializeData only after this wiring is done. bindBundleVMMap links the
 * view model's tax to the first tax of the bundle, either at once or when the tax view model is
 * registered, so the gross price follows that tax.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.CurrencyCodeStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.converter.ShortStringConverter;

public class PriceView extends AppendableView<Price> implements FxmlView<PriceVM> {

  @FXML
  private ToolBar toolBar;
  @FXML
  private TextField price;
  @FXML
  private TextField priceWithTax;
  @FXML
  private TextField discount;
  @FXML
  private TextField priceMarkup;
  @FXML
  private ComboBox<Currency> currency;
  @FXML
  private CheckBox locked;
  @FXML
  private TableView<Price> appendableTable;
  @InjectViewModel
  private PriceVM viewModel;

  @FXML
  public void initialize() {
    initToolBar(toolBar);
    // Each text field is bound both ways through a formatting converter. Typing in the net or
    // gross field therefore reaches the view model's sync listeners, and the recomputed value
    // shows in the other field.
    price.textProperty()
        .bindBidirectional(viewModel.priceProperty(), new BigDecimalFormattedStringConverter());
      priceWithTax.textProperty()
              .bindBidirectional(viewModel.priceWithTaxProperty(), new BigDecimalFormattedStringConverter());
      discount.textProperty()
        .bindBidirectional(viewModel.discountProperty(), new BigDecimalFormattedStringConverter());
    // The markup text is parsed as a short through ShortStringConverter.
    priceMarkup.textProperty()
        .bindBidirectional(viewModel.priceMarkupProperty(), new ShortStringConverter());
    locked.selectedProperty().bindBidirectional(viewModel.lockedProperty());
    // The view model property is the one being bound, so it first takes the combo box's current
    // value and then the two track each other.
    viewModel.selectedCurrencyProperty().bindBidirectional(currency.valueProperty());
    currency.setItems(viewModel.getCurrencyList());
    currency.setConverter(new CurrencyCodeStringConverter());
    // The table selection drives the view model's selected item one way, and clearing the
    // selection sets that item to null.
    viewModel.selectedListItemProperty()
        .bind(appendableTable.getSelectionModel().selectedItemProperty());

    // Create is enabled only with a bundle, permission from canCreateItem, a chosen currency and a
    // non-null net price.
    createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
        .or(canCreateItem().not())
        .or(viewModel.selectedCurrencyProperty().isNull())
        .or(viewModel.priceProperty().isNull()));
    // Update and delete both need a selected row.
    updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
    deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
    initTable();
    viewModel.initializeData();
  }

  private void initTable() {
    String price = MvvmFX.i18n("PriceView.price");
    TableColumn<Price, BigDecimal> col1 = new TableColumn<>(price);
    col1.setMinWidth(150);
    // Reads each row's value through its getter by property name, and CurrencyTableCell renders
    // it.
    col1.setCellValueFactory(
        new PropertyValueFactory<>("price")
    );
    col1.setCellFactory(column -> new CurrencyTableCell<>());

    String discount = MvvmFX.i18n("PriceView.discount");
    TableColumn<Price, BigDecimal> col2 = new TableColumn<>(discount);
    col2.setMinWidth(150);
    col2.setCellValueFactory(
        new PropertyValueFactory<>("discount")
    );
    col2.setCellFactory(column -> new CurrencyTableCell<>());

    String currency = MvvmFX.i18n("PriceView.currency");
    TableColumn<Price, String> col3 = new TableColumn<>(currency);
    col3.setMinWidth(90);
    // Shows the currency code looked up from the row's currency id. A missing id, or an id the
    // view model does not know, gives null and leaves the cell empty.
    col3.setCellValueFactory(param -> {
      if (param.getValue() != null && param.getValue().getCurrencyId() != null) {
        Currency c = viewModel.getCurrency(param.getValue().getCurrencyId());
        if (c != null) {
          return new ReadOnlyObjectWrapper<>(c.getCurrencyCode());
        }
      }
      return null;
    });

    appendableTable.getColumns().add(col1);
    appendableTable.getColumns().add(col2);
    appendableTable.getColumns().add(col3);
    appendableTable.setItems(viewModel.getDataList());
  }

  @Override
  public DTOListVM<Price> getViewModel() {
    return viewModel;
  }

  @Override
  public void resetForm() {
    // Clearing the selection nulls the selected item, which the view model's selection listener
    // ignores, so clearFormData is needed to reset the fields.
    appendableTable.getSelectionModel().clearSelection();
    viewModel.clearFormData();
  }

  @Override
  public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
    appendableTable.minWidthProperty().bind(widthProperty);
  }

  @Override
  public void bindBundleVMMap() {
    // Handles a tax view model that is registered after this view: once a TAX entry with a value
    // is added, the tax property is rebound to element 0 of the tax list.
    viewModel.getBundleVM().getAppendableVMMap().addListener((MapChangeListener<Object, Object>) change -> {
      if (change.wasAdded() && change.getValueAdded() != null) {
        if (change.getKey() == com.zalvotor.model.dto.org.Appendable.Type.TAX) {
          // Bindings.valueAt gives null while the list is empty, which makes the tax multiplier 1.
          viewModel.taxProperty().bind(Bindings.valueAt(viewModel.getTaxList(), 0));
        }
      }
    });

    ObservableList<Tax> taxList = viewModel.getTaxList();
    // If the tax list already exists, the tax is bound now as well, and a later binding replaces
    // this one.
    if (taxList != null) {
      viewModel.taxProperty().bind(Bindings.valueAt(viewModel.getTaxList(), 0));
    }
  }

  @Override
  public boolean singleValueView() {
    return true;
  }
}
