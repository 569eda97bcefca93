/*
 * Holds the state of a sales dashboard: the selected year and month, four BigDecimal totals
 * exposed as properties, the list of months to choose from, and two caches of sales headers and
 * monthly summaries keyed by an integer. initializeData fills the month list and registers a
 * listener that empties both caches whenever a different, non-null organization is selected, so
 * data from one organization is not shown for another. Code that uses this view model reads and
 * fills the properties and caches through the accessors; selection, creation and form clearing do
 * nothing here.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.report.SalesSummary;
import com.zalvotor.model.dto.org.report.SalesSummaryHeader;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOViewModel;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.time.Month;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SalesDashboardVM implements ViewModel, DTOViewModel<SalesSummary> {

    private final IntegerProperty selectedYear = new SimpleIntegerProperty();

    private final ObjectProperty<Month> selectedMonth = new SimpleObjectProperty<>();

    /**
     * Each total starts as null until the code using this view model sets it.
     */
    private final ObjectProperty<BigDecimal> totalCost = new SimpleObjectProperty<>();

    private final ObjectProperty<BigDecimal> totalSalesAmount = new SimpleObjectProperty<>();

    private final ObjectProperty<BigDecimal> grossProfit = new SimpleObjectProperty<>();

    private final ObjectProperty<BigDecimal> operationalExpense = new SimpleObjectProperty<>();

    private final ObservableList<Month> monthList = FXCollections.observableArrayList();

    private final Map<Integer, SalesSummaryHeader> headerMap = new HashMap<>();

    /**
     * For each integer key, the EnumMap holds at most one SalesSummary per Month and iterates them
     * in calendar order from January to December.
     */
    private final Map<Integer, EnumMap<Month, SalesSummary>> salesReportMap = new HashMap<>();

    @Override
    public void initializeData() {
        // Month.values() adds the twelve months in calendar order.
        monthList.addAll(Month.values());
        org().selectedOrganizationProperty().addListener((observable, old, newVal) -> {
            // Clearing happens only when a new organization is set; when the selection becomes
            // null, the caches keep the previous organization's data until another organization is
            // chosen.
            if (newVal != null) {
                headerMap.clear();
                salesReportMap.clear();
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.SALES_SUMMARY;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public SalesSummary getSelectedItem() {
        // Always null: the dashboard has no selectable item.
        return null;
    }

    @Override
    public SalesSummary updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<SalesSummary> callback) {

    }

    @Override
    public void clearFormData() {

    }

    public IntegerProperty selectedYearProperty() {
        return selectedYear;
    }

    public ObjectProperty<Month> selectedMonthProperty() {
        return selectedMonth;
    }

    public ObjectProperty<BigDecimal> totalCostProperty() {
        return totalCost;
    }

    public ObjectProperty<BigDecimal> totalSalesAmountProperty() {
        return totalSalesAmount;
    }

    public ObjectProperty<BigDecimal> grossProfitProperty() {
        return grossProfit;
    }

    public ObjectProperty<BigDecimal> operationalExpenseProperty() {
        return operationalExpense;
    }

    public ObservableList<Month> getMonthList() {
        return monthList;
    }

    public Map<Integer, SalesSummaryHeader> getHeaderMap() {
        return headerMap;
    }

    public Map<Integer, EnumMap<Month, SalesSummary>> getSalesReportMap() {
        return salesReportMap;
    }

}
