/*
 * Drives a transaction list screen that shows inflow, outflow and conversion editors in tabs, with
 * a chart they share, above a sortable table of transactions. The fiscal year, date range,
 * category and currency controls are bound to TransactionVM, and so are the four total labels. The
 * table's selection drives the view model's selected item, and that item is bound into each editor
 * so all three show the same row. initialize needs the injected FXML fields and view model, and it
 * calls initializeData only after every binding is in place. New data loads and deletions of a
 * non-null item refresh the chart, and a data load with new items also notifies an optional
 * listener.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.util.ExcelUtil;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.CurrencyCodeStringConverter;
import com.zalvotor.ui.util.converter.TransactionCategoryStringConverter;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.ViewListener;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.time.Year;
import java.util.stream.IntStream;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class TransactionView extends ToolBarView implements FxmlView<TransactionVM>, DTOListView<Transaction> {
    @FXML
    private ToolBar toolBar;
    @FXML
    private Tab inflowTab;
    @FXML
    private Tab outflowTab;
    @FXML
    private Tab conversionTab;
    @FXML
    private DatePicker fromDate;
    @FXML
    private DatePicker toDate;
    @FXML
    private ComboBox<Number> fiscalYear;
    @FXML
    private ComboBox<TransactionCategory> category;
    @FXML
    private ComboBox<Currency> currency;
    @FXML
    private Label startTotal;
    @FXML
    private Label inAmount;
    @FXML
    private Label outAmount;
    @FXML
    private Label endTotal;
    @FXML
    private HBox amountBox;
    @FXML
    private VBox detailBox;
    @FXML
    private TableView<Transaction> itemTable;

    /**
     * These three editors are instances of the same view class, loaded separately, and differ only
     * in the transaction type set on their view models.
     */
    private InOutFlowView inflow;
    private InOutFlowView outflow;
    private InOutFlowView converter;
    private InOutFlowChartView chart;

    private ViewListener viewListener;

    @InjectViewModel
    private TransactionVM viewModel;

    @FXML
    public void initialize() {
        // Each editor's selected transaction is bound one-way to the list's selected item.
        // Choosing a table row therefore reaches all three tabs at once.
        var inflowTuple = FluentViewLoader.fxmlView(InOutFlowView.class).load();
        inflow = inflowTuple.getCodeBehind();
        inflowTab.setContent(inflowTuple.getView());
        inflow.getViewModel().selectedTransactionProperty().bind(viewModel.selectedListItemProperty());
        inflow.getViewModel().transactionTypeProperty().set(Transaction.TransactionType.INFLOW);
        var outflowTuple = FluentViewLoader.fxmlView(InOutFlowView.class).load();
        outflow = outflowTuple.getCodeBehind();
        outflowTab.setContent(outflowTuple.getView());
        outflow.getViewModel().selectedTransactionProperty().bind(viewModel.selectedListItemProperty());
        outflow.getViewModel().transactionTypeProperty().set(Transaction.TransactionType.OUTFLOW);
        var converterTuple = FluentViewLoader.fxmlView(InOutFlowView.class).load();
        converter = converterTuple.getCodeBehind();
        conversionTab.setContent(converterTuple.getView());
        converter.getViewModel().selectedTransactionProperty().bind(viewModel.selectedListItemProperty());
        // The conversion tab is given CONVERSION_OUT as its type, so its editor works from the
        // outgoing side of a conversion.
        converter.getViewModel().transactionTypeProperty().set(Transaction.TransactionType.CONVERSION_OUT);

        var chartTuple = FluentViewLoader.fxmlView(InOutFlowChartView.class).load();
        chart = chartTuple.getCodeBehind();
        detailBox.getChildren().add(chartTuple.getView());

        // All three editors get the same chart instance, so a change made in any tab can refresh
        // the one chart below them.
        inflow.setChart(chart);
        outflow.setChart(chart);
        converter.setChart(chart);

        // Binding managed to visible takes the hidden create and update buttons out of the toolbar
        // layout, so they leave no empty gap. Delete stays disabled while no row is selected.
        initToolBar(toolBar);
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // Once this binding is made, the table selection is the only source of the selected item;
        // JavaFX refuses a direct set on a bound property.
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());
        // The binding is bidirectional, so the view model can also push a year into the combo box.
        viewModel.fiscalYearProperty().bindBidirectional(fiscalYear.valueProperty());
        // The list holds every year from 2022 through the current year inclusive; in 2024, for
        // example, it holds 2022, 2023 and 2024.
        IntStream.rangeClosed(2022, Year.now().getValue()).boxed().forEach(fiscalYear.getItems()::add);
        // Choosing a non-null year empties the loaded list. Clearing the year to null leaves the
        // list as it is.
        viewModel.fiscalYearProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                viewModel.getDataList().clear();
            }
        });
        // The date pickers drive the view model one-way, so resetForm clears the dates through the
        // pickers and not through the view model.
        viewModel.fromDateProperty().bind(fromDate.valueProperty());
        viewModel.toDateProperty().bind(toDate.valueProperty());
        viewModel.categoryProperty().bindBidirectional(category.valueProperty());
        // Category and currency choices come from the organisation and parameter lists. The
        // converters decide the text each choice shows.
        category.setItems(viewModel.org().getTransactionCategoryList());
        category.setConverter(new TransactionCategoryStringConverter());
        viewModel.currencyProperty().bindBidirectional(currency.valueProperty());
        currency.setItems(viewModel.parameter().getCurrencyList());
        currency.setConverter(new CurrencyCodeStringConverter());
        // Each total is a BigDecimal in the view model, turned into label text by the formatting
        // converter.
        startTotal.textProperty().bindBidirectional(viewModel.startTotalProperty(), new BigDecimalFormattedStringConverter());
        inAmount.textProperty().bindBidirectional(viewModel.inAmountProperty(), new BigDecimalFormattedStringConverter());
        outAmount.textProperty().bindBidirectional(viewModel.outAmountProperty(), new BigDecimalFormattedStringConverter());
        endTotal.textProperty().bindBidirectional(viewModel.endTotalProperty(), new BigDecimalFormattedStringConverter());
        // The totals box is shown only while a currency is selected. Because managed follows
        // visible, the box also gives up its layout space when hidden.
        amountBox.managedProperty().bind(amountBox.visibleProperty());
        amountBox.visibleProperty().bind(viewModel.currencyProperty().isNotNull());

        initTable();

        // This call comes last so that any values it loads flow through the bindings set up above.
        viewModel.initializeData();
    }

    @Override
    protected void initToolBar(ToolBar toolBar) {
        super.initToolBar(toolBar);

        // The tooltip appears after a 500 ms hover.
        Duration duration = new Duration(500);
        var downloadButton = new Button();
        var tooltip = new Tooltip("Download");
        tooltip.setShowDelay(duration);
        downloadButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-cloud-download");
        downloadButton.setGraphic(icon);
        // The button is disabled while the downloadExcel call runs and is enabled again when the
        // call returns.
        downloadButton.setOnAction(event -> {
            downloadButton.setDisable(true);
            downloadExcel();
            downloadButton.setDisable(false);
        });
        toolBar.getItems().add(downloadButton);
    }

    /**
     * Columns built with PropertyValueFactory read the bean property of the given name. The other
     * columns turn ids into display text through lookups in the view model, and give an empty cell
     * when the row or the lookup result is null.
     */
    private void initTable() {
        String transactionType = MvvmFX.i18n("TransactionView.transactionType");
        TableColumn<Transaction, Transaction.TransactionType> col1 = new TableColumn<>(transactionType);
        col1.setMinWidth(120);
        col1.setCellValueFactory(
                new PropertyValueFactory<>("transactionType"));

        String amount = MvvmFX.i18n("TransactionView.amount");
        TableColumn<Transaction, BigDecimal> col2 = new TableColumn<>(amount);
        col2.setMinWidth(210);
        col2.setCellValueFactory(
                new PropertyValueFactory<>("amount"));
        col2.setCellFactory(column -> new CurrencyTableCell<>());

        String currencyCN = MvvmFX.i18n("TransactionView.currency");
        TableColumn<Transaction, String> col3 = new TableColumn<>(currencyCN);
        col3.setMinWidth(90);
        col3.setCellValueFactory(
                param -> {
                    if (param.getValue() != null) {
                        Currency currency = viewModel.parameter().getCurrency(param.getValue().getCurrencyId());
                        if (currency != null) {
                            return new ReadOnlyObjectWrapper<>(currency.getCurrencyCode());
                        }
                    }
                    return null;
                });

        String exchangeAmount = MvvmFX.i18n("TransactionView.exchangeAmount");
        TableColumn<Transaction, BigDecimal> col4 = new TableColumn<>(exchangeAmount);
        col4.setMinWidth(210);
        col4.setCellValueFactory(
                new PropertyValueFactory<>("exchangeAmount"));
        col4.setCellFactory(column -> new CurrencyTableCell<>());

        String exchangeRate = MvvmFX.i18n("TransactionView.exchangeRate");
        TableColumn<Transaction, BigDecimal> col5 = new TableColumn<>(exchangeRate);
        col5.setMinWidth(210);
        col5.setCellValueFactory(
                new PropertyValueFactory<>("exchangeRate"));
        // The exchange rate column passes an explicit argument of 9 to CurrencyTableCell, unlike
        // the two amount columns, which use the no-argument cell.
        col5.setCellFactory(column -> new CurrencyTableCell<>(9));

        String exchangeCurrency = MvvmFX.i18n("TransactionView.exchangeCurrency");
        TableColumn<Transaction, String> col6 = new TableColumn<>(exchangeCurrency);
        col6.setMinWidth(150);
        col6.setCellValueFactory(
                param -> {
                    if (param.getValue() != null) {
                        Currency currency = viewModel.parameter().getCurrency(param.getValue().getExchangeCurrencyId());
                        if (currency != null) {
                            return new ReadOnlyObjectWrapper<>(currency.getCurrencyCode());
                        }
                    }
                    return null;
                });
        String categoryCN = MvvmFX.i18n("TransactionView.category");
        TableColumn<Transaction, String> categoryCol = new TableColumn<>(categoryCN);
        categoryCol.setMinWidth(180);
        categoryCol.setCellValueFactory(
                param -> {
                    if (param.getValue() != null) {
                        // The category id is resolved against the organisation's category list. A
                        // category that is not found leaves the cell empty, not the raw id.
                        TransactionCategory txCat = viewModel.org().getTransactionCategory(param.getValue().getCategoryId());
                        if (txCat != null) {
                            return new ReadOnlyObjectWrapper<>(txCat.getName());
                        }
                    }
                    return null;
                });

        String memberCN = MvvmFX.i18n("TransactionView.member");
        TableColumn<Transaction, String> col7 = new TableColumn<>(memberCN);
        col7.setMinWidth(120);
        col7.setCellValueFactory(
                param -> {
                    if (param.getValue() != null) {
                        // The creator's user id is mapped to a member, and only that member's
                        // first name is shown.
                        Member member = viewModel.org().getMemberForUser(param.getValue().getCreatedBy());
                        if (member != null) {
                            return new ReadOnlyObjectWrapper<>(member.getFirstName());
                        }
                    }
                    return null;
                });

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<Transaction, String> col8 = new TableColumn<>(createdAt);
        col8.setMinWidth(150);
        col8.setCellValueFactory(
                param -> {
                    if (param.getValue() != null) {
                        // The creation timestamp is formatted by TimeUtil.dateTime, so sorting on
                        // this column compares the formatted strings.
                        return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));
                    }
                    return null;
                });

        // The order in which columns are added sets the order in which they appear.
        itemTable.getColumns().add(col1);
        itemTable.getColumns().add(col2);
        itemTable.getColumns().add(col3);
        itemTable.getColumns().add(col4);
        itemTable.getColumns().add(col5);
        itemTable.getColumns().add(col6);
        itemTable.getColumns().add(categoryCol);
        itemTable.getColumns().add(col7);
        itemTable.getColumns().add(col8);

        // Wrapping the filterable list in a SortedList bound to the table's comparator lets column
        // header clicks re-sort the table view. The view model's underlying list order is left
        // unchanged.
        SortedList<Transaction> sortedList = new SortedList<>(viewModel.getFilterableTransactionList());
        itemTable.setItems(sortedList);
        sortedList.comparatorProperty().bind(itemTable.comparatorProperty());
    }

    private void downloadExcel() {
        // Passes the table itself, so the export takes its content from the table's columns and
        // items.
        ExcelUtil.download(itemTable, "Transaction", "in-out-flow-report", false);
    }

    @Override
    public TransactionVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first nulls the selected item, and through it each editor's
        // selected transaction, before the form data and the editors are reset. Clearing the
        // currency afterwards hides the totals box.
        itemTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
        inflow.resetForm();
        outflow.resetForm();
        converter.resetForm();
        fromDate.setValue(null);
        toDate.setValue(null);
        category.setValue(null);
        currency.setValue(null);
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

    @Override
    public void onItemDeleted(Transaction item) {
        // The chart is null until initialize has loaded it, and a null item triggers no refresh.
        if (item != null && chart != null) {
            chart.refresh();
        }
    }

    @Override
    public void onDataLoaded(int newItems) {
        // when new transactions were loaded, refresh the chart and notify the view listener
        if (newItems > 0) {
            if (chart != null) {
                chart.refresh();
            }
            if (viewListener != null) {
                viewListener.onEvent();
            }
        }
    }

    /**
     * The listener is optional; leaving it null only turns off the notification in onDataLoaded.
     */
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }
}
