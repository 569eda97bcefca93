/*
 * Holds the state of a sales report screen: the selected year and month, the month choices,
 * per-year bundle lists, and sales reports and warehouse statuses keyed first by a string and then
 * by year. All cached data is emptied on clearFormData and whenever a non-null organization is
 * selected. Per-year bundle lists are cleared in place rather than removed, so lists already
 * handed out by getDataList(Integer) stay the same objects. The generic list accessors return
 * null, so data is reached through the per-year accessors.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.report.SalesReport;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.time.Month;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SalesReportVM implements ViewModel, DTOListVM<Bundle> {

    private final IntegerProperty selectedYear = new SimpleIntegerProperty();
    private final ObjectProperty<Month> selectedMonth = new SimpleObjectProperty<>();

    private final ObservableList<Month> monthList = FXCollections.observableArrayList();
    private final Map<Integer, ObservableList<Bundle>> bundleMap = new HashMap<>();

    /**
     * Keyed by a string, then by fiscal year, then by month in an EnumMap, so each year's reports
     * iterate in calendar order.
     */
    private final Map<String, Map<Integer, EnumMap<Month, SalesReport>>> salesReportMap = new HashMap<>();
    private final Map<String, Map<Integer, WarehouseStatus>> warehouseStatusMap = new HashMap<>();

    @Override
    public void initializeData() {

        this.monthList.addAll(Month.values());

        // Switching organization drops every cached entry so data from the previous organization
        // is never shown; a null selection leaves the cache as it is.
        this.org().selectedOrganizationProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                bundleMap.values().forEach(List::clear);
                salesReportMap.clear();
                warehouseStatusMap.clear();
            }
        });
    }

    @Override
    public ObservableList<Bundle> getDataList() {
        return null;
    }

    @Override
    public DTOType getModelType() {
        return DTOType.SALES_REPORT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Bundle getSelectedItem() {
        return null;
    }

    @Override
    public Bundle updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<Bundle> callback) {

    }

    @Override
    public void clearFormData() {
        bundleMap.values().forEach(List::clear);
        salesReportMap.clear();
        warehouseStatusMap.clear();
    }

    /**
     * Creates an empty observable list the first time a year is asked for; later calls with the
     * same year return that same list.
     */
    public ObservableList<Bundle> getDataList(Integer fiscalYear) {
        if (bundleMap.containsKey(fiscalYear) == false) bundleMap.put(fiscalYear, FXCollections.observableArrayList());
        return bundleMap.get(fiscalYear);
    }

    public IntegerProperty selectedYearProperty() {
        return selectedYear;
    }

    public ObjectProperty<Month> selectedMonthProperty() {
        return selectedMonth;
    }

    public ObservableList<Month> getMonthList() {
        return monthList;
    }

    public Map<Integer, ObservableList<Bundle>> getBundleMap() {
        return bundleMap;
    }

    public Map<String, Map<Integer, EnumMap<Month, SalesReport>>> getSalesReportMap() {
        return salesReportMap;
    }

    public Map<String, Map<Integer, WarehouseStatus>> getWarehouseStatusMap() {
        return warehouseStatusMap;
    }
}
