/*
 * Shows a yearly work-time table with one row per member: a member column, twelve month columns in
 * calendar order each holding an hours sub-column, and a per-member total. Rows come from the
 * org's filterable member list through a SortedList, while hour values are read from the view
 * model's member-to-month report map, which the streaming get callback fills on the JavaFX thread.
 * Double-clicking a row swaps the main view to a WorkTimeDetailView loaded once here, and its back
 * button returns to this view's root. A toolbar button exports the table to Excel.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.report.WorkTimeReport;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.ExcelUtil;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.FullHeightView;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.MasterDetailView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class WorkTimeReportView extends ToolBarView implements FxmlView<WorkTimeReportVM>, DTOListView<Member>,
        MasterDetailView, FullHeightView {
    /**
     * Both navigation targets come from setMainView and setOwnRootView; the double-click and back
     * actions use them, so they must be set before the user navigates.
     */
    private MainView mainView;
    private Parent ownRootView;
    /**
     * Loaded once in initDetailView, so every visit reuses the same detail view and view model.
     */
    private ViewTuple<WorkTimeDetailView, WorkTimeDetailVM> detailView;
    @FXML
    private ToolBar toolBar;
    @FXML
    private TableView<Member> reportTable;
    @InjectViewModel
    private WorkTimeReportVM viewModel;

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
        downloadButton.setOnAction(e -> {
            downloadButton.setDisable(true);
            downloadExcel();
            downloadButton.setDisable(false);
        });

        toolBar.getItems().add(downloadButton);

        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);

        initDetailView();

        initTables();

        viewModel.initializeData();
    }

    private void initDetailView() {
        detailView = FluentViewLoader.fxmlView(WorkTimeDetailView.class).load();
        // Clearing the selected member first means a later double-click on the same member is a
        // change again and reloads its entries.
        detailView.getCodeBehind().backButton().setOnAction(e -> {
            detailView.getViewModel().selectedMemberProperty().set(null);
            mainView.showView(ownRootView);
        });
        reportTable.setOnMouseClicked(e -> {
            // Only a primary-button double-click on a selected row opens the detail view.
            if(e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                Member member = reportTable.getSelectionModel().selectedItemProperty().get();
                if(member != null)
                    showDetailView(member);
            }
        });
    }

    private void showDetailView(Member member) {
        // Setting the member is what starts the detail view's load, through its selection
        // listener.
        mainView.showView(detailView.getView());
        detailView.getViewModel().selectedMemberProperty().set(member);
    }

    private void initTables() {
        TableColumn<Member, String> col1 = new TableColumn<>("Member");
        col1.setMinWidth(180);
        col1.setCellValueFactory(param -> {
            if(param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(param.getValue().toString());
            }
            return null;
        });
        reportTable.getColumns().add(col1);

        // Month.values() is in calendar order, so columns run January to December after the member
        // column.
        Arrays.stream(Month.values())
                .sequential()
                .forEach(month -> reportTable.getColumns().add(createMonthColumn(month)));

        TableColumn<Member, String> col14 = new TableColumn<>("Sum per member");
        col14.setMinWidth(150);
        col14.setCellValueFactory(param -> {
            // Sums the hours of every month present, e.g. 160.5 in one month and 152 in another
            // give 312.5 before formatting; a member with no map entry shows blank, one with an
            // empty map shows a zero total.
            if(param.getValue() != null && param.getValue().getId() != null) {
                EnumMap<Month, WorkTimeReport> map = viewModel.getWorkTimeReportMap().get(param.getValue().getId());
                if(map == null)
                    return null;
                double hours = map.values().stream().mapToDouble(WorkTimeReport::getHours).sum();
                return new ReadOnlyObjectWrapper<>(TimeUtil.DECIMAL_FORMAT.format(hours) + " h");
            }
            return null;
        });
        reportTable.getColumns().add(col14);

        SortedList<Member> sortedList = new SortedList<>(viewModel.org().getFilterableMemberList());
        reportTable.setItems(sortedList);
        sortedList.comparatorProperty().bind(reportTable.comparatorProperty());
    }

    private TableColumn<Member, String> createMonthColumn(Month month) {
        // The group header is the short English month name, e.g. Jan for JANUARY, with the value
        // in a nested Hours column.
        TableColumn<Member, String> monthColumn = new TableColumn<>(month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
        TableColumn<Member, String> col1 = new TableColumn<>("Hours");
        col1.setMinWidth(90);
        col1.setCellValueFactory(param -> {
            if(param.getValue() != null && param.getValue().getId() != null) {
                // A member without a map entry, or without a report for this month, gets an empty
                // cell rather than zero.
                EnumMap<Month, WorkTimeReport> map = viewModel.getWorkTimeReportMap().get(param.getValue().getId());
                if(map == null)
                    return null;
                WorkTimeReport report = map.get(month);
                if(report != null) {
                    return new ReadOnlyObjectWrapper<>(TimeUtil.DECIMAL_FORMAT.format(report.getHours()) + " h");
                }
            }
            return null;
        });

        monthColumn.getColumns().add(col1);

        return monthColumn;
    }

    private void downloadExcel() {
        ExcelUtil.download(reportTable, "Report", "work-time-report", true);
    }

    @Override
    public void get(GetRequest getRequest, AbstractDTO... params) {
        try {
            // The processing flag is raised before sending and lowered on the JavaFX thread once a
            // DONE or end-of-stream response arrives.
            uiModule().processingProperty().set(true);

            Callback<Member> callback = new Callback<Member>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo;
                    // A message whose response info is not END_OF_STREAM carries one member and
                    // optionally a container of its reports; a message without response info or
                    // with END_OF_STREAM goes to the else branch.
                    if((responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO)) != null &&
                            responseInfo.getMessage() != ResponseMessage.END_OF_STREAM.getId()) {

                        final Member member = (Member) message.dtoMap().get(DTOType.MEMBER);
                        final Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);

                        // List and map updates run on the JavaFX thread because the table reads
                        // both while rendering.
                        Platform.runLater(() -> {
                            // Any earlier row with the same id is replaced, so a repeated member
                            // updates its row instead of adding a duplicate.
                            viewModel.getDataList().removeIf(dtoWithId -> dtoWithId.getId().equals(member.getId()));
                            viewModel.getDataList().add(member);

                            // The entry is created even without a container, so such a member
                            // shows a zero total and blank months.
                            if(!viewModel.getWorkTimeReportMap().containsKey(member.getId()))
                                viewModel.getWorkTimeReportMap().put(member.getId(), new EnumMap<>(Month.class));

                            if(container != null) {
                                container.getDtoSet().stream()
                                        .filter(abstractDTO -> abstractDTO instanceof WorkTimeReport)
                                        .map(abstractDTO -> (WorkTimeReport) abstractDTO)
                                        .forEach(report -> viewModel.getWorkTimeReportMap().get(member.getId())
                                                .put(report.getMonth(), report));
                            }

                            // DONE only clears the processing flag; the table refresh happens in
                            // the else branch below.
                            if(responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                uiModule().processingProperty().set(false);
                            }
                        });
                    } else {
                        Platform.runLater(() -> {
                            uiModule().processingProperty().set(false);
                            // The report map is a plain HashMap that notifies no listener, so the
                            // table must be refreshed for cells to re-read hours added by earlier
                            // messages.
                            reportTable.refresh();
                        });
                    }
                }

                @Override
                public void onError(String message) {
                    // The error alert also clears the processing flag.
                    Platform.runLater(() ->
                            AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };

            get(callback, getRequest, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DTOListVM<Member> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        reportTable.getSelectionModel().clearSelection();
    }

    @Override
    public void refresh() {}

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
        // Clearing the map first drops hours from the previous load, so months missing from the
        // new response show blank rather than stale values; member rows are kept and replaced as
        // members arrive.
        viewModel.clearFormData();
        get(new GetRequest(0L, getQueryLimit(), null));
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    @Override
    public void setMainView(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void setOwnRootView(Parent parent) {
        this.ownRootView = parent;
    }

    @Override
    public Region getParentView() {
        // Assumes the toolbar's parent in the FXML is a Region; any other parent type throws a
        // ClassCastException.
        return (Region) toolBar.getParent();
    }
}
