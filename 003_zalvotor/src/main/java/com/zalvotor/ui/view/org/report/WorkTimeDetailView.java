/*
 * Lists the work-time entries of one member in a sortable table with member, coming, going and
 * hour columns, and a toolbar button that exports the table to Excel. Loading is driven by the
 * view model's selected member property: when it changes to a non-null member, a get request with
 * that member's id and type fills the view model's filterable work-time list. The table shows that
 * list through a SortedList. Create, update and delete are hidden, and the back button is left
 * visible for the report view to wire.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.ui.util.ExcelUtil;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.time.ZoneId;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class WorkTimeDetailView extends ToolBarView implements FxmlView<WorkTimeDetailVM>, DTOListView<WorkTime> {
    @FXML
    private ToolBar toolBar;
    @FXML
    private TableView<WorkTime> itemTable;
    @InjectViewModel
    private WorkTimeDetailVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        Duration showDelay = new Duration(500);

        Button downloadButton = new Button();
        Tooltip downloadTooltip = new Tooltip("Download");
        downloadTooltip.setShowDelay(showDelay);
        downloadButton.setTooltip(downloadTooltip);
        FontIcon downloadFontIcon = new FontIcon();
        downloadFontIcon.setIconLiteral("gmi-cloud-download");
        downloadButton.setGraphic(downloadFontIcon);
        // The export file name is built from the selected member's first name, so this expects a
        // member to be selected when clicked.
        downloadButton.setOnAction(e -> {
            downloadButton.setDisable(true);
            downloadExcel(viewModel.selectedMemberProperty().get().getFirstName());
            downloadButton.setDisable(false);
        });
        toolBar.getItems().add(downloadButton);

        // Binding managed to visible makes each hidden button take no space in the toolbar instead
        // of leaving a gap.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);
        // The back button's action is set by WorkTimeReportView, which clears the selected member
        // and switches back to its own root.
        backButton().setVisible(true);

        // Setting the member to null, as the back action does, loads nothing but lets the same
        // member count as a change when chosen again, since a change listener fires only on a new
        // value.
        viewModel.selectedMemberProperty().addListener((observable, old, newVal) -> {
            if(newVal != null)
                get(new GetRequest(0L, getQueryLimit(), newVal.getId(), newVal.getType()));
        });

        viewModel.initializeData();

        initTables();
    }

    private void initTables() {
        TableColumn<WorkTime, String> col1 = new TableColumn<>("Member");
        col1.setMinWidth(180);
        col1.setCellValueFactory(param -> {
            // The name comes from the org lookup by member id; a missing id or a member the lookup
            // doesn't find leaves the cell empty.
            if(param.getValue() != null && param.getValue().getMemberId() != null) {
                Member member = viewModel.org().getFilteredMember(param.getValue().getMemberId());
                if(member != null)
                    return new ReadOnlyObjectWrapper<>(member.toString());
            }
            return null;
        });
        TableColumn<WorkTime, String> col2 = new TableColumn<>("Coming");
        col2.setMinWidth(210);
        col2.setCellValueFactory(param -> {
            // The system default zone is attached before formatting with TimeUtil.LOCAL_DATE_TIME;
            // an entry without a start shows an empty cell.
            if(param.getValue() != null && param.getValue().getStart() != null) {
                return new ReadOnlyObjectWrapper<>(
                        param.getValue().getStart().atZone(ZoneId.systemDefault()).format(TimeUtil.LOCAL_DATE_TIME)
                );
            }
            return null;
        });
        TableColumn<WorkTime, String> col3 = new TableColumn<>("Going");
        col3.setMinWidth(210);
        col3.setCellValueFactory(param -> {
            if(param.getValue() != null && param.getValue().getEnd() != null) {
                return new ReadOnlyObjectWrapper<>(
                        param.getValue().getEnd().atZone(ZoneId.systemDefault()).format(TimeUtil.LOCAL_DATE_TIME)
                );
            }
            return null;
        });
        TableColumn<WorkTime, String> col4 = new TableColumn<>("Hour");
        col4.setMinWidth(120);
        col4.setCellValueFactory(param -> {
            // Hours need both ends, so an entry with no end yet shows nothing here.
            if(param.getValue() != null &&
                    param.getValue().getStart() != null && param.getValue().getEnd() != null) {

                return new ReadOnlyObjectWrapper<>(TimeUtil.DECIMAL_FORMAT.format(toHours(param.getValue())));
            }
            return null;
        });

        itemTable.getColumns().add(col1);
        itemTable.getColumns().add(col2);
        itemTable.getColumns().add(col3);
        itemTable.getColumns().add(col4);

        // Binding the SortedList comparator to the table's lets header clicks sort the displayed
        // rows without reordering the view model's list.
        SortedList<WorkTime> sortedList = new SortedList<>(viewModel.getFilterableWorkTimeList());
        itemTable.setItems(sortedList);
        sortedList.comparatorProperty().bind(itemTable.comparatorProperty());
    }

    // A single entry counts at most 720 minutes (12 hours).
    private double toHours(WorkTime dto) {
        // Minutes are whole minutes, truncated, before the cap: 08:00 to 17:30 gives 570 minutes,
        // so 9.5; a 14-hour span gives 840, capped to 720, so 12.0. Only the upper bound is
        // applied.
        return (double) Math.min(java.time.Duration.between(dto.getStart(), dto.getEnd()).toMinutes(), 720L) / 60.0;
    }

    private void downloadExcel(String memberName) {
        ExcelUtil.download(itemTable, "Report", "work-time-detail-" + memberName, false);
    }

    @Override
    public DTOListVM<WorkTime> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        itemTable.getSelectionModel().clearSelection();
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
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        // Sends the same request the selection listener builds; with no member selected it does
        // nothing.
        if(viewModel.selectedMemberProperty().isNotNull().get()) {
            Member customer = viewModel.selectedMemberProperty().get();
            get(new GetRequest(0L, getQueryLimit(), customer.getId(), customer.getType()));
        }
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
