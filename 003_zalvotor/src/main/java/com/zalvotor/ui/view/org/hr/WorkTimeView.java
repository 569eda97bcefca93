/*
 * Drives a clock-in screen: typing a full member id selects that member, and the coming and going
 * buttons open or close a work time entry for them. The button states follow the view model's
 * selected list item, which refreshTimeButtons() sets to the member's open entry. After a create
 * or an update, the status label shows the time and a form reset runs three seconds later.
 * refresh() asks for work times newer than the latest update already loaded.
 */
package com.zalvotor.ui.view.org.hr;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.Refreshable;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

public class WorkTimeView extends ToolBarView implements FxmlView<WorkTimeVM>, DTOListView<WorkTime> {
    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField searchField;
    @FXML
    private Label firstName;
    @FXML
    private Label lastName;
    @FXML
    private Label status;
    @FXML
    private Button comingButton;
    @FXML
    private Button goingButton;
    @FXML
    private VBox memberBox;

    private ScheduledFuture<?> scheduledReset;
    private Refreshable refreshHandler;
    @InjectViewModel
    private WorkTimeVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // Binding managed to visible keeps the hidden create, update and delete buttons from
        // taking space in the toolbar.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);
        memberBox.visibleProperty().bind(viewModel.selectedMemberProperty().isNotNull());
        firstName.textProperty().bind(viewModel.firstNameProperty());
        lastName.textProperty().bind(viewModel.lastNameProperty());
        // Coming is enabled only for a selected member with no open entry, and going only while an
        // open entry exists.
        comingButton.disableProperty().bind(viewModel.selectedMemberProperty().isNull()
                .or(viewModel.selectedListItemProperty().isNotNull()));
        goingButton.disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        comingButton.setOnAction(event -> create());
        goingButton.setOnAction(event -> update());
        initSearchField();
        searchField.requestFocus();
        viewModel.initializeData();
    }

    private void initSearchField() {
        // a complete member id such as "#12:34" selects that member
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Partial input such as "#12:" does not match, so a lookup runs only once a whole id
            // is typed; an unknown id leaves the selection unchanged.
            if (newValue != null && newValue.matches("^#\\d{1,}:\\d{1,}$")) {
                Member member = viewModel.org().getFilteredMember(newValue);
                if (member != null) {
                    viewModel.selectedMemberProperty().set(member);
                    refreshTimeButtons();
                    refresh();
                }
            }
        });

        // Only additions recompute the open entry, so a newly created entry becomes selected and
        // switches the coming and going buttons.
        viewModel.getDataList().addListener((ListChangeListener<? super WorkTime>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    refreshTimeButtons();
                }
            }
        });
    }

    private void refreshTimeButtons() {
        // Cleared first, so if no open entry matches, the selection stays null and coming is
        // enabled again.
        viewModel.selectedListItemProperty().set(null);
        Member member = viewModel.selectedMemberProperty().get();
        if (member != null) {
            ZonedDateTime now = ZonedDateTime.now();
            int currentDay = now.getDayOfYear();
            // Also matches yesterday's day number, so an entry started before midnight is still
            // found; on 1 January (day 1), previousDay is 365 or 366.
            int previousDay = now.minusDays(1).getDayOfYear();
            viewModel.getDataList().stream().filter(workTime -> workTime.getMemberId().equals(member.getId()) && workTime.getEnd() == null
                            && (workTime.getDayOfYear() == currentDay || workTime.getDayOfYear() == previousDay))
                    .findFirst()
                    .ifPresent(workTime -> viewModel.selectedListItemProperty().set(workTime));
        }
    }

    @Override
    public DTOListVM<WorkTime> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection at the end disables both time buttons and hides the member box.
        status.setText(null);
        searchField.setText(null);
        viewModel.clearFormData();
        searchField.requestFocus();
    }

    @Override
    public void onActionCreate() {
        create();
    }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionDelete() {
        // do nothing
    }

    @Override
    public void onActionReset() {
        // Cancels a pending timed reset so it cannot clear the form again later.
        if (scheduledReset != null && !scheduledReset.isDone()) {
            scheduledReset.cancel(true);
        }
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        if (refreshHandler != null) {
            refreshHandler.refresh();
        }
        refresh();
    }

    @Override
    public void refresh() {
        // Sends the newest updatedAt among the loaded work times, or 0 for an empty list, with
        // today's day number; day 45 is sent as "45".
        WorkTime dto = getViewModel().getDataList().stream()
                .max(Comparator.comparingLong(DTOWithId::getUpdatedAt))
                .orElse(null);
        long ts = dto != null ? dto.getUpdatedAt() : 0;
        int currentDay =  ZonedDateTime.now().getDayOfYear();
        get(new GetRequest(ts, getQueryLimit(), Integer.toString(currentDay), DTOType.WORK_TIME));
        searchField.requestFocus();
    }

    @Override
    public void onItemCreated(WorkTime item) {
        status.setText(MvvmFX.i18n("WorkTimeView.comingButton") + ": " + item.getStart()
                .atZone(ZoneId.systemDefault()).format(TimeUtil.LOCAL_TIME));
        // The reset runs on executor() after three seconds, and Platform.runLater moves resetForm
        // onto the JavaFX thread, because resetForm changes controls.
        scheduledReset = viewModel.executor().schedule(() -> {
            Platform.runLater(this::resetForm);
        }, 3, TimeUnit.SECONDS);
    }

    @Override
    public void onItemUpdated(WorkTime item) {
        // Reselects the entry's member and the entry itself so the labels show who left; an
        // unknown member id leaves the selection as it was.
        Member member = viewModel.org().getFilteredMember(item.getMemberId());
        if (member != null) {
            viewModel.selectedMemberProperty().set(member);
            viewModel.selectedListItemProperty().set(item);
        }
        status.setText(MvvmFX.i18n("WorkTimeView.goingButton") + ": " + item.getEnd()
                .atZone(ZoneId.systemDefault()).format(TimeUtil.LOCAL_TIME));
        // Replaces the stored future, so onActionReset can cancel only the latest scheduled reset.
        scheduledReset = viewModel.executor().schedule(() -> {
            Platform.runLater(this::resetForm);
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * Optional; when set, onActionRefresh calls it before this view's own refresh.
     */
    public void setRefreshHandler(Refreshable refreshable) {
        this.refreshHandler = refreshable;
    }
}
