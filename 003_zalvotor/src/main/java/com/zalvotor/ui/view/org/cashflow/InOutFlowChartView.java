/*
 * Shows cash-flow status per currency as either a bar chart or a table, switched by a toggle
 * group. refresh fetches TransactionStatus records through get(callback, request). On the FX
 * thread, the success callback rebuilds the view model's map and list and then calls refreshChart.
 * refreshChart draws inflow, outflow and net bars per currency, plus a total converted into the
 * base currency. The total is also appended to the table list, so refreshChart must run after the
 * list is refilled. A processing flag is raised while loading and lowered on a missing or
 * end-of-stream reply, or on a done reply.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.cashflow.TransactionStatus;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.view.DTOView;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;

public class InOutFlowChartView implements FxmlView<InOutFlowChartVM>, DTOView<TransactionStatus> {

    @FXML
    private ToggleGroup toggleGroup;

    @FXML
    private BarChart<String, Number> cashFlowChart;

    @FXML
    private TableView<TransactionStatus> statusTable;

    @InjectViewModel
    private InOutFlowChartVM viewModel;

    @FXML
    public void initialize() {
        // Binding managed to visible makes a hidden node give up its layout space, so only the
        // shown pane takes room; both start hidden until a toggle is picked.
        cashFlowChart.managedProperty().bind(cashFlowChart.visibleProperty());
        cashFlowChart.setVisible(false);
        statusTable.managedProperty().bind(statusTable.visibleProperty());
        statusTable.setVisible(false);

        // Toggle user data "0" shows the chart and any other value shows the table; a null toggle
        // (all deselected) leaves the current pane as it is.
        toggleGroup.selectedToggleProperty().addListener((observable, old, toggle) -> {
            if (toggle != null) {
                ToggleButton selected = (ToggleButton) toggle;
                String data = (String) selected.getUserData();
                if ("0".equals(data)) {
                    statusTable.setVisible(false);
                    cashFlowChart.setVisible(true);
                } else {
                    cashFlowChart.setVisible(false);
                    statusTable.setVisible(true);
                }
            }
        });
        // Selecting the first toggle fires the listener above, so the view opens with one pane
        // visible instead of both hidden.
        if (!toggleGroup.getToggles().isEmpty()) toggleGroup.getToggles().get(0).setSelected(true);
        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        String currency = MvvmFX.i18n("InOutFlowChartView.currency");
        TableColumn<TransactionStatus, String> col1 = new TableColumn<>(currency);
        col1.setMinWidth(210);
        // Shows the code from currencyCode rather than the raw id; the total row appended by
        // refreshChart passes its label through here too.
        col1.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(viewModel.currencyCode(param.getValue().getCurrencyId()));
            }
            return null;
        });
        String inAmount = MvvmFX.i18n("InOutFlowChartView.inAmount");
        TableColumn<TransactionStatus, BigDecimal> col2 = new TableColumn<>(inAmount);
        col2.setMinWidth(210);
        col2.setCellValueFactory(new PropertyValueFactory<>("inAmount"));
        col2.setCellFactory(column -> new CurrencyTableCell<>());
        String outAmount = MvvmFX.i18n("InOutFlowChartView.outAmount");
        TableColumn<TransactionStatus, BigDecimal> col3 = new TableColumn<>(outAmount);
        col3.setMinWidth(210);
        col3.setCellValueFactory(new PropertyValueFactory<>("outAmount"));
        col3.setCellFactory(column -> new CurrencyTableCell<>());
        String netAmount = MvvmFX.i18n("InOutFlowChartView.netAmount");
        TableColumn<TransactionStatus, BigDecimal> col4 = new TableColumn<>(netAmount);
        col4.setMinWidth(210);
        // Net is derived per row as in minus out, e.g. in 100 and out 40 gives 60.
        col4.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                TransactionStatus status = param.getValue();
                return new ReadOnlyObjectWrapper<>(status.getInAmount().subtract(status.getOutAmount()));
            }
            return null;
        });
        col4.setCellFactory(column -> new CurrencyTableCell<>());
        statusTable.getColumns().add(col1);
        statusTable.getColumns().add(col2);
        statusTable.getColumns().add(col3);
        statusTable.getColumns().add(col4);
        // The table shares the view model's list, so rows and the total added in get and
        // refreshChart show up without further wiring.
        statusTable.setItems(viewModel.getTransactionStatusList());
    }

    @Override
    public InOutFlowChartVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
    }

    @Override
    public void refresh() {
        get(new GetRequest(0L, getQueryLimit(), null));
    }

    /**
     * Each reply that carries a container replaces all data rather than appending to it.
     */
    private void get(GetRequest request) {
        try {
            uiModule().processingProperty().set(true);
            Callback<TransactionStatus> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    // No response info or an end-of-stream marker ends loading without touching
                    // the data.
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }
                    Container container =
                            (Container) message.dtoMap().get(DTOType.CONTAINER);
                    Platform.runLater(() -> {
                        if (container != null) {
                            // Both collections are cleared first so repeated refreshes, including
                            // the total row from the previous refreshChart, do not pile up.
                            getViewModel().getTransactionStatusMap().clear();
                            getViewModel().getTransactionStatusList().clear();
                            container.getDtoSet().forEach(dto -> {
                                if (dto instanceof TransactionStatus status) {
                                    // A later status with the same display code replaces the
                                    // earlier one in the map but both stay in the list.
                                    getViewModel().getTransactionStatusMap().put(getViewModel()
                                            .currencyCode(status.getCurrencyId()), status);
                                    getViewModel().getTransactionStatusList().add(status);
                                }
                            });
                            refreshChart();
                        }
                        // responseInfo cannot be null here because that case returned above; only
                        // a done reply lowers the flag, so other replies keep it raised.
                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(errorMessage, getOwner()));
                }
            };
            get(callback, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a base currency the chart is left cleared and empty.
     */
    private void refreshChart() {
        cashFlowChart.getData().clear();
        Currency baseCurrency = viewModel.org().baseCurrencyProperty().get();
        if (baseCurrency == null) return;

        XYChart.Series<String, Number> incomingSeries = new XYChart.Series<>();
        incomingSeries.setName(MvvmFX.i18n("InOutFlowChartView.inflow"));
        XYChart.Series<String, Number> outgoingSeries = new XYChart.Series<>();
        outgoingSeries.setName(MvvmFX.i18n("InOutFlowChartView.outflow"));

        XYChart.Series<String, Number> netSeries = new XYChart.Series<>();
        netSeries.setName(MvvmFX.i18n("InOutFlowChartView.net"));

        // A TreeSet orders the bars alphabetically by currency code.
        var currencies = new TreeSet<>(viewModel.getTransactionStatusMap().keySet()); // for sorting

        var baseInAmount = BigDecimal.ZERO;
        var baseOutAmount = BigDecimal.ZERO;
        var baseNetAmount = BigDecimal.ZERO;

        for (String currencyCode : currencies) {
            TransactionStatus status = viewModel.getTransactionStatusMap().get(currencyCode);
            if (status == null) continue;
            BigDecimal inAmount = status.getInAmount();
            BigDecimal outAmount = status.getOutAmount();
            BigDecimal netAmount = inAmount.subtract(outAmount);
            String currencyId = status.getCurrencyId();
            // Amounts join the total only when there is more than one currency or the single one
            // is not the base, so a lone base-currency entry gets no duplicate total bar.
            if (currencies.size() > 1 || viewModel.isNotBaseCurrency(baseCurrency, currencyId)) {
                if (viewModel.isNotBaseCurrency(baseCurrency, currencyId)) {
                    // If no rate exists, the method alerts and returns before any series is
                    // attached, leaving the chart empty and no total row in the table.
                    ExchangeRate exchangeRate = viewModel.getExchangeRate(baseCurrency, currencyId);
                    if (exchangeRate == null) {
                        AlertUtil.alertExchangeRateNotFound(currencyCode, getOwner());
                        return;
                    }
                    // Example: with base EUR, EUR at in 100 and out 40, and USD at in 50 and out
                    // 10 with a USD to EUR rate of 0.5, USD adds 25, 5 and 20. The totals become
                    // in 125, out 45 and net 80.
                    baseInAmount = baseInAmount.add(viewModel.calculateExchangeAmount(inAmount, exchangeRate, currencyId));
                    baseOutAmount = baseOutAmount.add(viewModel.calculateExchangeAmount(outAmount, exchangeRate, currencyId));
                    baseNetAmount = baseNetAmount.add(viewModel.calculateExchangeAmount(netAmount, exchangeRate, currencyId));
                } else {
                    baseInAmount = baseInAmount.add(inAmount);
                    baseOutAmount = baseOutAmount.add(outAmount);
                    baseNetAmount = baseNetAmount.add(netAmount);
                }
            }
            XYChart.Data<String, Number> inData = new XYChart.Data<>(currencyCode, inAmount);
            XYChart.Data<String, Number> outData = new XYChart.Data<>(currencyCode, outAmount);
            XYChart.Data<String, Number> netData = new XYChart.Data<>(currencyCode, netAmount);
            incomingSeries.getData().add(inData);
            outgoingSeries.getData().add(outData);
            netSeries.getData().add(netData);

            addTooltip(inAmount, inData, MvvmFX.i18n("InOutFlowChartView.inflow"), currencyCode, "#2ecc71");
            addTooltip(outAmount, outData, MvvmFX.i18n("InOutFlowChartView.outflow"), currencyCode, "#e74c3c");
            addTooltip(netAmount, netData, MvvmFX.i18n("InOutFlowChartView.net"), currencyCode, "#123456");
        }
        // The total bar and row appear only when converted inflow or outflow is positive; the
        // label fills the localized total pattern with the base currency code.
        if (baseInAmount.compareTo(BigDecimal.ZERO) > 0 || baseOutAmount.compareTo(BigDecimal.ZERO) > 0) {
            String currencyCode = String.format(MvvmFX.i18n("InOutFlowChartView.total"), baseCurrency.getCurrencyCode());
            XYChart.Data<String, Number> inData = new XYChart.Data<>(currencyCode, baseInAmount);
            XYChart.Data<String, Number> outData = new XYChart.Data<>(currencyCode, baseOutAmount);
            XYChart.Data<String, Number> netData = new XYChart.Data<>(currencyCode, baseNetAmount);

            addTooltip(baseInAmount, inData, MvvmFX.i18n("InOutFlowChartView.inflow"), currencyCode, "#2ecc71");
            addTooltip(baseOutAmount, outData, MvvmFX.i18n("InOutFlowChartView.outflow"), currencyCode, "#e74c3c");
            addTooltip(baseNetAmount, netData, MvvmFX.i18n("InOutFlowChartView.net"), currencyCode, "#123456");

            incomingSeries.getData().add(inData);
            outgoingSeries.getData().add(outData);
            netSeries.getData().add(netData);

            // The label doubles as the currency id of this synthetic status; it goes into the list
            // only, not the map.
            var baseStatus = new TransactionStatus(currencyCode, baseInAmount, baseOutAmount);
            viewModel.getTransactionStatusList().add(baseStatus);
        }
        // Series are attached last, after every tooltip listener is registered, so the listeners
        // see the bar nodes the chart creates for the data.
        cashFlowChart.getData().add(incomingSeries);
        cashFlowChart.getData().add(outgoingSeries);
        cashFlowChart.getData().add(netSeries);
    }

    /**
     * Bar nodes are created only once the chart holds the data, so styling waits on nodeProperty.
     * Each new node gets a tooltip with the bar name, currency and formatted amount, plus its fill
     * colour.
     */
    private void addTooltip(BigDecimal amount, XYChart.Data<String, Number> chartData,
                            String barName, String currency, String color) {
        chartData.nodeProperty().addListener((observable, oldNode, newNode) -> {
            if (newNode != null) {
                Tooltip.install(newNode, new Tooltip(String.format("%s %s: %s", barName, currency,
                        CurrencyUtil.format(amount))));
                newNode.setStyle(String.format("-fx-bar-fill: %s;", color));
            }
        });
    }
}
