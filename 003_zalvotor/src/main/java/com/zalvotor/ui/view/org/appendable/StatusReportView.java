/*
 * Shows status reports of the selected bundle in a table with member, status name and date
 * columns, and binds a date picker to the view model. Create is overridden: it finds the report
 * with the highest record position among the filtered reports and lets the base create run only
 * when the view model's transition map allows moving from that report's status to the chosen one.
 * Otherwise it shows a modal warning and creates nothing. refresh runs the base refresh and then
 * has the view model build the transition map that this check reads.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.StatusReport;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.util.Comparator;
import java.util.Date;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Modality;

public class StatusReportView extends AppendableView<StatusReport> implements FxmlView<StatusReportVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private DatePicker reportDate;

    @FXML
    private TableView<StatusReport> appendableTable;
    @InjectViewModel
    private StatusReportVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        reportDate.valueProperty().bindBidirectional(viewModel.reportDateProperty());

        initTable();

        // Bound after initTable, so the selection model belongs to a table already filled from the
        // filtered list.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Create needs bundle, date, member and status type to be set; unlike the size and tax
        // views, canCreateItem is not checked here.
        createButton().disableProperty().bind(
                viewModel.selectedBundleProperty().isNull()
                        .or(viewModel.reportDateProperty().isNull())
                        .or(viewModel.selectedMemberProperty().isNull())
                        .or(viewModel.selectedStatusTypeProperty().isNull()));

        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        viewModel.initializeData();
    }

    private void initTable() {
        String memberCol = MvvmFX.i18n("StatusReportView.member");
        TableColumn<StatusReport, String> col1 = new TableColumn<>(memberCol);
        col1.setMinWidth(120);
        // Returns null, which leaves the cell empty, when the report has no member id or getMember
        // finds no member; otherwise the cell shows the member's toString.
        col1.setCellValueFactory(
                param -> {
                    if (param.getValue() != null && param.getValue().getMemberId() != null) {
                        Member member = viewModel.getMember(param.getValue().getMemberId());
                        if (member != null) {
                            return new ReadOnlyObjectWrapper<>(member.toString());
                        }
                    }
                    return null;
                }
        );

        String status = MvvmFX.i18n("StatusReportView.status");
        TableColumn<StatusReport, String> col2 = new TableColumn<>(status);
        col2.setMinWidth(120);
        // Resolves the status id through the view model's status type registry and shows its name,
        // or leaves the cell empty when the id is missing or unknown.
        col2.setCellValueFactory(
                param -> {
                    if (param.getValue() != null && param.getValue().getStatusTypeId() != null) {
                        StatusType st = viewModel.getStatusTypeRegistry().get(param.getValue().getStatusTypeId());
                        if (st != null) {
                            return new ReadOnlyObjectWrapper<>(st.getName());
                        }
                    }
                    return null;
                }
        );

        String reportDate = MvvmFX.i18n("StatusReportView.reportDate");
        // PropertyValueFactory reads reportDate, and the default cell shows the Date through its
        // toString.
        TableColumn<StatusReport, Date> col3 = new TableColumn<>(reportDate);
        col3.setMinWidth(120);
        col3.setCellValueFactory(
                new PropertyValueFactory<>("reportDate")
        );

        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);
        // Rows come from the filtered list, so the table and the "last report" lookup in create
        // only see the selected bundle's reports.
        appendableTable.setItems(viewModel.getFilterableDataList());
    }

    @Override
    public DTOListVM<StatusReport> getViewModel() {
        return viewModel;
    }

    /**
     * The "last" report is the one made last among reports of the selected bundle: the greatest
     * offset of its record id, which grows with each report made.
     */
    @Override
    public void create() {
        // get last report
        StatusReport s = viewModel.getFilterableDataList().stream()
                .max(Comparator.comparingLong(report -> new RID(report.getId()).getPosition())).orElse(null);
        // With no reports yet in the bundle, any status may be created without a transition check.
        if (s!=null){
            // Looked up only to put the current status name in the warning text.
            StatusType st = viewModel.getStatusTypeRegistry().get(s.getStatusTypeId());
            // Blocked when the last status has no entry in the map or its set lacks the chosen id:
            // with {A:{B}} and last status A, choosing C warns and choosing B goes through. If
            // refresh has not built the map yet, every bundle that already has a report is
            // blocked.
            if (!viewModel.getStatusTypeMapping().containsKey(s.getStatusTypeId()) ||
                    !viewModel.getStatusTypeMapping().get(s.getStatusTypeId()).contains(
                            viewModel.selectedStatusTypeProperty().getValue().getValue().getId())
            ){
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Warning");
                alert.setHeaderText("Status not allowed!");
                alert.setContentText("Changing from status: " + st.getName() +
                        " to status: " + viewModel.selectedStatusTypeProperty().getValue().getValue().getName());
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.initOwner(getOwner());

                // show() does not wait for the dialog, and the return keeps the base create from
                // running.
                alert.show();
                return;
            }
        }
        // Reached only when there are no earlier reports in the bundle or the transition is
        // allowed.
        super.create();
    }

    @Override
    public void resetForm() {
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void refresh() {
        // The base refresh runs first, then the view model builds the transition map if it is
        // still empty.
        super.refresh();
        viewModel.refresh();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
