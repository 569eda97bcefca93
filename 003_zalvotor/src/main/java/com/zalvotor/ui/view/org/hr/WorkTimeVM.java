/*
 * Holds the state for recording members coming and going: the selected member, that member's open
 * work time entry, and the name shown for the member. Creating an entry stamps the current start
 * instant and day of year for the selected member and sends it through network(). Finishing an
 * entry sets its end instant on the object itself. initializeData() must run before any selection,
 * because it adds the listener that copies names.
 */
package com.zalvotor.ui.view.org.hr;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.time.Instant;
import java.time.ZonedDateTime;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class WorkTimeVM implements ViewModel, DTOListVM<WorkTime> {
    private final StringProperty firstName = new SimpleStringProperty();
    private final StringProperty lastName = new SimpleStringProperty();
    private final ObjectProperty<Member> selectedMember = new SimpleObjectProperty<>();
    private final ObjectProperty<WorkTime> selectedListItem = new SimpleObjectProperty<>();

    public StringProperty firstNameProperty() {
        return firstName;
    }

    public StringProperty lastNameProperty() {
        return lastName;
    }

    public ObjectProperty<Member> selectedMemberProperty() {
        return selectedMember;
    }

    public ObjectProperty<WorkTime> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // A null selection is ignored, so after clearFormData() the last names stay in the
        // properties; the view hides them by binding its member box to a non-null selection.
        selectedMember.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                firstName.set(newValue.getFirstName());
                lastName.set(newValue.getLastName());
            }
        });
    }

    @Override
    public ObservableList<WorkTime> getDataList() {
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
        return selectedListItem.get();
    }

    @Override
    public WorkTime updateAndGetSelectedItem() {
        // Stamps the end time on the selected entry and returns it; with nothing selected it
        // changes nothing and returns null.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setEnd(Instant.now());
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<WorkTime> callback) {
        ZonedDateTime now = ZonedDateTime.now();
        WorkTime type = new WorkTime();
        type.setStart(now.toInstant());
        type.setDayOfYear(now.getDayOfYear());
        // Needs a selected member, or getId() throws; the view disables the coming button while no
        // member is selected.
        type.setMemberId(selectedMember.get().getId());
        network().create(type, getTag(), callback);
    }

    @Override
    public void clearFormData() {
        selectedMember.set(null);
        selectedListItem.set(null);
    }

}
