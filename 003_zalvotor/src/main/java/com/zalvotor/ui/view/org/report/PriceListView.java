/*
 * Shows a read-only price-list table: the first four columns read Bundle properties, the last four
 * look up Price and Packaging records in the view model's maps by bundle id. Requests go through
 * get, whose callback copies the returned Price and Packaging records into those maps on the FX
 * thread and then refreshes the table so its cell value factories run again. onActionRefresh also
 * starts a two-second timeline that requests each filtered bundle still lacking a price, and that
 * stops once none is missing or the view is hidden. The shared processing flag is set when a
 * request is sent and cleared on DONE, on END_OF_STREAM or when response info is missing.
 */
package com.zalvotor.ui.view.org.report;

import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.ExcelUtil;
import com.zalvotor.ui.view.DTOView;
import com.zalvotor.ui.view.FullHeightView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.component.cell.CurrencyTableCell;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Region;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class PriceListView extends ToolBarView implements FxmlView<PriceListVM>, DTOView<Bundle>, FullHeightView {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TableView<Bundle> bundleTable;

    private Timeline refreshTimeline;

    @InjectViewModel
    private PriceListVM viewModel;

    /**
     * initToolBar runs first because the create, update, delete, reset and back buttons are read
     * right after it; the view model's filter binding is installed last, after the table is wired
     * to its list.
     */
    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // Binding managed to visible means each hidden button also takes no space in the toolbar
        // layout instead of leaving a gap.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);
        resetButton().managedProperty().bind(resetButton().visibleProperty());
        resetButton().setVisible(false);
        backButton().setVisible(true);
        final Duration duration = new Duration(500);
        final Button downloadButton = new Button();
        final Tooltip tooltip = new Tooltip("Download");
        tooltip.setShowDelay(duration);
        downloadButton.setTooltip(tooltip);
        final FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-cloud-download");
        downloadButton.setGraphic(icon);
        // The button is disabled for the length of the downloadExcel call and enabled again as
        // soon as that call returns.
        downloadButton.setOnAction(event -> {
            downloadButton.setDisable(true);
            downloadExcel();
            downloadButton.setDisable(false);
        });
        toolBar.getItems().add(downloadButton);
        initTables();
        viewModel.initializeData();
    }

    private void initTables() {
        // Single table

        //Bundle title
        String title = MvvmFX.i18n("BundleView.table.column.title");
        TableColumn<Bundle, String> col1 = new TableColumn<>(title);
        col1.setMinWidth(210);
        col1.setCellValueFactory(new PropertyValueFactory<>("title"));

        //Bundle short code
        String shortCode = MvvmFX.i18n("BundleView.table.column.shortCode");
        TableColumn<Bundle, String> col2 = new TableColumn<>(shortCode);
        col2.setMinWidth(180);
        col2.setCellValueFactory(new PropertyValueFactory<>("shortCode"));

        //Bundle "is favorite?"
        String favorite = MvvmFX.i18n("BundleView.favorite");
        TableColumn<Bundle, Boolean> colFavorite = new TableColumn<>(favorite);
        colFavorite.setMinWidth(72);
        colFavorite.setCellValueFactory(new PropertyValueFactory<>("favorite"));

        //Bundle TechCode
        String techCode = MvvmFX.i18n("BundleView.techCode");
        TableColumn<Bundle, String> colTechCode = new TableColumn<>(techCode);
        colTechCode.setMinWidth(180);
        colTechCode.setCellValueFactory(new PropertyValueFactory<>("techCode"));

        //Bundle price
        String priceCN = MvvmFX.i18n("PriceView.price");
        TableColumn<Bundle, BigDecimal> col3 = new TableColumn<>(priceCN);
        col3.setMinWidth(120);
        // Shows the Price record stored under the row's bundle id; bundles with no loaded price
        // get no value, so the cell stays empty until a response fills the map and the table is
        // refreshed.
        col3.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Price price = viewModel.getPriceMap().get(param.getValue().getId());
                if (price != null) {
                    return new ReadOnlyObjectWrapper<>(price.getPrice());
                }
            }
            return null;
        });
        col3.setCellFactory(column -> new CurrencyTableCell<>());

        //Bundle currency
        String currencyCN = MvvmFX.i18n("PriceView.currency");
        TableColumn<Bundle, String> colCurrency = new TableColumn<>(currencyCN);
        colCurrency.setMinWidth(90);
        colCurrency.setCellValueFactory(param -> {
            // Unlike the price column, this also checks the bundle id for null; when getCurrency
            // returns null, Objects.toString shows "-" in place of a currency.
            if (param.getValue() != null && param.getValue().getId() != null) {
                Price price = viewModel.getPriceMap().get(param.getValue().getId());
                if (price != null) {
                    Currency currency = viewModel.parameter().getCurrency(price.getCurrencyId());
                    return new ReadOnlyObjectWrapper<>(Objects.toString(currency, "-"));
                }
            }
            return null;
        });

        // Bundle units in package unit
        String bundleUnitsInPackageUnit = MvvmFX.i18n("PriceListView.bundleUnitsInPackageUnit");
        TableColumn<Bundle, String> col4 = new TableColumn<>(bundleUnitsInPackageUnit);
        col4.setMinWidth(210);
        // Uses the bundle's own measurement unit, while the next column uses the packaging's unit;
        // for example 12 units in the package and a unit whose string form is "pcs" give "12 pcs".
        col4.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Packaging packaging = viewModel.getPackagingMap().get(param.getValue().getId());
                if (packaging != null) {
                    MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(param.getValue().getMeasurementUnitId());
                    return new ReadOnlyObjectWrapper<>(packaging.getBundleUnitsInPackageUnit() + " " + unit);
                }
            }
            return null;
        });

        // Package unit value
        String packageUnitValue = MvvmFX.i18n("PriceListView.packageUnitValue");
        TableColumn<Bundle, String> col5 = new TableColumn<>(packageUnitValue);
        col5.setMinWidth(180);
        // Joins the packaging's package unit value with the string form of the packaging's
        // measurement unit, separated by a space.
        col5.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Packaging packaging = viewModel.getPackagingMap().get(param.getValue().getId());
                if (packaging != null) {
                    MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(packaging.getMeasurementUnitId());
                    return new ReadOnlyObjectWrapper<>(packaging.getPackageUnitValue() + " " + unit);
                }
            }
            return null;
        });

        bundleTable.getColumns().add(col1);
        bundleTable.getColumns().add(col2);
        bundleTable.getColumns().add(colFavorite);
        bundleTable.getColumns().add(colTechCode);
        bundleTable.getColumns().add(col3);
        bundleTable.getColumns().add(colCurrency);
        bundleTable.getColumns().add(col4);
        bundleTable.getColumns().add(col5);

        // The SortedList wraps the filtered list and takes the table's comparator, so clicking a
        // column header reorders only the displayed rows, never the view model's list.
        SortedList<Bundle> sortedList = new SortedList<>(viewModel.getFilterableBundleList());
        bundleTable.setItems(sortedList);
        sortedList.comparatorProperty().bind(bundleTable.comparatorProperty());
    }

    private void downloadExcel() {
        ExcelUtil.download(
                bundleTable, "Report", "price-list", false);
    }

    @Override
    public PriceListVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {

    }

    /**
     * Loads the report through get with no bundle id; the responses fill the price and packaging
     * maps.
     */
    @Override
    public void refresh() {
        get(new GetRequest(0, getQueryLimit(), null));
    }

    @Override
    public void onActionCreate() {

    }

    @Override
    public void onActionUpdate() {

    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        // A non-null timeline means a polling cycle is already running, so repeated clicks neither
        // start a second timeline nor send the initial request again.
        if (refreshTimeline == null) {
            refresh();
            startRefreshTimeline();
        }
    }

    @Override
    public void onActionDelete() {

    }

    private void startRefreshTimeline() {
        // On each two-second tick, if the view is visible, every filtered bundle without a price
        // gets its own request; with three bundles of which one has a price, one tick sends two
        // requests. A bundle whose response has not arrived yet is requested again on the next
        // tick.
        refreshTimeline = new Timeline();
        refreshTimeline.getKeyFrames()
                .add(new KeyFrame(Duration.seconds(2), event -> {
                    boolean found = false;
                    if (isViewVisible()) {
                        for (Bundle bundle : viewModel.getFilterableBundleList()) {
                            if (viewModel.getPriceMap().get(bundle.getId()) == null) {
                                found = true;
                                get(new GetRequest(0, getQueryLimit(), bundle.getId(), DTOType.BUNDLE));
                            }
                        }
                    }
                    // When the view is hidden, found stays false, so polling also ends; setting
                    // the field to null lets the next onActionRefresh start a new cycle.
                    if (!found) {
                        refreshTimeline.stop();
                        refreshTimeline = null;
                    }
                }));
        // The timeline runs indefinitely, so only the stop in the key frame handler ends it.
        refreshTimeline.setCycleCount(Timeline.INDEFINITE);
        refreshTimeline.play();
    }

    private void get(GetRequest request) {
        try {
            // The processing flag is raised before the request is sent; the callback below clears
            // it again.
            uiModule().processingProperty().set(true);
            Callback<Bundle> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    // A missing ResponseInfo or an END_OF_STREAM message skips the container and
                    // only clears the processing flag.
                    if (responseInfo != null && responseInfo.getMessage() != ResponseMessage.END_OF_STREAM.getId()) {
                        Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                        // The maps and the table are updated on the FX thread, because the cell
                        // value factories read the maps there.
                        Platform.runLater(() -> {
                            if (container != null) {
                                container.getDtoSet().forEach(dto -> {
                                    // Price and Packaging records are stored under their bundle id
                                    // and replace any earlier entry; other DTO types in the
                                    // container are ignored.
                                    if (dto instanceof Price price) {
                                        getViewModel().getPriceMap().put(price.getBundleId(), price);
                                    } else if (dto instanceof Packaging packaging) {
                                        getViewModel().getPackagingMap().put(packaging.getBundleId(), packaging);
                                    }
                                });
                                // The maps are plain HashMaps that the table cannot observe, so
                                // refresh() is what makes the cells look up the new values.
                                bundleTable.refresh();
                            }
                            // Intermediate responses leave the processing flag set; only a DONE
                            // message clears it here.
                            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                uiModule().processingProperty().set(false);
                            }
                        });
                    } else {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                    }
                }

                @Override
                public void onError(String message) {
                    // The error alert clears the processing flag.
                    Platform.runLater(() -> {
                        AlertUtil.alertErrorOnLoadingData(message, getOwner());
                    });
                }
            };
            get(callback, request);
        } catch (Exception e) {
            // Exceptions thrown while building or sending the request are printed and not
            // rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the table exists, is attached to a scene, its owner window is showing
     * and the table's own visible flag is set; the polling timeline uses this to stop once the
     * report is no longer on screen.
     */
    public boolean isViewVisible() {
        if (bundleTable == null) {
            return false;
        }
        if (bundleTable.getScene() == null) {
            return false;
        }
        Window window = getOwner();
        if (window != null && window.isShowing()) {
            return bundleTable.isVisible();
        }
        return false;
    }

    @Override
    public Region getParentView() {
        // Relies on the toolbar's parent being a Region; any other parent type throws
        // ClassCastException.
        return (Region) toolBar.getParent();
    }
    
}
