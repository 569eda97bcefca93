/*
 * Builds a line chart with four named series: purchases, sales, cash inflow and cash outflow. It
 * exposes each series so the dashboard can clear and refill its points. The series are created and
 * added to the chart only in initialize, so the getters return null until the FXML has loaded.
 */
package com.zalvotor.ui.view.org.report;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;

public class SalesLineChartView implements FxmlView<SalesLineChartVM> {

    @FXML
    private LineChart<String, Number> lineChart;

    private XYChart.Series<String, Number> purchaseSeries;
    private XYChart.Series<String, Number> salesSeries;
    private XYChart.Series<String, Number> cashInflowSeries;
    private XYChart.Series<String, Number> cashOutflowSeries;

    @InjectViewModel
    private SalesLineChartVM viewModel;

    @FXML
    public void initialize() {
        // Series names come from i18n keys. The order in which the series are added is the order
        // they have in the chart's data list.
        this.purchaseSeries = new XYChart.Series<>();
        this.purchaseSeries.setName(MvvmFX.i18n("SalesLineChartView.purchase"));

        this.salesSeries = new XYChart.Series<>();
        this.salesSeries.setName(MvvmFX.i18n("SalesLineChartView.sales"));

        this.cashInflowSeries = new XYChart.Series<>();
        this.cashInflowSeries.setName(MvvmFX.i18n("SalesLineChartView.cashInflow"));

        this.cashOutflowSeries = new XYChart.Series<>();
        this.cashOutflowSeries.setName(MvvmFX.i18n("SalesLineChartView.cashOutflow"));

        this.lineChart.getData().add(this.purchaseSeries);
        this.lineChart.getData().add(this.salesSeries);
        this.lineChart.getData().add(this.cashInflowSeries);
        this.lineChart.getData().add(this.cashOutflowSeries);
    }

    public SalesLineChartVM getViewModel() {
        return viewModel;
    }

    /**
     * Points use a month label as the category and an amount as the value. Callers clear and
     * refill these series themselves.
     */
    public XYChart.Series<String, Number> getPurchaseSeries() {
        return purchaseSeries;
    }

    public XYChart.Series<String, Number> getSalesSeries() {
        return salesSeries;
    }

    public XYChart.Series<String, Number> getCashInflowSeries() {
        return cashInflowSeries;
    }

    public XYChart.Series<String, Number> getCashOutflowSeries() {
        return cashOutflowSeries;
    }
}
