/*
 * Shows a month-by-month sales report for one chosen member. Each row is a bundle, with short-code
 * and title columns, a grouped column per month holding units and sales amount, and a units-sold
 * total; a label sums all sales. Choosing a member in the combo box, or refreshing with one
 * chosen, clears the view model and sends a GetRequest for that member. The get method then merges
 * each streamed Bundle and its CCAgentReport entries into the view model's list and report map.
 * Create, update and delete are hidden, and a toolbar button exports the table to Excel.
 */
package com.zalvotor.ui.view.org.report;

import static com.zalvotor.model.dto.DTOType.BUNDLE;
import static com.zalvotor.model.dto.DTOType.CONTAINER;
import static com.zalvotor.model.dto.DTOType.MEMBER;
import static com.zalvotor.model.dto.DTOType.RESPONSE_INFO;
import static com.zalvotor.model.dto.ResponseMessage.DONE;
import static com.zalvotor.model.dto.ResponseMessage.END_OF_STREAM;
import static com.zalvotor.ui.util.AlertUtil.alertErrorOnLoadingData;
import static java.math.BigDecimal.ZERO;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.report.CCAgentReport;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.ExcelUtil;
import com.zalvotor.ui.util.converter.MemberStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.FullHeightView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.math.BigDecimal;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class CCAgentReportView extends ToolBarView implements FxmlView<CCAgentReportVM>
        , DTOListView<Bundle>, FullHeightView {

    @FXML
    private ToolBar toolBar;
    @FXML
    private ComboBox<Member> ccAgent;
    @FXML
    private TableView<Bundle> reportTable;
    @FXML
    private Label salesAmount;

    @InjectViewModel
    private CCAgentReportVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Binding managed to visible makes the hidden buttons give up their toolbar space instead
        // of leaving gaps.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);

        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);

        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);

        // Download tooltip appears after 500 milliseconds of hovering.
        Duration duration = new Duration(500);

        Button downloadButton = new Button();
        Tooltip tooltip = new Tooltip("Download");
        tooltip.setShowDelay(duration);
        downloadButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-cloud-download");
        downloadButton.setGraphic(icon);
        //noinspection CodeBlock2Expr
        downloadButton.setOnAction(event -> {
            downloadButton.setDisable(true);
            downloadExcel();
            downloadButton.setDisable(false);
        });
        toolBar.getItems().add(downloadButton);

        // The view model's member follows the combo box; the listener below reacts to that
        // property rather than to the combo box itself.
        viewModel.ccAgentProperty().bind(ccAgent.valueProperty());
        ccAgent.setItems(viewModel.org().getFilterableMemberList());
        ccAgent.setConverter(new MemberStringConverter());

        // A new non-null member wipes the old rows and report data before the request, so rows
        // from different members never mix; clearing the combo box leaves the table as it is.
        viewModel.ccAgentProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                viewModel.clearFormData();
                get(new GetRequest(0L, getQueryLimit(), newVal.getId(), MEMBER));
            }
        });

        initTables();
        viewModel.initializeData();
    }

    private void initTables() {
        TableColumn<Bundle, String> col0 = new TableColumn<>("Short code");
        col0.setMinWidth(120);
        col0.setCellValueFactory(new PropertyValueFactory<>("shortCode"));

        TableColumn<Bundle, String> col1 = new TableColumn<>("Title");
        col1.setMinWidth(180);
        col1.setCellValueFactory(new PropertyValueFactory<>("title"));

        reportTable.getColumns().add(col0);
        reportTable.getColumns().add(col1);

        // Adds one grouped column for each Month value, starting with January, between the title
        // column and the units-sold column.
        Arrays.stream(Month.values()).sequential()
                .forEach(month -> reportTable.getColumns()
                        .add(createMonthColumn(month)));

        TableColumn<Bundle, String> col14 = new TableColumn<>("Units sold");
        col14.setMinWidth(120);
        // Sums whoUnit over every month recorded for the bundle: 2.5 in January and 4 in March
        // give "6.5" followed by the unit's text, and months with no report add nothing.
        col14.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                double whoSum = viewModel.getAgentReportMap().get(param.getValue().getId())
                        .values().stream().mapToDouble(CCAgentReport::getWhoUnit).sum();
                MeasurementUnit unit = viewModel.parameter()
                        .getMeasurementUnit(param.getValue().getMeasurementUnitId());
                return new ReadOnlyObjectWrapper<>(whoSum + " " + unit);
            }
            return null;
        });

        reportTable.getColumns().add(col14);
        reportTable.setItems(viewModel.getDataList());
    }

    private TableColumn<Bundle, String> createMonthColumn(Month month) {
        // Header is the English short month name, such as "Jan" for JANUARY, with the two value
        // columns nested under it.
        TableColumn<Bundle, String> monthColumn = new TableColumn<>(month
                .getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
        TableColumn<Bundle, String> col3 = new TableColumn<>("WHO unit");
        col3.setMinWidth(90);
        // Each cell looks up the bundle's entry for this month; a month with no report shows an
        // empty cell.
        col3.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                CCAgentReport agentReport = viewModel.getAgentReportMap()
                        .get(param.getValue().getId()).get(month);
                if (agentReport != null) {
                    MeasurementUnit unit = viewModel.parameter()
                            .getMeasurementUnit(param.getValue().getMeasurementUnitId());
                    return new ReadOnlyObjectWrapper<>(agentReport.getWhoUnit()
                            + " " + unit);
                }
            }
            return null;
        });

        TableColumn<Bundle, BigDecimal> col4 = new TableColumn<>("Sales amount");
        col4.setMinWidth(120);
        col4.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getId() != null) {
                CCAgentReport agentReport = viewModel.getAgentReportMap()
                        .get(param.getValue().getId()).get(month);
                if (agentReport != null) {
                    return new ReadOnlyObjectWrapper<>(agentReport.getSalesAmount());
                }
            }
            return null;
        });
        col4.setCellFactory(column -> new CurrencyTableCell<>());

        monthColumn.getColumns().add(col3);
        monthColumn.getColumns().add(col4);
        return monthColumn;
    }

    private void downloadExcel() {
        // Exports the report table as it stands through ExcelUtil.
        ExcelUtil.download(reportTable, "Report", "cc-agent-report", true);
    }

    // programmatically get data
    @Override
    public void get(GetRequest request, AbstractDTO... dtoList) {
        // Replies arrive as a stream of messages, each with a ResponseInfo, one Bundle and
        // optionally a Container of its monthly reports. The processing flag set here is cleared
        // and the total recalculated when a reply lacks ResponseInfo, reports END_OF_STREAM, or
        // reports DONE.
        try {
            uiModule().processingProperty().set(true);
            Callback<Bundle> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(RESPONSE_INFO);
                    if (responseInfo == null || responseInfo.getMessage() == END_OF_STREAM.getId()) {
                        Platform.runLater(() -> {
                            uiModule().processingProperty().set(false);
                            calculateTotal();
                        });
                        return;
                    }
                    Bundle bundle = (Bundle) message.dtoMap().get(BUNDLE);
                    Container container = (Container) message.dtoMap().get(CONTAINER);
                    // List and map changes run on the JavaFX application thread. Rows are replaced
                    // by id, so a bundle sent twice leaves one row with its latest data.
                    Platform.runLater(() -> {
                        // Clear and then add
                        viewModel.getDataList().removeIf(dtoWithId -> dtoWithId.getId().equals(bundle.getId()));
                        viewModel.getDataList().add(bundle);
                        // The month map is created once per bundle, so reports from later messages
                        // for the same bundle are added to it, and a report for a month already
                        // present replaces the old one.
                        if (!viewModel.getAgentReportMap().containsKey(bundle.getId())) {
                            viewModel.getAgentReportMap().put(bundle.getId(), new EnumMap<>(Month.class));
                        }
                        if (container != null) {
                            container.getDtoSet().forEach(dto -> {
                                if (dto instanceof CCAgentReport agentReport) {
                                    viewModel.getAgentReportMap().get(bundle.getId()).put(agentReport.getMonth(), agentReport);
                                }
                            });
                        }
                        // The total is recomputed only when the stream finishes, from every month
                        // of every bundle received so far.
                        if (responseInfo.getMessage() == DONE.getId()) {
                            uiModule().processingProperty().set(false);
                            calculateTotal();
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> alertErrorOnLoadingData(message, getOwner()));
                }
            };
            get(callback, request, dtoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds every sales amount across all bundles and months: 100 in January for one bundle and 50
     * in February for another give 150. AtomicReference lets the lambdas update the running sum,
     * and an empty map leaves the total at zero.
     */
    private void calculateTotal() {
        AtomicReference<BigDecimal> sales = new AtomicReference<>(ZERO);
        viewModel.getAgentReportMap().values().forEach(enumMap ->
                enumMap.values().forEach(salesReport
                        -> sales.set(sales.get().add(salesReport.getSalesAmount()))));
        salesAmount.setText(CurrencyUtil.format(sales.get()));
    }

    @Override
    public DTOListVM<Bundle> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Only clears the selection; the report data stays until another member is chosen or
        // refresh runs.
        reportTable.getSelectionModel().clearSelection();
    }

    @Override
    public void refresh() {
        // With no member chosen, refresh does nothing; otherwise it repeats the listener's
        // clear-and-request for the current member.
        if (ccAgent.valueProperty().isNotNull().get()) {
            viewModel.clearFormData();
            get(new GetRequest(0L, getQueryLimit(), ccAgent.valueProperty().get().getId(), MEMBER));
        }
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
        refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    @Override
    public Region getParentView() {
        // Assumes the toolbar sits directly inside a Region; otherwise the cast fails.
        return (Region) toolBar.getParent();
    }

}
