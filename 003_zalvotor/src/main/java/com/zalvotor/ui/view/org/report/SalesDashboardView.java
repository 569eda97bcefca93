/*
 * Shows a yearly sales dashboard. Picking a year clears cached figures and requests that year's
 * monthly sales summaries, which arrive in several streamed messages and are stored in the view
 * model by year and month. Picking a month narrows the totals and cash-flow sums to that month.
 * calculateProfit turns the cached summaries and the year's header into label values and purchase
 * and sales line series. showCashFlowChartSeries sums the linked transaction view's rows into
 * inflow and outflow series and into the operational expense that the net-profit binding
 * subtracts. The transaction view comes from setTransactionView and may be null, so each cash-flow
 * step checks for it first.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.report.SalesSummary;
import com.zalvotor.model.dto.org.report.SalesSummaryHeader;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.view.DTOView;
import com.zalvotor.ui.view.DTOViewModel;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.cashflow.InOutFlowChartVM;
import com.zalvotor.ui.view.org.cashflow.InOutFlowChartView;
import com.zalvotor.ui.view.org.cashflow.TransactionView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.math.BigDecimal;
import java.time.Month;
import java.time.Year;
import java.time.format.TextStyle;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

public class SalesDashboardView extends ToolBarView implements FxmlView<SalesDashboardVM>, DTOView<SalesSummary> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private ComboBox<Integer> reportYear;
    @FXML
    private ComboBox<Month> month;

    @FXML
    private Label totalCost;
    @FXML
    private Label totalSalesAmount;
    @FXML
    private Label grossProfit;
    @FXML
    private Label netProfit;
    @FXML
    private Label credit;
    @FXML
    private Label debt;
    @FXML
    private Label totalStockValue;
    @FXML
    private Label whiTax;
    @FXML
    private Label whoTax;

    @FXML
    private VBox chartBox;
    /**
     * The in/out flow chart is created in initialize; transactionView stays null until
     * setTransactionView is called from outside.
     */
    private InOutFlowChartView inOutFlowChartView;
    private SalesLineChartView salesLineChartView;
    private TransactionView transactionView;


    @InjectViewModel
    private SalesDashboardVM viewModel;

    @FXML
    public void initialize() {

        // The line chart must be loaded before any listener below can run, because calculateProfit
        // and clearCashFlowData use salesLineChartView without a null check.
        ViewTuple<SalesLineChartView, SalesLineChartVM> lineChartTuple = FluentViewLoader.fxmlView(SalesLineChartView.class).load();
        this.salesLineChartView = lineChartTuple.getCodeBehind();
        this.chartBox.getChildren().add(lineChartTuple.getView());

        ViewTuple<InOutFlowChartView, InOutFlowChartVM> cashFlowChartTuple = FluentViewLoader.fxmlView(InOutFlowChartView.class).load();
        this.inOutFlowChartView = cashFlowChartTuple.getCodeBehind();
        this.chartBox.getChildren().add(cashFlowChartTuple.getView());

        this.initToolBar(toolBar);
        // This dashboard only reads data, so create, update and delete are hidden and unmanaged so
        // they take no layout space; their handlers below are empty.
        this.createButton().setManaged(false);
        this.createButton().setVisible(false);
        this.updateButton().setManaged(false);
        this.updateButton().setVisible(false);
        this.deleteButton().setManaged(false);
        this.deleteButton().setVisible(false);

        // Once bound, the view model's year and month follow the combo boxes, and setting those
        // properties directly would throw, because JavaFX does not allow setting a bound property.
        this.viewModel.selectedYearProperty().bind(reportYear.getSelectionModel().selectedItemProperty());
        this.viewModel.selectedMonthProperty().bind(month.getSelectionModel().selectedItemProperty());

        this.month.setItems(viewModel.getMonthList());
        this.month.setConverter(new EnumStringConverter<>(Month.class));

        // Each BigDecimal in the view model is shown through the formatting converter. Setting
        // totalCost, totalSalesAmount or grossProfit in calculateProfit updates these labels.
        this.totalCost.textProperty().bindBidirectional(this.viewModel.totalCostProperty(), new BigDecimalFormattedStringConverter());
        this.totalSalesAmount.textProperty().bindBidirectional(this.viewModel.totalSalesAmountProperty(), new BigDecimalFormattedStringConverter());
        this.grossProfit.textProperty().bindBidirectional(this.viewModel.grossProfitProperty(), new BigDecimalFormattedStringConverter());
        // net profit = gross profit minus operational expenses
        this.netProfit.textProperty().bind(
                Bindings.createStringBinding(() -> {
                    // Both properties are listed as dependencies, so the label is recomputed when
                    // either one changes. For example, a gross profit of 1000 and an operational
                    // expense of 250 show 750. A null expense shows the gross profit as it is, and
                    // a null gross profit shows "0.00".
                    if (this.viewModel.grossProfitProperty().isNotNull().get() && this.viewModel.operationalExpenseProperty().isNotNull().get()) {
                        return CurrencyUtil.format(this.viewModel.grossProfitProperty().get().subtract(this.viewModel.operationalExpenseProperty().get()));
                    } else if (this.viewModel.grossProfitProperty().isNotNull().get()) {
                        return CurrencyUtil.format(this.viewModel.grossProfitProperty().get());
                    } else {
                        return "0.00";
                    }
                }, this.viewModel.grossProfitProperty(), this.viewModel.operationalExpenseProperty()));

        // Adds one choice for each year from 2022 up to and including the current year.
        IntStream.rangeClosed(2022, Year.now().getValue()).boxed().forEach(reportYear.getItems()::add);
        // Cached summaries and the cash-flow series are cleared before the new request, so figures
        // from the previous year cannot mix with the new one. The transaction list is emptied and
        // given the new fiscal year before it is reloaded, so its listener only sums that year's
        // rows.
        this.viewModel.selectedYearProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                this.viewModel.clearFormData();
                this.clearCashFlowData();
                this.get(new GetRequest(0L, getQueryLimit(), null), new FiscalYear(newVal.intValue()));
                if (this.inOutFlowChartView != null) this.inOutFlowChartView.refresh();
                if (this.transactionView != null) {
                    this.transactionView.getViewModel().getDataList().clear();
                    this.transactionView.getViewModel().fiscalYearProperty().set(newVal.intValue());
                    this.transactionView.onActionRefresh();
                }
            }
        });

        // A month change needs no new request: totals are recomputed from the cached summaries and
        // the loaded transactions.
        this.viewModel.selectedMonthProperty().addListener((observable, old, month) -> {
            this.calculateProfit();
            this.showCashFlowChartSeries();
        });

        this.viewModel.initializeData();
    }

    /**
     * Sets the processing flag and sends the request through the inherited get(callback, request,
     * fiscalYear). Replies come in one or more messages, each handled by the callback below.
     */
    public void get(GetRequest request, FiscalYear fiscalYear) {
        try {
            this.uiModule().processingProperty().set(true);

            Callback<SalesSummary> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {

                    // A message with no response info, or one marked END_OF_STREAM, only ends
                    // loading: it clears the processing flag and recomputes the totals on the FX
                    // thread.
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> {
                            SalesDashboardView.this.uiModule().processingProperty().set(false);
                            SalesDashboardView.this.calculateProfit();
                        });
                        return;
                    }

                    SalesSummaryHeader header = (SalesSummaryHeader) message.dtoMap().get(DTOType.SALES_SUMMARY_HEADER);
                    Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);

                    // Cached maps and UI state are changed only inside Platform.runLater, the same
                    // thread that calculateProfit reads them on.
                    Platform.runLater(() -> {
                        // Each message replaces the header stored for the year, so the last header
                        // received is the one that is kept.
                        viewModel.getHeaderMap().put(fiscalYear.getYear(), header);

                        // The month map for a year is created on first use. A later summary for
                        // the same month overwrites the earlier one.
                        if (SalesDashboardView.this.viewModel.getSalesReportMap().containsKey(fiscalYear.getYear()) == false) {
                            SalesDashboardView.this.viewModel.getSalesReportMap().put(fiscalYear.getYear(), new EnumMap<>(Month.class));
                        }
                        if (container != null) {
                            container.getDtoSet().forEach(report -> {
                                if (report instanceof SalesSummary salesSummary) {
                                    SalesDashboardView.this.viewModel.getSalesReportMap().get(fiscalYear.getYear()).put(salesSummary.getMonth(), salesSummary);
                                }
                            });
                        }

                        // A DONE message ends loading in the same way as END_OF_STREAM, but only
                        // after its own summaries have been stored.
                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                            SalesDashboardView.this.uiModule().processingProperty().set(false);
                            SalesDashboardView.this.calculateProfit();
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };

            this.get(callback, request, fiscalYear);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums cost, sales, gross profit and both taxes over the cached months of the year shown in
     * the combo box. For example, take January with cost 100, sales 150 and profit 50, and
     * February with cost 200, sales 260 and profit 60. With no month selected, cost is 300 and
     * sales 410, but gross profit is taken from the header, not the summed 110. With February
     * selected, the figures are 200, 260 and 60.
     */
    private void calculateProfit() {
        BigDecimal cost = BigDecimal.ZERO;
        BigDecimal sales = BigDecimal.ZERO;
        BigDecimal profit = BigDecimal.ZERO;
        BigDecimal whiTax = BigDecimal.ZERO;
        BigDecimal whoTax = BigDecimal.ZERO;

        // The series are cleared first so that repeated calls do not append duplicate points.
        this.salesLineChartView.getPurchaseSeries().getData().clear();
        this.salesLineChartView.getSalesSeries().getData().clear();

        EnumMap<Month, SalesSummary> salesReportMap = this.viewModel.getSalesReportMap().get(reportYear.getValue());
        if (salesReportMap != null) {
            for (Map.Entry<Month, SalesSummary> entry : salesReportMap.entrySet()) {
                // totals only cover the selected month, if any
                if (this.viewModel.selectedMonthProperty().isNotNull().get() && this.viewModel.selectedMonthProperty().get() != entry.getKey()) continue;
                SalesSummary report = entry.getValue();
                cost = cost.add(report.getCost());
                sales = sales.add(report.getSalesAmount());
                profit = profit.add(report.getGrossProfit());
                whiTax = whiTax.add(report.getWhiTax());
                whoTax = whoTax.add(report.getWhoTax());
            }

            // An EnumMap iterates in calendar order, so points run from January onward. Every
            // cached month is plotted, whatever month is selected.
            salesReportMap.forEach((month, summary) -> {
                String monthLabel = month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
                this.salesLineChartView.getPurchaseSeries().getData().add(new XYChart.Data<>(monthLabel, summary.getCost()));
                this.salesLineChartView.getSalesSeries().getData().add(new XYChart.Data<>(monthLabel, summary.getSalesAmount()));
            });
        }

        this.viewModel.totalCostProperty().set(cost);
        this.viewModel.totalSalesAmountProperty().set(sales);
        this.whiTax.setText(CurrencyUtil.format(whiTax));
        this.whoTax.setText(CurrencyUtil.format(whoTax));

        // Without a header for the year, a default header supplies credit, debt, stock value and
        // whole-year gross profit.
        SalesSummaryHeader header = this.viewModel.getHeaderMap().getOrDefault(reportYear.getValue(), new SalesSummaryHeader());

        if (this.viewModel.selectedMonthProperty().isNotNull().get()) {
            this.viewModel.grossProfitProperty().set(profit);
        } else {
            this.viewModel.grossProfitProperty().set(header.getGrossProfit());
        }

        this.credit.setText(CurrencyUtil.format(header.getCredit()));
        this.debt.setText(CurrencyUtil.format(header.getDebt()));
        this.totalStockValue.setText(CurrencyUtil.format(header.getTotalStockValue()));
    }

    /**
     * Uses the rows currently loaded in the transaction view. Each row is counted under the month
     * of its creation time and skipped if it is outside the selected month.
     */
    private void showCashFlowChartSeries() {
        if (this.transactionView == null) return;

        BigDecimal operationalExpense = BigDecimal.ZERO;
        Map<Month, BigDecimal> monthlyOutFlowMap = new EnumMap<>(Month.class);
        Map<Month, BigDecimal> monthlyInFlowMap = new EnumMap<>(Month.class);

        for (Transaction tx : this.transactionView.getViewModel().getDataList()) {
            // prefer the exchanged amount when one is set
            BigDecimal amount;
            // The exchanged amount is used only when it is strictly positive. For example, an
            // exchange amount of 0 falls back to the plain amount.
            if (tx.getExchangeAmount() != null && tx.getExchangeAmount().compareTo(BigDecimal.ZERO) > 0) {
                amount = tx.getExchangeAmount();
            } else {
                amount = tx.getAmount();
            }

            Month month = TimeUtil.month(tx.getCreatedAt());

            if (this.viewModel.selectedMonthProperty().isNotNull().get() && this.viewModel.selectedMonthProperty().get() != month) continue;

            // Conversions are left out of both sums. Of the outflows, only those that
            // isOperationalExpense accepts add to the operational expense.
            if (tx.isConversion() == false && tx.isOutflow()) {
                BigDecimal monthlyOutFlow = monthlyOutFlowMap.getOrDefault(month, BigDecimal.ZERO);
                monthlyOutFlowMap.put(month, monthlyOutFlow.add(amount));

                if (this.isOperationalExpense(tx)) {
                    operationalExpense = operationalExpense.add(amount);
                }

            } else if (tx.isConversion() == false && tx.isInflow()) {
                BigDecimal monthlyInFlow = monthlyInFlowMap.getOrDefault(month, BigDecimal.ZERO);
                monthlyInFlowMap.put(month, monthlyInFlow.add(amount));
            }
        }

        // Resetting clears the old series and expense, so the chart holds only this pass's totals
        // before the new expense is set and feeds the net-profit binding.
        this.clearCashFlowData();
        this.viewModel.operationalExpenseProperty().set(operationalExpense);

        // EnumMap keys come in calendar order, so each series is plotted from the earliest month
        // that has transactions.
        monthlyOutFlowMap.forEach((monthKey, total) -> {
                    String monthLabel = monthKey.getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
                    this.salesLineChartView.getCashOutflowSeries().getData().add(new XYChart.Data<>(monthLabel, total));
                });

        monthlyInFlowMap.forEach((monthKey, total) -> {
                    String monthLabel = monthKey.getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
                    this.salesLineChartView.getCashInflowSeries().getData().add(new XYChart.Data<>(monthLabel, total));
                });
    }

    /**
     * Sets the operational expense to zero and empties both cash-flow series. It is called before
     * every reload and before each recomputation.
     */
    private void clearCashFlowData() {
        this.viewModel.operationalExpenseProperty().set(BigDecimal.ZERO);
        this.salesLineChartView.getCashOutflowSeries().getData().clear();
        this.salesLineChartView.getCashInflowSeries().getData().clear();
    }

    /**
     * A transaction counts only when its category is known, is not marked non-operational and is
     * not a VAT transfer. It must also have no owner, or an owner whose type is not SUPPLIER. For
     * example, a payment owned by a supplier is left out.
     */
    private boolean isOperationalExpense(Transaction tx) {
        TransactionCategory category = this.viewModel.org().getTransactionCategory(tx.getCategoryId());
        return category != null
                && category.isNonOperationalExpense() == false
                && category.isVatTransfer() == false
                && (tx.getOwnerId() == null || tx.getOwnerType() != Transaction.OwnerType.SUPPLIER);
    }

    @Override
    public DTOViewModel<SalesSummary> getViewModel() {
        return this.viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the month fires the month listener, which recomputes all figures for the whole
        // year.
        this.month.setValue(null);
    }

    /**
     * Does the same reload as the year listener for the year currently chosen, and does nothing if
     * no year is chosen.
     */
    @Override
    public void refresh() {
        if (this.reportYear.valueProperty().isNotNull().get()) {
            this.viewModel.clearFormData();
            this.clearCashFlowData();

            int year = this.reportYear.valueProperty().get();
            this.get(new GetRequest(0L, getQueryLimit(), null), new FiscalYear(year));

            if (this.inOutFlowChartView != null) this.inOutFlowChartView.refresh();

            if (this.transactionView != null) {
                this.transactionView.getViewModel().getDataList().clear();
                this.transactionView.getViewModel().fiscalYearProperty().set(year);
                this.transactionView.onActionRefresh();
            }
        }
    }

    @Override
    public void onActionCreate() {

    }

    @Override
    public void onActionUpdate() {

    }

    @Override
    public void onActionReset() {
        this.resetForm();
    }

    @Override
    public void onActionRefresh() {
        this.refresh();
    }

    @Override
    public void onActionDelete() {

    }

    /**
     * The transaction view calls showCashFlowChartSeries through this listener, so the cash-flow
     * series and the operational expense are rebuilt whenever it signals a change.
     */
    public void setTransactionView(TransactionView transactionView) {
        this.transactionView = transactionView;
        this.transactionView.setViewListener(this::showCashFlowChartSeries);
    }
}
