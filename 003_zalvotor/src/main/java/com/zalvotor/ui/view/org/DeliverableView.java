/*
 * Code-behind for the deliverable screen: a tree table of deliverables, a small form to create and
 * edit one, and an embedded bundle view for the selected deliverable. initialize loads the bundle
 * and purchase-order child views, builds the toolbar, binds the form controls both ways to
 * DeliverableVM and feeds the tree selection into both view models. The tree is filled only when
 * the workspace id is set, and that same event adds the workspace's filter views. The host must
 * call setMainView and setOwnRootView, because the price-list and purchase-order screens are shown
 * through mainView and their back buttons return to ownRootView.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.ui.event.ShortcutEvent;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.DTOTreeVM;
import com.zalvotor.ui.view.DTOTreeView;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.Refreshable;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.filter.TreeFilterView;
import com.zalvotor.ui.view.org.purchase.PurchaseOrderVM;
import com.zalvotor.ui.view.org.purchase.PurchaseOrderView;
import com.zalvotor.ui.view.org.report.PriceListVM;
import com.zalvotor.ui.view.org.report.PriceListView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.kordamp.ikonli.javafx.FontIcon;

public class DeliverableView extends ToolBarView implements FxmlView<DeliverableVM>, DTOTreeView<Deliverable> {

    /**
     * The tree filter in force. initTreeTableData binds it so it switches between pass-all and the
     * workspace-type filter as filterButton toggles.
     */
    private final ObjectProperty<Predicate<Deliverable>> mainPredicate = new SimpleObjectProperty<>();
    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField shortCode;
    @FXML
    private TextField title;
    @FXML
    private TextField sortOrder;
    @FXML
    private ComboBox<DeliverableType> deliverableType;
    @FXML
    private TreeTableView<Deliverable> treeTable;
    @FXML
    private VBox contentBox;
    @FXML
    private VBox filterMenu;
    @FXML
    private HBox deliverableBox;
    /**
     * filterButton and expandButton are created in initToolBar, not by FXML, so they are null
     * until that method runs.
     */
    private ToggleButton filterButton;
    private ToggleButton expandButton;
    private MainView mainView;
    private Parent ownRootView;
    private ViewTuple<BundleView, BundleVM> bundleView;
    private ViewTuple<PriceListView, PriceListVM> priceListView;
    private ViewTuple<PurchaseOrderView, PurchaseOrderVM> purchaseOrderView;
    private Refreshable refreshHandler;
    @InjectViewModel
    private DeliverableVM viewModel;
    /**
     * Installed as a scene event filter, so it sees shortcut events before the controls in the
     * scene handle them. Other actions fall through the switch and are ignored.
     */
    private final EventHandler<ShortcutEvent> shortcutFilter = event -> {
        switch (event.getAction()) {
            case EXPAND_BUNDLE:
                toggleExpandButton();
                break;
            case SEARCH:
                bundleView.getCodeBehind().getSearch().requestFocus();
                break;
        }
    };

    @FXML
    public void initialize() {
        // The bundle view is added under the tree and follows this view's workspace id.
        bundleView = FluentViewLoader.fxmlView(BundleView.class).load();
        contentBox.getChildren().add(bundleView.getView());
        bundleView.getViewModel().workspaceIdProperty().bind(viewModel.workspaceIdProperty());

        // Loaded here rather than on demand because the bundle view needs its code-behind. It is
        // only shown when the toolbar button is pressed.
        purchaseOrderView = FluentViewLoader.fxmlView(PurchaseOrderView.class).load();
        purchaseOrderView.getCodeBehind().backButton().setOnAction(actionEvent -> {
            mainView.showView(ownRootView);
        });

        bundleView.getCodeBehind().setPurchaseOrderView(purchaseOrderView.getCodeBehind());

        // Must run before the bindings below, which read expandButton.
        initToolBar(toolBar);

        // Binding managed to visible makes the hidden form box give up its layout space instead of
        // leaving a gap.
        deliverableBox.managedProperty().bind(deliverableBox.visibleProperty());
        // Expand mode hides the form and the bundle header to leave more room for the bundle view.
        deliverableBox.visibleProperty().bind(expandButton.selectedProperty().not());
        bundleView.getCodeBehind().getHeader().visibleProperty().bind(expandButton.selectedProperty().not());

        shortCode.textProperty().bindBidirectional(viewModel.shortCodeProperty());
        title.textProperty().bindBidirectional(viewModel.titleProperty());
        // IntegerStringConverter turns an empty or blank field into a null sort order.
        sortOrder.textProperty().bindBidirectional(viewModel.sortOrderProperty(), new IntegerStringConverter());

        // One-way binding: the view model's chosen type always mirrors the combo box selection.
        viewModel.selectedDeliverableTypeProperty().bind(deliverableType.getSelectionModel().selectedItemProperty());
        deliverableType.setItems(viewModel.getDeliverableTypeList());
        // Shows types by name. fromString looks an entered name up among the current items and
        // gives null when no name matches.
        deliverableType.setConverter(new StringConverter<DeliverableType>() {
            @Override
            public String toString(DeliverableType u) {
                return u != null ? u.getName() : null;
            }

            @Override
            public DeliverableType fromString(String s) {
                return deliverableType.getItems().stream().filter(u ->
                                u.getName().equals(s.trim()))
                        .findFirst()
                        .orElse(null);
            }
        });

        // Selecting a row fills the form through the listener that initializeData installs below.
        viewModel.selectedTreeItemProperty().bind(treeTable.getSelectionModel().selectedItemProperty());

        // Create needs a short code, a title and a chosen type. This guard is what lets
        // DeliverableVM.create read the type without a null check.
        createButton().disableProperty().bind(viewModel.shortCodeProperty().isEmpty()
                .or(viewModel.titleProperty().isEmpty()
                        .or(viewModel.selectedDeliverableTypeProperty().isNull())));

        // Update and delete act on the selection, so they stay disabled while no row is selected.
        updateButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());

        filterButton.setSelected(false);

        // Shortcuts are wired on every scene change. The filter is moved from the old scene to the
        // new one.
        viewModel.context().sceneProperty()
                .addListener((observable, old, scene) -> {
                    if (old != null) {
                        old.removeEventFilter(ShortcutEvent.ANY, shortcutFilter);
                    }
                    initShortcuts(scene);
                });
        // The listener only fires on later changes, so the current scene is wired here directly.
        initShortcuts(viewModel.context().getScene());

        // Installed after the selection binding; from then on the view model's listener reacts to
        // each row change.
        viewModel.initializeData();

        initTreeTable();

        bindBundleData();

        // Only registers a listener. The tree stays empty until the workspace id changes to a
        // non-null value.
        loadData();
    }

    /**
     * Adds four controls after the base toolbar items: a filter toggle, a price-list button, a
     * purchase-order button and an expand toggle. Each has a tooltip that appears after 500 ms.
     */
    @Override
    protected void initToolBar(ToolBar toolBar) {
        super.initToolBar(toolBar);

        Duration duration = new Duration(500);

        filterButton = new ToggleButton();
        Tooltip tooltip = new Tooltip("Filter on/off");
        tooltip.setShowDelay(duration);
        filterButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-gps-fixed");
        filterButton.setGraphic(icon);
        toolBar.getItems().add(filterButton);

        Button priceListButton = new Button();
        tooltip = new Tooltip("Price list");
        tooltip.setShowDelay(duration);
        priceListButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-list");
        priceListButton.setGraphic(icon);
        priceListButton.setOnAction(actionEvent -> {
            showPriceListView();
        });
        toolBar.getItems().add(priceListButton);

        Button purchaseOrderButton = new Button();
        tooltip = new Tooltip("Purchase order");
        tooltip.setShowDelay(duration);
        purchaseOrderButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-wallet-giftcard");
        purchaseOrderButton.setGraphic(icon);
        purchaseOrderButton.setOnAction(actionEvent -> {
            showPurchaseOrderView();
        });
        toolBar.getItems().add(purchaseOrderButton);

        expandButton = new ToggleButton();
        tooltip = new Tooltip("Expand");
        tooltip.setShowDelay(duration);
        expandButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-expand");
        expandButton.setGraphic(icon);
        expandButton.setSelected(false);
        toolBar.getItems().add(expandButton);
    }

    /**
     * Removing the filter before adding it keeps a scene from holding the same filter twice when
     * it is wired again.
     */
    private void initShortcuts(Scene scene) {
        if (scene == null) {
            return;
        }

        scene.removeEventFilter(ShortcutEvent.ANY, shortcutFilter);
        scene.addEventFilter(ShortcutEvent.ANY, shortcutFilter);
    }

    private void toggleExpandButton() {
        expandButton.setSelected(!expandButton.isSelected());
    }

    /**
     * The price-list view is built on first use and reused afterwards. It needs mainView, so
     * setMainView must have been called first.
     */
    private void showPriceListView() {
        if (priceListView == null) {
            priceListView = FluentViewLoader.fxmlView(PriceListView.class).load();
            priceListView.getCodeBehind().backButton().setOnAction(actionEvent -> {
                mainView.showView(ownRootView);
            });
            priceListView.getCodeBehind().bind(mainView.viewportBoundsProperty());
        }

        mainView.showView(priceListView.getView());
    }

    private void showPurchaseOrderView() {
        mainView.showView(purchaseOrderView.getView());
    }

    private void bindBundleData() {
        bundleView.getViewModel().selectedDeliverableTreeItemProperty().bind(viewModel.selectedTreeItemProperty());
    }

    private void loadData() {
        // Each new workspace id builds a fresh tree root and appends one filter view per filter
        // component of that workspace to filterMenu. Ids with no workspace item are ignored.
        viewModel.workspaceIdProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                WorkspaceItem item = viewModel.getWorkspaceItemMap().get(newVal);

                if (item != null) {
                    initTreeTableData(item);

                    for (FilterComponent c : item.getFilterComponentList()) {
                        ViewTuple<?, ?> tuple = FluentViewLoader.javaView(c.getViewClass()).load();
                        filterMenu.getChildren().add(tuple.getView());
                        // The cast expects each filter component's view class to be a
                        // TreeFilterView.
                        bundleView.getViewModel().bindFilterViewItem((TreeFilterView) tuple.getCodeBehind(),
                                                                     c.getDtoType());
                    }
                }
            }
        });
    }

    /**
     * Columns read Deliverable properties by name through TreeItemPropertyValueFactory, which
     * looks for a matching property method or getter.
     */
    private void initTreeTable() {
        String shortCode = MvvmFX.i18n("DeliverableView.table.column.shortCode");
        TreeTableColumn<Deliverable, String> nameCol =  new TreeTableColumn<>(shortCode);
        nameCol.setMinWidth(210);
        nameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("shortCode"));

        String title = MvvmFX.i18n("DeliverableView.table.column.title");
        TreeTableColumn<Deliverable, String> titleCol =  new TreeTableColumn<>(title);
        titleCol.setMinWidth(270);
        titleCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("title"));

        String deliverableType = MvvmFX.i18n("DeliverableView.table.column.deliverableType");
        TreeTableColumn<Deliverable, String> typeCol =  new TreeTableColumn<>(deliverableType);
        typeCol.setMinWidth(210);
        // Resolves the type id through the registry. A missing id or an unknown type gives null,
        // which leaves the cell empty.
        typeCol.setCellValueFactory((param) -> {
            if (param.getValue().getValue() != null && param.getValue().getValue().getDeliverableTypeId() != null) {
                DeliverableType type = viewModel.getDeliverableTypeRegistry().get(param.getValue().getValue().getDeliverableTypeId());
                if (type != null) {
                    return new ReadOnlyObjectWrapper<>(type.getName());
                }
            }

            return null;
        });

        String sortOrder = MvvmFX.i18n("DeliverableView.table.column.sortOrder");
        TreeTableColumn<Deliverable, Integer> orderCol =  new TreeTableColumn<>(sortOrder);
        orderCol.setMinWidth(120);
        orderCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("sortOrder"));

        treeTable.getColumns().add(nameCol);
        treeTable.getColumns().add(titleCol);
        treeTable.getColumns().add(typeCol);
        treeTable.getColumns().add(orderCol);
    }

    private void initTreeTableData(WorkspaceItem item) {
        // A deliverable passes when its own type, or the type of any ancestor, equals the
        // workspace's type. Example: for workspace type T, a deliverable of type X whose parent
        // has type T collects {X, T}, so it is shown.
        Predicate<Deliverable> filterPredicate = (deliverable) -> {
            if (deliverable == null) {
                return false;
            }

            Set<String> parents = new HashSet<>();
            parents.add(deliverable.getDeliverableTypeId());
            viewModel.getDataRegistry().getParents(deliverable).forEach((i) -> {
                parents.add(i.getDeliverableTypeId());
            });

            return parents.contains(item.getDeliverableTypeId());
        };

        Predicate<Deliverable> disableFilterPredicate = (deliverable) -> true;
        // Recomputed whenever filterButton toggles: off passes every deliverable, on applies
        // filterPredicate.
        mainPredicate.bind(Bindings.createObjectBinding(() -> {
            if (!filterButton.isSelected()) {
                return disableFilterPredicate;
            }

            return filterPredicate;
        }, filterButton.selectedProperty()));

        // The root wraps the registry's root item and takes each item's children from getChildren.
        // Its predicate follows mainPredicate.
        RecursiveTreeItem<Deliverable> rootItem = new RecursiveTreeItem<>(viewModel.getDataRegistry().getRootItem(),
                (param) -> viewModel.getDataRegistry().getChildren(param));
        rootItem.predicateProperty().bind(mainPredicate);
        treeTable.setRoot(rootItem);
        // Hidden so the registry root's children appear as top-level rows.
        treeTable.setShowRoot(false);
    }

    @Override
    public DTOTreeVM<Deliverable> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        treeTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void refresh() {
        DTOTreeView.super.refresh();
        viewModel.refresh();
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

    /**
     * Order: the host's handler, then this view and its type list, then the purchase-order view. A
     * final redraw of the tree cells lets computed columns such as the type name update.
     */
    @Override
    public void onActionRefresh() {
        if (refreshHandler != null) {
            refreshHandler.refresh();
        }

        refresh();

        if (purchaseOrderView != null) {
            purchaseOrderView.getCodeBehind().refresh();
        }

        treeTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    @Override
    public void onItemCreated(Deliverable item) {
        resetForm();
    }

    /**
     * Fixes the content box height to the viewport height by binding both min and max. The
     * purchase-order view, already loaded by initialize, is bound to the same bounds.
     */
    public void setMainView(MainView mainView) {
        this.mainView = mainView;
        contentBox.maxHeightProperty().bind(mainView.viewportBoundsProperty().map(Bounds::getHeight));
        contentBox.minHeightProperty().bind(mainView.viewportBoundsProperty().map(Bounds::getHeight));

        if (purchaseOrderView != null) {
            purchaseOrderView.getCodeBehind().bind(mainView.viewportBoundsProperty());
        }
    }

    public void setOwnRootView(Parent ownRootView) {
        this.ownRootView = ownRootView;
    }

    public void setRefreshHandler(Refreshable refreshable) {
        this.refreshHandler = refreshable;
    }

}
