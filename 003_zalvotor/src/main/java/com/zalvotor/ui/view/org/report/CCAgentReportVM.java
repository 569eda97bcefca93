/*
 * Holds the state behind the member sales report: the chosen member, the bundle rows, and the
 * monthly reports for each bundle, which CCAgentReportView fills from streamed replies. The
 * selection and create methods here return null or do nothing, so this view model only backs a
 * read-only list.
 */
package com.zalvotor.ui.view.org.report;

import static javafx.collections.FXCollections.observableArrayList;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.report.CCAgentReport;
import com.zalvotor.model.dto.signaling.SignalingType.Tag;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.time.Month;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

public class CCAgentReportVM implements ViewModel, DTOListVM<Bundle> {
    /**
     * Follows the report view's combo box through a one-way binding set up in that view.
     */
    private final ObjectProperty<Member> ccAgent = new SimpleObjectProperty<>();
    private final ObservableList<Bundle> bundleList = observableArrayList();
    /**
     * Keyed by bundle id; each EnumMap holds at most one report per month and iterates in calendar
     * order.
     */
    private final Map<String, EnumMap<Month, CCAgentReport>> agentReportMap = new HashMap<>();

    @Override
    public void initializeData() {

    }

    @Override
    public ObservableList<Bundle> getDataList() {
        return bundleList;
    }

    @Override
    public DTOType getModelType() {
        return DTOType.CC_AGENT_REPORT;
    }

    @Override
    public Tag getTag() {
        return Tag.ORG;
    }

    @Override
    public Bundle getSelectedItem() {return null;}

    @Override
    public Bundle updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<Bundle> callback) {}

    @Override
    public void clearFormData() {
        // Map and list are cleared together so no bundle row is left whose monthly reports were
        // dropped.
        agentReportMap.clear();
        getDataList().clear();
    }

    public ObjectProperty<Member> ccAgentProperty() {
        return ccAgent;
    }

    public Map<String, EnumMap<Month, CCAgentReport>> getAgentReportMap() {
        return agentReportMap;
    }

}
