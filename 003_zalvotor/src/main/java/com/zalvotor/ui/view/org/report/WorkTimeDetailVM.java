/*
 * Keeps the organization's work time list and a filtered view that holds only entries whose member
 * id equals the selected member's id. Once initializeData has run, changing selectedMember
 * re-filters the list, and with no member selected the list is empty. Selection, update, create
 * and clear do nothing or return null.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class WorkTimeDetailVM implements ViewModel, DTOListVM<WorkTime> {

    /**
     * Changing this property re-filters the list after initializeData has bound the predicate.
     */
    private final ObjectProperty<Member> selectedMember = new SimpleObjectProperty<>();
    private final FilteredList<WorkTime> filterableWorkTimeList;

    public WorkTimeDetailVM() {
        // The filtered list wraps the shared list from getDataList. Until initializeData binds a
        // predicate it is null, so every entry passes.
        filterableWorkTimeList = new FilteredList<>(getDataList());
    }

    @Override
    public void initializeData() {
        ObjectProperty<Predicate<WorkTime>> filter = new SimpleObjectProperty<>();
        // The binding builds a new predicate whenever selectedMember changes, and that new
        // predicate makes the FilteredList evaluate its entries again.
        filter.bind(Bindings.createObjectBinding(() ->
                        (workTime -> selectedMember.get() != null && selectedMember.get().getId().equals(workTime.getMemberId())),
                selectedMember));
        filterableWorkTimeList.predicateProperty().bind(filter);
    }

    @Override
    public ObservableList<WorkTime> getDataList() {
        // The list is the organization's own work time list and is shared with anything else that
        // reads org().
        return org().getWorkTimeList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WORK_TIME;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public WorkTime getSelectedItem() {
        return null;
    }

    @Override
    public WorkTime updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<WorkTime> callback) {
    }

    @Override
    public void clearFormData() {
    }

    public ObjectProperty<Member> selectedMemberProperty() {
        return selectedMember;
    }

    public FilteredList<WorkTime> getFilterableWorkTimeList() {
        return filterableWorkTimeList;
    }
}
