/*
 * Holds the state of the monthly work-time report: the org member list serves as its data list,
 * and a map from member id to per-month reports is filled by the report view as responses arrive
 * and read by its table cells. Selection and create are not used and return null or do nothing.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.report.WorkTimeReport;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.time.Month;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.ObservableList;

public class WorkTimeReportVM implements ViewModel, DTOListVM<Member> {

    /**
     * Keyed by member id; each EnumMap holds at most one report per month and iterates in calendar
     * order.
     */
    private final Map<String, EnumMap<Month, WorkTimeReport>> workTimeReportMap = new HashMap<>();

    public Map<String, EnumMap<Month, WorkTimeReport>> getWorkTimeReportMap() {
        return workTimeReportMap;
    }

    @Override
    public void initializeData() {}

    @Override
    public ObservableList<Member> getDataList() {
        return org().getMemberList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WORK_TIME_REPORT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Member getSelectedItem() {
        return null;
    }

    @Override
    public Member updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<Member> callback) {

    }

    @Override
    public void clearFormData() {
        // Only the hour map is cleared; the member list belongs to org() and is left as is.
        workTimeReportMap.clear();
    }
}
