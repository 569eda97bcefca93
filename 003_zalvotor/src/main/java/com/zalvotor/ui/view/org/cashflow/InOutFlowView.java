/*
 * Builds the cash-flow entry form on top of InOutFlowVM and ties the view-model properties to the
 * controls. The direction and the refund flag decide whether the refund box and each party box
 * show, and the record button stays disabled until the entry is complete. Choosing a foreign
 * currency fetches the stored rate and shows both directions of it, or raises an alert when none
 * exists. Pressing record sends the entry through the view model; each created transaction is then
 * added to the organisation's list on the FX thread, the view model is notified and the attached
 * chart is refreshed. initialize binds everything before calling initializeData last.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.CurrencyCodeStringConverter;
import com.zalvotor.ui.util.converter.CustomerStringConverter;
import com.zalvotor.ui.util.converter.SupplierStringConverter;
import com.zalvotor.ui.util.converter.TransactionCategoryStringConverter;
import com.zalvotor.ui.view.DTOView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class InOutFlowView implements FxmlView<InOutFlowVM>, DTOView<Transaction> {

  @FXML private HBox customerBox;
  @FXML private HBox supplierBox;
  @FXML private CheckBox refund;
  @FXML private ComboBox<Currency> currency;
  @FXML private ComboBox<TransactionCategory> category;
  @FXML private ComboBox<Customer> customer;
  @FXML private ComboBox<Supplier> supplier;
  @FXML private TextField customerSearch;
  @FXML private TextField supplierSearch;

  @FXML private TextField amount;
  @FXML private TextField tmpExchangeRate;
  @FXML private Label exchangeAmount;
  @FXML private Label exchangeRate;
  @FXML private TextArea description;
  @FXML private Button recordButton;

  private InOutFlowChartView chart;

  @InjectViewModel private InOutFlowVM viewModel;

  @FXML
  public void initialize() {
    // The view model's refund flag is bound one way from the checkbox, so the checkbox is its only
    // source.
    viewModel.refundProperty().bind(refund.selectedProperty());
    // Binding managed to visible makes hidden controls give up their layout space; both party
    // boxes use the same pattern.
    refund.managedProperty().bind(refund.visibleProperty());
    // The refund option appears only for an inflow or an outflow; any other direction, including
    // none, hides it.
    refund
        .visibleProperty()
        .bind(
            viewModel
                .transactionTypeProperty()
                .isEqualTo(Transaction.TransactionType.INFLOW)
                .or(
                    viewModel
                        .transactionTypeProperty()
                        .isEqualTo(Transaction.TransactionType.OUTFLOW)));

    customerBox.managedProperty().bind(customerBox.visibleProperty());
    // Shows the customer picker in exactly the cases where create keeps a customer: an inflow
    // without refund or an outflow with refund. The supplier box below is the mirror image.
    customerBox
        .visibleProperty()
        .bind(
            viewModel
                .transactionTypeProperty()
                .isEqualTo(Transaction.TransactionType.INFLOW)
                .and(viewModel.refundProperty().not())
                .or(
                    viewModel
                        .transactionTypeProperty()
                        .isEqualTo(Transaction.TransactionType.OUTFLOW)
                        .and(viewModel.refundProperty())));

    supplierBox.managedProperty().bind(supplierBox.visibleProperty());
    supplierBox
        .visibleProperty()
        .bind(
            viewModel
                .transactionTypeProperty()
                .isEqualTo(Transaction.TransactionType.OUTFLOW)
                .and(viewModel.refundProperty().not())
                .or(
                    viewModel
                        .transactionTypeProperty()
                        .isEqualTo(Transaction.TransactionType.INFLOW)
                        .and(viewModel.refundProperty())));

    // Bidirectional, so loading a transaction in the view model also updates the combo, and a user
    // choice updates the view model.
    viewModel.selectedCurrencyProperty().bindBidirectional(currency.valueProperty());
    currency.setItems(viewModel.parameter().getCurrencyList());
    currency.setConverter(new CurrencyCodeStringConverter());

    viewModel.selectedCategoryProperty().bindBidirectional(category.valueProperty());
    category.setItems(viewModel.org().getTransactionCategoryList());
    category.setConverter(new TransactionCategoryStringConverter());

    viewModel.selectedCustomerProperty().bindBidirectional(customer.valueProperty());
    customer.setItems(viewModel.getFilterableCustomerList());
    customer.setConverter(new CustomerStringConverter());

    viewModel.selectedSupplierProperty().bindBidirectional(supplier.valueProperty());
    supplier.setItems(viewModel.getFilterableSupplierList());
    supplier.setConverter(new SupplierStringConverter());

    // Search text flows one way into the view model, where it rebuilds the filter predicates.
    viewModel.customerSearchProperty().bind(customerSearch.textProperty());
    viewModel.supplierSearchProperty().bind(supplierSearch.textProperty());

    // Each change of search text opens the dropdown, so the filtered matches show while typing.
    viewModel
        .customerSearchProperty()
        .addListener(
            (ob, bv, v) -> {
              if (!customer.isShowing()) {
                customer.show();
              }
            });

    viewModel
        .supplierSearchProperty()
        .addListener(
            (ob, bv, v) -> {
              if (!supplier.isShowing()) {
                supplier.show();
              }
            });

    // The amount and typed rate are edited here and feed the view model's computation. The
    // exchange amount label only displays the value that binding produces.
    amount
        .textProperty()
        .bindBidirectional(viewModel.amountProperty(), new BigDecimalFormattedStringConverter());
    exchangeAmount
        .textProperty()
        .bindBidirectional(
            viewModel.exchangeAmountProperty(), new BigDecimalFormattedStringConverter());

    tmpExchangeRate
        .textProperty()
        .bindBidirectional(
            viewModel.tmpExchangeRateProperty(), new BigDecimalFormattedStringConverter());
    viewModel.descriptionProperty().bindBidirectional(description.textProperty());

    // Disabled while an existing transaction is selected, or while anything create relies on is
    // missing: currency, category, amount, or a stored rate for a foreign currency. This keeps
    // create from meeting those null values.
    recordButton
        .disableProperty()
        .bind(
            viewModel
                .selectedTransactionProperty()
                .isNotNull()
                .or(viewModel.selectedCurrencyProperty().isNull())
                .or(viewModel.selectedCategoryProperty().isNull())
                .or(viewModel.amountProperty().isNull())
                .or(
                    viewModel
                        .selectedCurrencyProperty()
                        .isNotEqualTo(viewModel.baseCurrencyProperty())
                        .and(viewModel.exchangeRateProperty().isNull())));

    // initializeData runs last, once every control is bound to the properties its listeners and
    // bindings read.
    initBinding();

    viewModel.initializeData();
  }

  private void initBinding() {
    viewModel
        .selectedCurrencyProperty()
        .addListener(
            (ob, ov, currency) -> {
              // A foreign currency with no stored rate raises an alert, and the rate in the
              // property is cleared. A null or base currency shows a rate of 1.00.
              if (currency != null && viewModel.isNotBaseCurrency()) {
                var rate = viewModel.getExchangeRate();
                if (rate != null) {
                  // The rate must be stored before the label is updated, because the label text
                  // goes through viewModel.rate, which reads this property.
                  viewModel.exchangeRateProperty().set(rate);
                  updateExchangeRateInfo(rate);
                } else {
                  viewModel.exchangeRateProperty().set(null);
                  AlertUtil.alertExchangeRateNotFound(currency.getCurrencyCode(), getOwner());
                }
              } else {
                exchangeRate.setText("1.00");
              }
            });

    recordButton.setOnAction(actionEvent -> createTransaction());
  }

  /**
   * Shows both directions of the stored rate. A rate from A to B of 2.5 shows A with 2.5 and B
   * with 0.4, each formatted by CurrencyUtil and joined by " <-> ".
   */
  private void updateExchangeRateInfo(ExchangeRate rate) {
    String from = createExchangeRateInfo(rate.getFromCurrencyId());
    String to = createExchangeRateInfo(rate.getToCurrencyId());
    exchangeRate.setText(String.join(" <-> ", from, to));
  }

  /**
   * A currency id unknown to the parameter data gives an empty string, leaving that side of the
   * label blank.
   */
  private String createExchangeRateInfo(String currencyId) {
    Currency c = viewModel.parameter().getCurrency(currencyId);
    if (c != null) {
      return c.getCurrencyCode()
          + ": "
          + CurrencyUtil.format(viewModel.rate(currencyId), 9);
    }
    return "";
  }

  @Override
  public InOutFlowVM getViewModel() {
    return viewModel;
  }

  @Override
  public void resetForm() {
    // Clears the inputs the view model does not own, then its per-entry fields. Unchecking refund
    // also resets the view model's flag through its binding.
    refund.setSelected(false);
    customerSearch.setText("");
    supplierSearch.setText("");
    viewModel.clearFormData();
  }

  @Override
  public void refresh() {}

  /**
   * Processing is switched on before sending. It is switched off after a successful result that
   * carries a transaction or a container, or by the error alert; an empty response leaves it on.
   */
  private void createTransaction() {
    try {
      uiModule().processingProperty().set(true);
      Callback<Transaction> callback =
          new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
              // The created transaction is looked up under the signal's target key. When it is
              // absent, the response is read as a container holding several DTOs.
              Transaction value = (Transaction) message.dtoMap().get(message.signal().getTarget());
              if (value != null) {
                // List, view-model and chart updates are posted to the FX thread, since they touch
                // observable lists shown in controls.
                Platform.runLater(
                    () -> {
                      viewModel.org().getTransactionList().add(value);
                      viewModel.onItemCreated(value, message);
                      InOutFlowView.this.onItemCreated(value);
                      uiModule().processingProperty().set(false);
                    });
              } else {
                Container container =
                    (Container) message.dtoMap().get(DTOType.CONTAINER);
                if (container != null) {

                  // Each DTO gets its own runLater task, and entries that are not transactions are
                  // skipped. runLater runs tasks in posting order, so the task that clears
                  // processing runs only after every transaction has been added.
                  container
                      .getDtoSet()
                      .forEach(
                          dto ->
                              Platform.runLater(
                                  () -> {
                                    if (dto
                                        instanceof
                                        Transaction
                                            transaction) {
                                      viewModel
                                          .org()
                                          .getTransactionList()
                                          .add(transaction);
                                      viewModel.onItemCreated(
                                          transaction,
                                          message);
                                      InOutFlowView.this
                                          .onItemCreated(
                                              transaction);
                                    }
                                  }));
                  Platform.runLater(
                      () -> uiModule().processingProperty().set(false));
                }
              }
            }

            @Override
            public void onError(String message) {
              // The error is only shown as an alert on the FX thread, and the transaction list is
              // left unchanged.
              Platform.runLater(() -> AlertUtil.alertErrorOnCreateItem(message, getOwner()));
            }
          };
      create(callback);
    } catch (Exception e) {
      // An exception raised while building or sending is printed and not shown to the user.
      e.printStackTrace();
    }
  }

  @Override
  public void onItemCreated(Transaction item) {
    // The chart is optional; it is refreshed only after setChart has supplied it and a transaction
    // was actually created.
    if (item != null && chart != null) {
      chart.refresh();
    }
  }

  public void setChart(InOutFlowChartView chart) {
    this.chart = chart;
  }
}
