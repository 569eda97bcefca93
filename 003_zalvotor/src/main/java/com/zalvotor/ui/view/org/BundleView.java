/*
 * Runs a JavaFX screen for listing, filtering, editing and bulk-importing bundles. The form
 * controls are bound to BundleVM properties, and the table selection decides which bundle the form
 * edits. initialize wires the bindings, fills the unit combo, loads the view model's data, builds
 * the table over a sorted view of the filterable list, and registers a listener that adds
 * appendable sub-views when the workspace id changes. CSV import parses a file, drops short codes
 * the selected organization already owns, and creates the rest one at a time, each success
 * callback starting the next request.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.util.converter.MeasurementUnitStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.util.importer.BundleImporter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.appendable.AppendableVM;
import com.zalvotor.ui.view.org.appendable.AppendableView;
import com.zalvotor.ui.view.org.purchase.PurchaseOrderView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.transformation.SortedList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Code-behind for BundleVM that also serves as the DTOListView<Bundle> for the inherited create,
 * update and delete actions.
 */
public class BundleView extends ToolBarView implements FxmlView<BundleVM>, DTOListView<Bundle> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private ToolBar appendableToolBar;
    @FXML
    private TextField search;
    @FXML
    private TextField techCodeSearch;
    @FXML
    private TextField deliverableShortCode;
    @FXML
    private TextField shortCode;
    @FXML
    private TextField title;
    @FXML
    private TextField techCode;
    @FXML
    private TextField externalCode;
    @FXML
    private TextField singleUnitValue;
    @FXML
    private CheckBox inheritParentActionOn;
    @FXML
    private CheckBox disabled;
    @FXML
    private CheckBox favorite;
    @FXML
    private ComboBox<MeasurementUnit> measurementUnit;
    @FXML
    private HBox header;
    @FXML
    private VBox appendablePane;
    @FXML
    private TableView<Bundle> bundleTable;
    /**
     * Set from outside through setPurchaseOrderView and may stay null; it is only used to refresh
     * purchase orders when a WAREHOUSE_IN sub-view is opened.
     */
    private PurchaseOrderView purchaseOrderView;
    @InjectViewModel
    private BundleVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // Managed follows visible, so a hidden toolbar or header takes no layout space; the
        // toolbar's visibility simply follows the header.
        toolBar.managedProperty().bind(toolBar.visibleProperty());
        toolBar.visibleProperty().bind(header.visibleProperty());
        header.managedProperty().bind(header.visibleProperty());

        // One-way into the view model: typing filters, but the view model cannot push text back
        // into this field.
        viewModel.searchProperty().bind(search.textProperty());
        bindTechCodeSearch();
        // One-way from the view model, so this field only displays the short code of the chosen
        // deliverable.
        deliverableShortCode.textProperty().bind(viewModel.deliverableShortCodeProperty());
        shortCode.textProperty().bindBidirectional(viewModel.shortCodeProperty());
        title.textProperty().bindBidirectional(viewModel.titleProperty());
        techCode.textProperty().bindBidirectional(viewModel.techCodeProperty());
        externalCode.textProperty().bindBidirectional(viewModel.externalCodeProperty());
        inheritParentActionOn.selectedProperty().bindBidirectional(viewModel.inheritParentActionOnProperty());
        disabled.selectedProperty().bindBidirectional(viewModel.disabledProperty());
        favorite.selectedProperty().bindBidirectional(viewModel.favoriteProperty());

        singleUnitValue.textProperty().bindBidirectional(viewModel.singleUnitValueProperty(),
                new SafeDoubleStringConverter());

        // Because the view model's selected bundle is bound here, only table selection can change
        // it; the appendable sub-views bind to this same property.
        viewModel.selectedBundleProperty().bind(bundleTable.getSelectionModel().selectedItemProperty());

        // Create is enabled only for a new bundle. With short code "A1", no row selected, a
        // deliverable tree item chosen, a unit value and a unit set, it is enabled; selecting any
        // row disables it again.
        createButton().disableProperty().bind(viewModel.shortCodeProperty().isEmpty()
                .or(viewModel.selectedBundleProperty().isNotNull())
                .or(viewModel.selectedDeliverableTreeItemProperty().isNull())
                .or(viewModel.singleUnitValueProperty().isNull())
                .or(viewModel.selectedMeasurementUnitProperty().isNull()));

        updateButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull());
        // Bidirectional, so the view model can preselect a unit as well as read the user's choice.
        viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
        measurementUnit.setItems(viewModel.getUnitList());
        measurementUnit.setConverter(new MeasurementUnitStringConverter());
        viewModel.initializeData();
        initTables();

        appendableToolBar.managedProperty().bind(appendableToolBar.visibleProperty());
        // The appendable toolbar, and with it every sub-view toggle, appears only while a bundle
        // is selected.
        appendableToolBar.visibleProperty().bind(viewModel.selectedBundleProperty().isNotNull());
        loadAppendableViews();
    }

    @Override
    protected void initToolBar(ToolBar toolBar) {
        // The base toolbar items come first, so the import button is appended after them.
        super.initToolBar(toolBar);

        final Duration duration = new Duration(500);

        final Button importButton = new Button();
        final Tooltip tooltip = new Tooltip("CSV import");
        tooltip.setShowDelay(duration);
        importButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-cloud-upload");
        importButton.setGraphic(icon);
        importButton.setOnAction(event -> importFromCsv());
        toolBar.getItems().add(importButton);
    }

    /**
     * The tech code filter is applied only when the field's action fires (Enter), but clearing the
     * field drops the filter at once without waiting for Enter.
     */
    private void bindTechCodeSearch() {
        techCodeSearch.textProperty().addListener((observable, old, newVal) -> {
            if (newVal == null || newVal.isBlank()) {
                viewModel.techCodeSearchProperty().set(null);
            }
        });
        techCodeSearch.setOnAction(event -> {
            // Clearing the free-text search first means a tech code lookup is not combined with an
            // older text filter.
            search.setText(null);
            String code = techCodeSearch.getText();
            if (code == null || code.isBlank()) {
                viewModel.techCodeSearchProperty().set(null);
            } else {
                viewModel.techCodeSearchProperty().set(code);
            }
        });
    }

    /**
     * Disables the toggle unless a bundle is selected and the selected deliverable's type, or any
     * of its parent types, appears in the mapping for this appendable type. For example, with a
     * mapping of {X} and a deliverable of type Y whose parent is X, the button is enabled. The
     * binding recomputes only when the selected bundle or deliverable changes.
     */
    private void bindAppendableButton(final ToggleButton button,
                                      final com.zalvotor.model.dto.org.Appendable.Type type) {
        button.disableProperty().bind(
                viewModel.selectedBundleProperty().isNull().or(
                        Bindings.createBooleanBinding(() -> {
                            if (viewModel.selectedDeliverableProperty().isNull().get()) {
                                return true;
                            }
                            Set<String> mapping = viewModel.getDeliverableTypeMapping().get(type);
                            if (mapping == null) {
                                return true;
                            }
                            final Deliverable deliverable = viewModel.selectedDeliverableProperty().get();
                            if (mapping.contains(deliverable.getDeliverableTypeId())) {
                                return false;
                            }
                            // check parents
                            DeliverableType deliverableType = viewModel.parameter()
                                    .getDeliverableTypeRegistry()
                                    .get(deliverable.getDeliverableTypeId());
                            // A type id missing from the registry keeps the button disabled,
                            // because its parents cannot be checked.
                            if (deliverableType == null) {
                                return true;
                            }
                            Set<DeliverableType> parentSet = viewModel.parameter()
                                    .getDeliverableTypeRegistry()
                                    .getParents(deliverableType);
                            for (DeliverableType dt : parentSet) {
                                if (mapping.contains(dt.getId())) {
                                    return false;
                                }
                            }
                            return true;
                        }, viewModel.selectedDeliverableProperty())
                )
        );
    }

    private void loadAppendableViews() {
        // Each non-null workspace id refreshes the view model and then loads one sub-view per
        // usable component of that workspace item.
        viewModel.workspaceIdProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                viewModel.refresh();
                final WorkspaceItem item = uiModule().getWorkspaceItemMap().get(newVal);
                if (item != null) {
                    Organization org = viewModel.org().selectedOrganizationProperty().get();
                    for (AppendableComponent c : item.getAppendableComponentList()) {
                        // Components without a view class or appendable type have nothing to load
                        // or bind, so they are skipped.
                        if (c.getViewClass() == null || c.getAppendableType() == null) {
                            continue;
                        }
                        // Picture and publisher components need organization permissions; with no
                        // organization or no permissions they are skipped, which also keeps the
                        // permission checks below from dereferencing a null org.
                        if ((c.getDtoType() == DTOType.PICTURE || c.getDtoType() == DTOType.PUBLISHER) &&
                                (org == null || org.getPermissions() == null)) {
                            continue;
                        }
                        if (c.getDtoType() == DTOType.PICTURE && !org.getPermissions().canUploadPictures()) {
                            continue;
                        }
                        if (c.getDtoType() == DTOType.PUBLISHER && !org.getPermissions().canPublishBundles()) {
                            continue;
                        }
                        ViewTuple<?, ?> tuple = FluentViewLoader.fxmlView(c.getViewClass()).load();
                        String name = MvvmFX.i18n("AppendableComponent." + c.name());
                        ToggleButton button = new ToggleButton(name);
                        appendableToolBar.getItems().add(button);
                        bindAppendableButton(button, c.getAppendableType());
                        // A sub-view is visible, and takes layout space, only while its toggle is
                        // selected.
                        tuple.getView().managedProperty().bind(tuple.getView().visibleProperty());
                        tuple.getView().visibleProperty().bind(button.selectedProperty());
                        AppendableView<?> av = (AppendableView<?>) tuple.getCodeBehind();
                        AppendableVM<?> avm = (AppendableVM<?>) av.getViewModel();
                        avm.selectedBundleProperty().bind(viewModel.selectedBundleProperty());
                        // The map is keyed by appendable type, so a later component of the same
                        // type replaces the earlier view model.
                        viewModel.getAppendableVMMap().put(c.getAppendableType(), avm);
                        avm.setBundleVM(viewModel);
                        av.bindBundleVMMap();
                        appendablePane.getChildren().add(tuple.getView());
                        // Opening a sub-view refreshes it later on the FX thread; for the
                        // warehouse-in component the purchase order view is refreshed too, when
                        // one has been set.
                        button.selectedProperty().addListener((obs, deselected, selected) -> {
                            if (selected) {
                                if (c.getDtoType() == DTOType.WAREHOUSE_IN && purchaseOrderView != null) {
                                    Platform.runLater(purchaseOrderView::refresh);
                                }
                                Platform.runLater(av::refresh);
                            }
                        });
                    }
                }
            }
        });
        // Any selection change deselects every toggle, hiding all sub-views. The cast holds
        // because toggles from loadAppendableViews are the only items added to this toolbar here.
        viewModel.selectedBundleProperty().addListener((observable, old, newVal) -> {
           appendableToolBar.getItems().forEach(node -> ((ToggleButton) node).setSelected(false));
        });
    }

    private void initTables() {

        String shortCode = MvvmFX.i18n("BundleView.table.column.shortCode");
        TableColumn<Bundle, String> col1 = new TableColumn<>(shortCode);
        col1.setMinWidth(150);
        col1.setCellValueFactory(new PropertyValueFactory<>("shortCode"));

        String title = MvvmFX.i18n("BundleView.table.column.title");
        TableColumn<Bundle, String> col2 = new TableColumn<>(title);
        col2.setMinWidth(240);
        col2.setCellValueFactory(new PropertyValueFactory<>("title"));

        String measurementUnit = MvvmFX.i18n("BundleView.table.column.measurementUnit");
        TableColumn<Bundle, String> col3 = new TableColumn<>(measurementUnit);
        col3.setMinWidth(120);
        // Looks up the unit by id in the parameter data; a row without a unit id, or with an
        // unknown id, gets no value and its cell stays blank.
        col3.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                if (param.getValue().getMeasurementUnitId() != null) {
                    MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(
                            param.getValue().getMeasurementUnitId()
                    );
                    if (unit != null) {
                        return new ReadOnlyObjectWrapper<>(unit.getName());
                    }
                }
            }
            return null;
        });

        // Shared by the published and favorite columns, so one CSS rule on "is-true" can style
        // both.
        final PseudoClass truePseudoClass = PseudoClass.getPseudoClass("is-true");

        String published = MvvmFX.i18n("BundleView.published");
        TableColumn<Bundle, Boolean> col4 = new TableColumn<>(published);
        col4.setMinWidth(90);
        col4.setCellValueFactory(new PropertyValueFactory<>("published"));
        col4.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Boolean published, boolean empty) {
                super.updateItem(published, empty);
                // Cells are reused while scrolling, so an empty cell must also clear the pseudo
                // class left over from its previous row.
                if (empty || published == null) {
                    setText(null);
                    pseudoClassStateChanged(truePseudoClass, false);
                } else {
                    setText(published.toString());
                    pseudoClassStateChanged(truePseudoClass, published);
                }
            }
        });

        String favorite = MvvmFX.i18n("BundleView.favorite");
        TableColumn<Bundle, Boolean> col5 = new TableColumn<>(favorite);
        col5.setMinWidth(90);
        col5.setCellValueFactory(new PropertyValueFactory<>("favorite"));
        col5.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Boolean favorite, boolean empty) {
                super.updateItem(favorite, empty);
                if (empty || favorite == null) {
                    setText(null);
                    pseudoClassStateChanged(truePseudoClass, false);
                } else {
                    setText(favorite.toString());
                    pseudoClassStateChanged(truePseudoClass, favorite);
                }
            }
        });

        bundleTable.getColumns().add(col1);
        bundleTable.getColumns().add(col2);
        bundleTable.getColumns().add(col3);
        bundleTable.getColumns().add(col4);
        bundleTable.getColumns().add(col5);

        // Wrapping the filterable list lets header clicks sort the table through the bound
        // comparator without reordering the view model's list.
        SortedList<Bundle> sortedList = new SortedList<>(viewModel.getFilterableBundleList());
        bundleTable.setItems(sortedList);
        sortedList.comparatorProperty().bind(bundleTable.comparatorProperty());
    }

    private void importFromCsv() {

        try {
            // 1048576 bytes is 1024 × 1024.
            final long MAX_FILE_SIZE = 1048576; // 1MB

            final FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select an CSV file");

            FileChooser.ExtensionFilter imageFilter = new FileChooser.ExtensionFilter("CSV files", "*.csv");
            fileChooser.getExtensionFilters().add(imageFilter);
            fileChooser.setSelectedExtensionFilter(imageFilter);

            File file = fileChooser.showOpenDialog(getOwner());

            // A cancelled dialog returns null, which is reported as an invalid file.
            if (file == null) {
                AlertUtil.alertInvalidFile(getOwner());
            } else if (isInvalidCSVFile(file)) {
                AlertUtil.alertInvalidCSVFile(file.getName(), getOwner());
            } else if (file.length() > MAX_FILE_SIZE) {
                AlertUtil.alertInvalidFileSize("1MB", getOwner());
            } else {

                // A separate window shows importer messages and a live count of bundles still to
                // create.
                Stage statusStage = new Stage();
                statusStage.setTitle("Data Importer");

                TextArea status = new TextArea("Initializing..." + System.lineSeparator());
                status.setEditable(false);

                IntegerProperty counter = new SimpleIntegerProperty();
                Label counterLabel = new Label();
                counterLabel.textProperty().bind(counter.asString("Remaining bundles to create: %d"));

                VBox contentBox = new VBox(9, status, counterLabel);
                VBox.setVgrow(status, Priority.ALWAYS);

                StackPane root = new StackPane(contentBox);
                root.setPadding(new Insets(15));

                statusStage.setScene(new Scene(root, 600, 450));
                statusStage.show();

                // The importer writes its progress into the status area while it builds the bundle
                // map.
                Map<String, Bundle> bundleMap = BundleImporter.importFromCsv(file, viewModel, status);

                // Entries whose key equals the short code of a bundle the selected organization
                // already has are removed. Importing A, B and C when B exists leaves A and C, so
                // the counter starts at 2.
                if (!bundleMap.isEmpty()) {
                    Organization org = viewModel.org().selectedOrganizationProperty().get();
                    viewModel.getDataList().stream()
                            .filter(bundle -> bundle.belongsTo(org))
                            .forEach(bundle -> bundleMap.remove(bundle.getShortCode()));

                    if (bundleMap.isEmpty()) {
                        status.appendText("No new bundles available for import.");
                    } else {

                        status.appendText("Initialization complete." + System.lineSeparator());
                        status.appendText("Start importing bundle(s). Please wait..." + System.lineSeparator());

                        counter.set(bundleMap.size());
                        ConcurrentLinkedQueue<Bundle> queue = new ConcurrentLinkedQueue<>(bundleMap.values());
                        // Only the first create starts here; the rest are chained through the
                        // success callbacks.
                        createBundle(queue, counter);
                    }

                }
            }
        } catch (Exception e) {
            // Any failure during selection, parsing or setup is only printed, and an open status
            // window is left as it is.
            e.printStackTrace();
        }

    }

    /**
     * Rejects missing paths and directories, and accepts any extension case, so "DATA.CSV" passes
     * and "data.txt" fails.
     */
    private boolean isInvalidCSVFile(File file) {
        if (file.exists() && file.isFile()) {
            String fileName = file.getName().toLowerCase();
            return !fileName.endsWith(".csv");
        }
        return true;
    }

    /**
     * Sends one bundle per call. The limit is checked before each one, so reaching it stops the
     * rest of the queue.
     */
    private void createBundle(ConcurrentLinkedQueue<Bundle> queue, IntegerProperty counter) {
        if (isLimitExceeded()) {
            AlertUtil.alertMaxBundleNumberReached(getOwner());
            return;
        }
        // The counter is set before polling, so for a queue of 3 it shows 3, 2 and 1 while each
        // request is in flight, then 0 on the final call, when poll returns null and the chain
        // ends.
        counter.set(queue.size());
        Bundle bundle = queue.poll();
        if (bundle != null) {
            Callback<Bundle> callback = getCreateCallback(queue, counter);
            // The callback is handed to setOrgService before the request is sent.
            setOrgService(callback);
            viewModel.network().create(bundle, viewModel.getTag(), callback);
        }
    }

    /**
     * Counts the bundles belonging to the selected organization and compares that count with its
     * maximum. With a maximum of 10, a count of 10 is not exceeded and 11 is. A selected
     * organization must be present.
     */
    private boolean isLimitExceeded() {
        Organization org = viewModel.org().selectedOrganizationProperty().get();
        return viewModel.getDataList().stream()
                .filter(bundle -> bundle.belongsTo(org)).count() > org.getMaxBundleNumber();
    }

    private Callback<Bundle> getCreateCallback(ConcurrentLinkedQueue<Bundle> queue, IntegerProperty counter) {
        // Processing is switched on when the callback is built and switched off in onSuccess, or
        // by the error alert.
        uiModule().processingProperty().set(true);
        return new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
                // The created bundle comes back in the message's DTO map under the BUNDLE key.
                final Bundle value = (Bundle) message.dtoMap().get(DTOType.BUNDLE);
                // Adding to the list, clearing the flag and starting the next create all happen on
                // the FX thread, one after another.
                Platform.runLater(() -> {
                    getViewModel().getDataList().add(value);
                    uiModule().processingProperty().set(false);
                    createBundle(queue, counter);
                });
            }

            @Override
            public void onError(String message) {
                // No further createBundle call is made here, so an error ends the import chain and
                // any remaining queued bundles are not sent.
                Platform.runLater(() -> {
                    AlertUtil.alertErrorOnCreateItem(message, getOwner());
                });
            }
        };
    }


    @Override
    public DTOListVM<Bundle> getViewModel() {
        return viewModel;
    }

    /**
     * With a row selected, only the selection is cleared; otherwise the form data is cleared
     * directly through the view model.
     */
    @Override
    public void resetForm() {
        search.setText(null);
        techCodeSearch.setText(null);
        if (bundleTable.getSelectionModel().selectedItemProperty().isNotNull().get()) {
            bundleTable.getSelectionModel().clearSelection();
        } else {
            viewModel.clearFormData();
        }
    }

    @Override
    public void refresh() {
        DTOListView.super.refresh();
        viewModel.refresh();
    }

    @Override
    public String id(Bundle bundle) {
        return bundle.id();
    }

    @Override
    public void onActionCreate() {
        // The same limit check as the CSV import, applied before a single interactive create.
        if (isLimitExceeded()) {
            AlertUtil.alertMaxBundleNumberReached(getOwner());
            return;
        }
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
        // Refreshes the data and then redraws the table cells, including unit names resolved in
        // the cell value factory.
        refresh();
        bundleTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    /**
     * Selecting the new item also updates the view model's selected bundle through the table
     * binding.
     */
    @Override
    public void onItemCreated(Bundle item) {
        if (bundleTable != null) {
            bundleTable.getSelectionModel().select(item);
        }
    }

    @Override
    public void onItemUpdated(Bundle item) {
        if (bundleTable != null) {
            bundleTable.getSelectionModel().select(item);
        }
    }

    /**
     * Package-private accessors that expose the search field and header to other classes in this
     * package.
     */
    TextField getSearch() {
        return search;
    }

    HBox getHeader() {
        return header;
    }

    /**
     * Optional; without it, opening a warehouse-in sub-view refreshes only that sub-view.
     */
    public void setPurchaseOrderView(PurchaseOrderView purchaseOrderView) {
        this.purchaseOrderView = purchaseOrderView;
    }

}
