/*
 * Holds the form state for status reports: a report date, the chosen status type and member, a
 * view of the reports filtered by the selected bundle, and a map of allowed status transitions.
 * initializeData adds a listener that copies a selected report's date into the form and binds the
 * filter to the selected bundle. create and updateAndGetSelectedItem turn the LocalDate into a
 * java.util.Date for midnight at the start of that day in the system zone. refresh builds the
 * transition map once, and StatusReportView reads it before creating.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.StatusReport;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;

import de.saxsys.mvvmfx.ViewModel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TreeItem;

public class StatusReportVM extends AppendableVM<StatusReport> implements ViewModel {

    /**
     * Bound both ways to the DatePicker in StatusReportView.
     */
    private final ObjectProperty<LocalDate> reportDate = new SimpleObjectProperty<>();
    private final ObjectProperty<TreeItem<StatusType>> selectedStatusType = new SimpleObjectProperty<>();
    private final ObjectProperty<Member> selectedMember = new SimpleObjectProperty<>();

    // Reports filtered by the currently selected bundle
    private final FilteredList<StatusReport> filterableDataList = new FilteredList<>(appendableList);
    // Allowed status transitions: from status id -> set of target status ids
    private final Map<String, Set<String>> statusTypeMapping = new HashMap<>();

    public ObjectProperty<LocalDate> reportDateProperty() {
        return reportDate;
    }

    public ObjectProperty<TreeItem<StatusType>> selectedStatusTypeProperty() {
        return selectedStatusType;
    }

    public ObjectProperty<Member> selectedMemberProperty() {
        return selectedMember;
    }

    public FilteredList<StatusReport> getFilterableDataList() {
        return filterableDataList;
    }

    public Map<String, Set<String>> getStatusTypeMapping() {
        return statusTypeMapping;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // Only a non-null selection is copied, so clearing the selection leaves the date field as
        // it was; the Date becomes a LocalDate in the system zone, which drops the time of day.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                reportDate.setValue(
                        LocalDate.ofInstant(newValue.getReportDate().toInstant(), ZoneId.systemDefault()));
            }
        });
        // The binding depends on selectedBundleProperty, so a bundle change rebuilds the predicate
        // and the FilteredList filters again; with no bundle every report passes, with bundle id
        // "b1" only reports whose bundleId equals "b1" stay.
        ObjectProperty<Predicate<StatusReport>> filter = new SimpleObjectProperty<>();
        filter.bind(Bindings.createObjectBinding(() ->
                        statusReport -> selectedBundleProperty().getValue() == null
                                || statusReport.getBundleId().equals(selectedBundleProperty().getValue().getId()),
                selectedBundleProperty()
        ));
        filterableDataList.predicateProperty().bind(filter);
    }

    /**
     * Later calls return early once the map has entries; if the parameter list is empty the map
     * stays empty and each refresh tries again. Pairs (A→B), (A→C), (B→A) give {A:{B,C}, B:{A}},
     * and a repeated pair collapses in the HashSet.
     */
    private void createStatusTypeMapping() {
        if (!statusTypeMapping.isEmpty()){
            return;
        }
        parameter().getStatusTypeMappingList().forEach(stm -> {
            if (statusTypeMapping.containsKey(stm.getFromStatusId())) {
                statusTypeMapping.get(stm.getFromStatusId()).add(stm.getToStatusId());
            } else {
                statusTypeMapping.put(stm.getFromStatusId(), new HashSet<>());
                statusTypeMapping.get(stm.getFromStatusId()).add(stm.getToStatusId());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.STATUS_REPORT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    /**
     * Writes the form date, and the member when one is chosen, into the selected report in place
     * and returns it, or returns null with no selection; expects reportDate to be set whenever an
     * item is selected, and leaves the status type unchanged.
     */
    @Override
    public StatusReport updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setReportDate(
                    Date.from(reportDate.getValue().atStartOfDay()
                            .atZone(ZoneId.systemDefault()).toInstant()));
            if (selectedMember.isNotNull().get()) {
                selectedListItem.getValue().setMemberId(selectedMember.getValue().getId());
            }
        }
        return selectedListItem.getValue();
    }

    /**
     * Expects bundle, date, status type and member all set, which the view's Create button
     * enforces; the new report goes out with the ORG tag, then the form is cleared.
     */
    @Override
    public void create(Callback<StatusReport> callback) {
        StatusReport type = new StatusReport();
        type.setBundleId(selectedBundle.get().getId());
        type.setReportDate(
                Date.from(reportDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())
        );
        type.setStatusTypeId(selectedStatusType.getValue().getValue().getId());
        type.setMemberId(selectedMember.getValue().getId());
        network().create(type, getTag(), callback);
        clearFormData();
    }

    /**
     * Only the date is reset; the chosen status type and member stay as they were.
     */
    @Override
    public void clearFormData() {
        reportDate.setValue(null);
    }

    public TreeItemRegistry<StatusType> getStatusTypeRegistry() {
        return parameter().getStatusTypeRegistry();
    }

    public void refresh() {
        createStatusTypeMapping();
    }
}
