/*
 * Hosts the application's main screen: a tree menu on the left, and a scroll pane on the right
 * that shows whichever content view the selected menu entry maps to. At initialization every fixed
 * content view is loaded once into a map keyed by DTOType, the menu groups are built, and a
 * selection listener swaps views into the scroll pane. Views for workspaces are created lazily,
 * one per workspace name, and cached until the organization is reloaded. The visible menu groups
 * follow the member's role, and reloadData prunes the shared lists to the selected organization
 * before asking the cached views to refresh.
 */
package com.zalvotor.ui.view;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.ui.event.ShortcutEvent;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.builder.WorkspaceBuilderView;
import com.zalvotor.ui.view.org.BundleView;
import com.zalvotor.ui.view.org.DeliverableVM;
import com.zalvotor.ui.view.org.DeliverableView;
import com.zalvotor.ui.view.org.MemberView;
import com.zalvotor.ui.view.org.MembershipView;
import com.zalvotor.ui.view.org.OrganizationDetailView;
import com.zalvotor.ui.view.org.TeamView;
import com.zalvotor.ui.view.org.cashflow.TransactionVM;
import com.zalvotor.ui.view.org.cashflow.TransactionView;
import com.zalvotor.ui.view.org.hr.WorkTimeVM;
import com.zalvotor.ui.view.org.hr.WorkTimeView;
import com.zalvotor.ui.view.org.purchase.SupplierVM;
import com.zalvotor.ui.view.org.purchase.SupplierView;
import com.zalvotor.ui.view.org.report.CCAgentReportView;
import com.zalvotor.ui.view.org.report.SalesDashboardVM;
import com.zalvotor.ui.view.org.report.SalesDashboardView;
import com.zalvotor.ui.view.org.report.SalesReportView;
import com.zalvotor.ui.view.org.report.WorkTimeReportView;
import com.zalvotor.ui.view.org.sales.CustomerVM;
import com.zalvotor.ui.view.org.sales.CustomerView;
import com.zalvotor.ui.view.org.sales.SalesPointVM;
import com.zalvotor.ui.view.org.sales.SalesPointView;
import com.zalvotor.ui.view.org.setting.ExchangeRateView;
import com.zalvotor.ui.view.org.setting.TransactionCategoryView;
import com.zalvotor.ui.view.org.warehouse.WarehouseView;
import com.zalvotor.ui.view.parameter.AttributeTypeView;
import com.zalvotor.ui.view.parameter.DeliverableTypeMappingView;
import com.zalvotor.ui.view.parameter.DeliverableTypeView;
import com.zalvotor.ui.view.parameter.StatusTypeMappingView;
import com.zalvotor.ui.view.parameter.StatusTypeView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;
import de.saxsys.mvvmfx.internal.viewloader.View;

import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Code-behind for the main FXML view. Its view model is injected before initialize runs, so every
 * field access in initialize can rely on viewModel being set.
 */
public class MainView implements FxmlView<MainVM>, Initializable {
  private static final String TAG = MainView.class.getSimpleName();
  /**
   * One preloaded view per menu type. DELIVERABLE and SALES_ORDER are present with null values, so
   * containsKey accepts them while their real views come from the per-workspace caches below.
   */
  private final Map<DTOType, ViewTuple<?, ?>> contentMap = new HashMap<>();
  /**
   * Deliverable workspace views keyed by the workspace name shown in the menu. reloadData clears
   * it, and so does removing that workspace from the view model's map.
   */
  private final Map<String, ViewTuple<DeliverableView, DeliverableVM>> workspaceMap =
      new HashMap<>();
  /**
   * Point-of-sale workspace views keyed by workspace name. reloadData clears it, but workspace
   * removal does not.
   */
  private final Map<String, ViewTuple<SalesPointView, SalesPointVM>> posMap = new HashMap<>();
  /**
   * Role of the current member in the selected organization; the menu filter predicate is rebuilt
   * whenever it changes.
   */
  private final ObjectProperty<Role> memberRole = new SimpleObjectProperty<>();
  /**
   * Top-level menu groups in display order; createLeftMenu fills it once.
   */
  private final ObservableList<TreeItem<LinkItem>> filterableMenu = FXCollections.observableArrayList();
  /**
   * Role-filtered view of the menu groups. The tree root's children are content-bound to it, so
   * changing the predicate shows or hides whole groups.
   */
  private final FilteredList<TreeItem<LinkItem>> filteredMenu = new FilteredList<>(filterableMenu);
  /**
   * Shown in the content area after a reload, so no view from the previous organization stays on
   * screen.
   */
  private final StackPane placeholder = new StackPane(new Label(MvvmFX.i18n("MainView.placeholder")));

  @FXML private ProgressIndicator progressIndicator;
  @FXML private VBox mainMenuPane;
  @FXML private ScrollPane mainScrollPane;
  @FXML private TreeView<LinkItem> treeMenu;

  /**
   * Group nodes kept as fields so the role predicate can recognise them by identity.
   */
  private TreeItem<LinkItem> managementMenu;
  private TreeItem<LinkItem> financeMenu;
  private TreeItem<LinkItem> purchasingMenu;
  private TreeItem<LinkItem> salesMenu;
  private TreeItem<LinkItem> reportingMenu;
  private TreeItem<LinkItem> timesheetMenu;
  /**
   * Parent of the per-workspace menu entries. A non-null value also marks that the menu has been
   * built; createMemberMenu and reloadData test for it.
   */
  private TreeItem<LinkItem> workspaceRoot;

  @InjectViewModel private MainVM viewModel;

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // Binding managed to visible lets a hidden pane or spinner give up its layout space, which the
    // sidebar hide animation depends on.
    mainMenuPane.managedProperty().bind(mainMenuPane.visibleProperty());
    progressIndicator.managedProperty().bind(progressIndicator.visibleProperty());
    // The spinner follows the UI module's processing flag, so it needs no manual show or hide.
    progressIndicator.visibleProperty().bind(viewModel.uiModule().processingProperty());
    placeholder.setMinHeight(600.0);
    placeholder.setPrefHeight(600.0);

    // Content views must be loaded before the menu is created, because the selection listener
    // installed there reads contentMap.
    loadContentViews();
    createMemberMenu();

    // The scene may not exist yet when the view is initialized, so shortcuts are installed now if
    // possible and again on each later scene change.
    viewModel.context().sceneProperty().addListener((observable, old, scene) -> initShortcuts(scene));
    initShortcuts(viewModel.context().getScene());
    // Data loading starts only after the menu and listeners exist, so workspace map changes find
    // workspaceRoot already set.
    viewModel.initializeData();
    // Deferred to a later pulse of the FX thread so the views are refreshed after initialize has
    // returned.
    Platform.runLater(this::loadOrgData);
  }

  /**
   * Installs an event filter for ShortcutEvent on the given scene; a null scene is ignored. Each
   * call adds a new filter, so every scene handed in gets its own.
   */
  private void initShortcuts(Scene scene) {
    if (scene == null) return;

    scene.addEventFilter(ShortcutEvent.ANY, event -> {
      // Shortcuts are ignored while this screen is not in a showing window, so another screen
      // sharing the scene does not trigger them.
      if (!isViewVisible()) return;

      switch (event.getAction()) {
        case EXPAND_MENU -> onMenuClicked();
        case REFRESH -> {
          // A refresh shortcut reloads deliverable types, their mappings and the organization data
          // views; attribute and status types are not reloaded by it.
          loadDeliverableType();
          loadOrgData();
        }
      }
    });
  }

  /**
   * Resets the screen for the currently selected organization. All the work runs later on the FX
   * thread, so it is safe to call from another thread.
   */
  public void reloadData() {
    Platform.runLater(() -> {
      // Clearing the selection first means that choosing the same entry again fires the selection
      // listener and rebuilds the view.
      treeMenu.getSelectionModel().clearSelection();
      showView(placeholder);
      // Dropping the cached workspace views forces new views, with new view models, on the next
      // selection.
      posMap.clear();
      workspaceMap.clear();
      final Organization org = viewModel.selectedOrganizationProperty().get();
      // Each shared list or registry keeps only entries whose organization id equals the selected
      // one. With no organization selected, cleanOrgData leaves all of them untouched.
      cleanOrgData(org, viewModel.org().getDeliverableRegistry());
      cleanOrgData(org, viewModel.org().getTeamRegistry());
      cleanOrgData(org, viewModel.org().getSupplierList());
      cleanOrgData(org, viewModel.org().getPurchaseOrderList());
      cleanOrgData(org, viewModel.org().getCustomerList());
      cleanOrgData(org, viewModel.org().getReservationOrderList());
      cleanOrgData(org, viewModel.org().getSalesOrderList());
      cleanOrgData(org, viewModel.org().getExchangeRateList());
      cleanOrgData(org, viewModel.org().getTransactionCategoryList());
      cleanOrgData(org, viewModel.org().getTransactionList());
      cleanOrgData(org, viewModel.org().getWarehouseList());
      cleanOrgData(org, viewModel.org().getWorkTimeList());
      cleanOrgData(org, viewModel.uiModule().getWorkspaceList());
      // The type reloads are queued separately, so each runs in its own later pulse after this
      // block finishes.
      Platform.runLater(this::loadAttributeType);
      Platform.runLater(this::loadDeliverableType);
      Platform.runLater(this::loadStatusType);
      // Setting the role re-evaluates the menu filter, so groups appear or disappear for the new
      // organization.
      memberRole.set(viewModel.getMemberRoleForUser());
      // Before createLeftMenu has run there are no menu-driven views to feed, so the organization
      // data load is skipped.
      if (workspaceRoot == null) return;
      Platform.runLater(this::loadOrgData);
    });
  }

  /**
   * Loads each fixed content view once and registers it under its menu type. These tuples are
   * reused for the life of this screen, so their state carries over between selections.
   */
  private void loadContentViews() {
    contentMap.put(
        DTOType.ORGANIZATION_DETAIL,
        FluentViewLoader.fxmlView(OrganizationDetailView.class).load());
    contentMap.put(DTOType.EXCHANGE_RATE,
        FluentViewLoader.fxmlView(ExchangeRateView.class).load());
    contentMap.put(DTOType.TRANSACTION_CATEGORY,
        FluentViewLoader.fxmlView(TransactionCategoryView.class).load());
    contentMap.put(
        DTOType.ATTRIBUTE_TYPE, FluentViewLoader.fxmlView(AttributeTypeView.class).load());
    contentMap.put(
        DTOType.DELIVERABLE_TYPE, FluentViewLoader.fxmlView(DeliverableTypeView.class).load());
    contentMap.put(
        DTOType.DELIVERABLE_TYPE_MAPPING,
        FluentViewLoader.fxmlView(DeliverableTypeMappingView.class).load());
    contentMap.put(DTOType.STATUS_TYPE, FluentViewLoader.fxmlView(StatusTypeView.class).load());
    contentMap.put(
        DTOType.STATUS_TYPE_MAPPING, FluentViewLoader.fxmlView(StatusTypeMappingView.class).load());
    contentMap.put(DTOType.MEMBER,
        FluentViewLoader.fxmlView(MemberView.class).load());
    contentMap.put(DTOType.MEMBERSHIP,
        FluentViewLoader.fxmlView(MembershipView.class).load());
    contentMap.put(DTOType.TEAM,
        FluentViewLoader.fxmlView(TeamView.class).load());

    final ViewTuple<SupplierView, SupplierVM> supplierView =
        FluentViewLoader.fxmlView(SupplierView.class).load();
    contentMap.put(
        DTOType.SUPPLIER,
        supplierView);
    final ViewTuple<CustomerView, CustomerVM> customerView =
        FluentViewLoader.fxmlView(CustomerView.class).load();
    contentMap.put(DTOType.CUSTOMER, customerView);
    contentMap.put(DTOType.WAREHOUSE,
        FluentViewLoader.fxmlView(WarehouseView.class).load());
    final ViewTuple<TransactionView, TransactionVM> transactionView =
        FluentViewLoader.fxmlView(TransactionView.class).load();
    contentMap.put(DTOType.TRANSACTION, transactionView);
    final ViewTuple<SalesDashboardView, SalesDashboardVM> salesDashboard =
        FluentViewLoader.fxmlView(SalesDashboardView.class).load();
    // The sales dashboard gets the transaction view's code-behind, so both screens share one
    // loaded instance.
    salesDashboard.getCodeBehind().setTransactionView(transactionView.getCodeBehind());
    contentMap.put(DTOType.SALES_SUMMARY, salesDashboard);
    contentMap.put(DTOType.SALES_REPORT,
        FluentViewLoader.fxmlView(SalesReportView.class).load());
    contentMap.put(
        DTOType.CC_AGENT_REPORT, FluentViewLoader.fxmlView(CCAgentReportView.class).load());
    contentMap.put(
        DTOType.WORK_TIME_REPORT, FluentViewLoader.fxmlView(WorkTimeReportView.class).load());
    contentMap.put(DTOType.WORKSPACE,
        FluentViewLoader.fxmlView(WorkspaceBuilderView.class).load());
    final ViewTuple<WorkTimeView, WorkTimeVM> workTimeView =
        FluentViewLoader.fxmlView(WorkTimeView.class).load();
    contentMap.put(DTOType.WORK_TIME, workTimeView);
    // The lambda looks up MEMBER when it runs, not when it is registered, so it refreshes the
    // member view that was put into the map above.
    workTimeView.getCodeBehind()
        .setRefreshHandler(() -> ((Refreshable) contentMap.get(DTOType.MEMBER).getCodeBehind()).refresh());
    contentMap.put(DTOType.BUNDLE,
        FluentViewLoader.fxmlView(BundleView.class).load());

    // views for these types are created per workspace on selection
    contentMap.put(DTOType.DELIVERABLE, null);
    contentMap.put(DTOType.SALES_ORDER, null);

    // Views that fill the visible height are bound to the scroll pane's viewport bounds. The null
    // placeholders for per-workspace types are skipped.
    contentMap.values().forEach(tuple -> {
      if (tuple == null) return;

      if (tuple.getCodeBehind() instanceof FullHeightView view)
        view.bind(viewportBoundsProperty());
    });
  }

  /**
   * Removes list entries that belong to another organization. A failure while removing is logged,
   * and the list may then be left only partly pruned.
   */
  private <T extends OrganizationObject> void cleanOrgData(
      Organization org, ObservableList<T> dataList) {
    if (org == null) return;

    try {
      // Objects.equals treats two null ids as equal, so entries without an organization id are
      // kept when the selected organization also has none.
      dataList.removeIf(dto -> !Objects.equals(org.getOrganizationId(), dto.getOrganizationId()));
    } catch (Exception e) {
      Log.e(TAG, "Clean org data: ", e);
    }
  }

  /**
   * Same pruning for tree registries, deleting foreign entries by id one at a time. A failed
   * delete is logged and the remaining entries are still processed.
   */
  private <T extends OrganizationObject & Treeable> void cleanOrgData(
      Organization org, TreeItemRegistry<T> registry) {
    if (org == null) return;

    registry
        .getAll()
        .forEach(
            dto -> {
              if (Objects.equals(org.getOrganizationId(), dto.getOrganizationId())) return;

              try {
                registry.delete(dto.getId());
              } catch (Exception e) {
                Log.e(TAG, "Clean org data: ", e);
              }
            });
  }

  /**
   * Installs the two listeners that drive the content area; it must run after createLeftMenu,
   * because the map listener writes into workspaceRoot.
   */
  @SuppressWarnings("unchecked")
  private void bindTreeItem() {
    treeMenu
        .getSelectionModel()
        .selectedItemProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              // Clearing the selection passes null here; it does nothing and the current content
              // stays.
              if (newValue == null) return;

              final DTOType type = newValue.getValue().getType();
              // Group headers carry DTOType.RESERVED, which is never a key, so clicking a header
              // leaves the content unchanged.
              if (!contentMap.containsKey(type)) return;

              // Deliverable workspaces share one type, so the entry's name picks the view. For
              // example, selecting workspace "A" twice builds the view once and then only
              // refreshes it.
              if (type == DTOType.DELIVERABLE) {
                ViewTuple<DeliverableView, DeliverableVM> tuple
                    = workspaceMap.get(newValue.getValue().getName());
                if (tuple == null) {
                  tuple = FluentViewLoader.fxmlView(DeliverableView.class).load();
                  workspaceMap.put(newValue.getValue().getName(), tuple);
                  // A new view is given this screen, its own root node and its workspace id before
                  // its first refresh, so the refresh loads that workspace's data.
                  tuple.getCodeBehind().setMainView(this);
                  tuple.getCodeBehind().setOwnRootView(tuple.getView());
                  tuple.getViewModel().workspaceIdProperty().setValue(newValue.getValue().getName());
                  // Lets the workspace view ask for deliverable types and mappings to be reloaded
                  // after it changes them.
                  tuple.getCodeBehind().setRefreshHandler(this::loadDeliverableType);
                }
                mainScrollPane.setContent(tuple.getView());
                // Refreshes on every selection, cached or new, so returning to a workspace shows
                // current data.
                tuple.getCodeBehind().refresh();
              } else if (type == DTOType.SALES_ORDER) {
                // Point-of-sale workspaces follow the same lazy, name-keyed pattern, but are given
                // no refresh handler.
                ViewTuple<SalesPointView, SalesPointVM> tuple =
                    posMap.get(newValue.getValue().getName());
                if (tuple == null) {
                  tuple = FluentViewLoader.fxmlView(SalesPointView.class).load();
                  posMap.put(newValue.getValue().getName(), tuple);
                  tuple.getCodeBehind().setMainView(this);
                  tuple.getCodeBehind().setOwnRootView(tuple.getView());
                  tuple.getViewModel().workspaceIdProperty().setValue(newValue.getValue().getName());
                }
                mainScrollPane.setContent(tuple.getView());
                tuple.getCodeBehind().refresh();
              } else {
                // Fixed views are never null here, because only the two per-workspace types map to
                // null and both are handled above.
                final ViewTuple<?, ?> tuple = contentMap.get(type);
                mainScrollPane.setContent(tuple.getView());

                final View mdCodeBehind = tuple.getCodeBehind();
                // Master-detail views are re-linked on every selection so they can swap their own
                // detail content back into this screen.
                if (mdCodeBehind instanceof MasterDetailView masterDetailView) {
                    masterDetailView.setMainView(this);
                    masterDetailView.setOwnRootView(tuple.getView());
                }

                // Only views that implement Refreshable reload on selection; the others keep
                // whatever they last showed.
                final View refreshableCodeBehind = tuple.getCodeBehind();
                 if (refreshableCodeBehind instanceof Refreshable refreshable)
                  refreshable.refresh();
              }
            });

    viewModel
        .getWorkspaceItemMap()
        .addListener(
            (MapChangeListener<Object, Object>) change -> {
              // Keeps the workspace menu and view cache in sync with the view model's workspace
              // map. A removed workspace drops its cached view and its menu entry, matched by
              // the name it is stored under.
              if (change.wasRemoved() && change.getValueRemoved() != null) {
                workspaceMap.remove(change.getKey());
                workspaceRoot
                    .getChildren()
                    .removeIf(
                        linkItem ->
                            linkItem
                                .getValue()
                                .getName()
                                .equals(change.getKey()));
              }
              if (change.wasAdded() && change.getValueAdded() != null) {
                // New entries are appended and then sorted by sort order; for example, orders 2
                // and 1 added in that sequence end up as 1, 2.
                workspaceRoot.getChildren().add(createWorkspaceMenu((WorkspaceItem) change.getValueAdded()));
                workspaceRoot
                    .getChildren()
                    .sort(Comparator.comparing(o -> o.getValue().getSortOrder()));
              }
            });
  }

  /**
   * Builds a menu entry whose name is also the key into workspaceMap or posMap. POS workspaces map
   * to SALES_ORDER, and every other workspace type maps to DELIVERABLE.
   */
  private TreeItem<LinkItem> createWorkspaceMenu(WorkspaceItem ws) {
    final DTOType dtoType =
        ws.getWorkspace().getWorkspaceType() == Workspace.WorkspaceType.POS
            ? DTOType.SALES_ORDER
            : DTOType.DELIVERABLE;
    final TreeItem<LinkItem> item = new TreeItem<>(new LinkItem(ws.getName(), dtoType));
    item.getValue().setSortOrder(ws.getSortOrder());
    return item;
  }

  private void createMemberMenu() {
    // Guards against a second menu build, which would add duplicate groups and a second pair of
    // listeners.
    if (workspaceRoot != null) return;

    createLeftMenu();
    bindTreeItem();
  }

  /**
   * Reloads through the preloaded view rather than the view model, so the view that owns the data
   * also updates its display.
   */
  private void loadAttributeType() {
    ((Refreshable) contentMap.get(DTOType.ATTRIBUTE_TYPE).getCodeBehind()).refresh();
  }

  /**
   * Types and their mappings are refreshed together, so a mapping is never shown against a stale
   * type list.
   */
  private void loadDeliverableType() {
    ((Refreshable) contentMap.get(DTOType.DELIVERABLE_TYPE).getCodeBehind()).refresh();
    ((Refreshable) contentMap.get(DTOType.DELIVERABLE_TYPE_MAPPING).getCodeBehind()).refresh();
  }

  /**
   * Fills the status type registry, which the workspaces' status filters show, and the allowed
   * changes between status types that the status reports check.
   */
  private void loadStatusType() {
    ((Refreshable) contentMap.get(DTOType.STATUS_TYPE).getCodeBehind()).refresh();
    ((Refreshable) contentMap.get(DTOType.STATUS_TYPE_MAPPING).getCodeBehind()).refresh();
  }

  /**
   * Refreshes each organization-scoped view in this fixed order. Transaction, work time and report
   * views are not refreshed here; they refresh when selected.
   */
  private void loadOrgData() {
    ((Refreshable) contentMap.get(DTOType.MEMBER).getCodeBehind()).refresh();
    ((Refreshable) contentMap.get(DTOType.TEAM).getCodeBehind()).refresh();
    ((Refreshable) contentMap.get(DTOType.SUPPLIER).getCodeBehind()).refresh();
    ((Refreshable) contentMap.get(DTOType.CUSTOMER).getCodeBehind()).refresh();
    ((Refreshable) contentMap.get(DTOType.EXCHANGE_RATE).getCodeBehind()).refresh();
    ((Refreshable) contentMap.get(DTOType.TRANSACTION_CATEGORY).getCodeBehind()).refresh();
    ((Refreshable) contentMap.get(DTOType.WAREHOUSE).getCodeBehind()).refresh();
    ((Refreshable) contentMap.get(DTOType.WORKSPACE).getCodeBehind()).refresh();
    ((Refreshable) contentMap.get(DTOType.BUNDLE).getCodeBehind()).refresh();
  }

  /**
   * Builds the fixed menu tree once. Group nodes use DTOType.RESERVED, so selecting them shows
   * nothing, and the workspace group starts empty and is filled by the map listener.
   */
  private void createLeftMenu() {
    // management menu
    managementMenu = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.management"), DTOType.RESERVED));
    final TreeItem<LinkItem> orgDetail =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.orgDetail"), DTOType.ORGANIZATION_DETAIL));
    final TreeItem<LinkItem> exchangeRate =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.exchangeRate"), DTOType.EXCHANGE_RATE));
    final TreeItem<LinkItem> category =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.txCategory"), DTOType.TRANSACTION_CATEGORY));
    final TreeItem<LinkItem> orgSettings =
            new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.orgSettings"), DTOType.RESERVED));
    orgSettings.getChildren().add(orgDetail);
    orgSettings.getChildren().add(exchangeRate);
    orgSettings.getChildren().add(category);
    managementMenu.getChildren().add(orgSettings);
    final TreeItem<LinkItem> member = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.member"), DTOType.MEMBER));
    final TreeItem<LinkItem> team = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.team"), DTOType.TEAM));
    final TreeItem<LinkItem> membership =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.membership"), DTOType.MEMBERSHIP));
    final TreeItem<LinkItem> warehouse =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.warehouse"), DTOType.WAREHOUSE));
    final TreeItem<LinkItem> orgData =
            new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.orgData"), DTOType.RESERVED));
    orgData.getChildren().add(member);
    orgData.getChildren().add(team);
    orgData.getChildren().add(membership);
    orgData.getChildren().add(warehouse);
    managementMenu.getChildren().add(orgData);
    final TreeItem<LinkItem> builder =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.builder"), DTOType.WORKSPACE));
    final TreeItem<LinkItem> workspaceManagement =
            new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.workspaceManagement"), DTOType.RESERVED));
    workspaceManagement.getChildren().add(builder);
    // The parameter screens that loadAttributeType, loadDeliverableType and loadStatusType
    // refresh are reached from here, beside the builder that uses them.
    final TreeItem<LinkItem> attributeType =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.attributeType"), DTOType.ATTRIBUTE_TYPE));
    final TreeItem<LinkItem> deliverableType =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.deliverableType"), DTOType.DELIVERABLE_TYPE));
    final TreeItem<LinkItem> deliverableTypeMapping =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.deliverableTypeMapping"), DTOType.DELIVERABLE_TYPE_MAPPING));
    workspaceManagement.getChildren().add(attributeType);
    workspaceManagement.getChildren().add(deliverableType);
    workspaceManagement.getChildren().add(deliverableTypeMapping);
    final TreeItem<LinkItem> statusType =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.statusType"), DTOType.STATUS_TYPE));
    final TreeItem<LinkItem> statusTypeMapping =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.statusTypeMapping"), DTOType.STATUS_TYPE_MAPPING));
    workspaceManagement.getChildren().add(statusType);
    workspaceManagement.getChildren().add(statusTypeMapping);
    managementMenu.getChildren().add(workspaceManagement);
    // Groups are added to filterableMenu in display order; the role filter keeps that order and
    // only hides groups.
    filterableMenu.add(managementMenu);

    // purchasing menu
    final TreeItem<LinkItem> supplier =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.supplier"), DTOType.SUPPLIER));
    purchasingMenu = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.purchasing"), DTOType.RESERVED));
    purchasingMenu.getChildren().add(supplier);
    filterableMenu.add(purchasingMenu);

    // sales menu
    final TreeItem<LinkItem> customer = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.customer"), DTOType.CUSTOMER));
    salesMenu = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.sales"), DTOType.RESERVED));
    salesMenu.getChildren().add(customer);
    filterableMenu.add(salesMenu);

    // finance menu
    final TreeItem<LinkItem> cashFlow =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.cashFlow"), DTOType.TRANSACTION));
    financeMenu = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.finance"), DTOType.RESERVED));
    financeMenu.getChildren().add(cashFlow);
    filterableMenu.add(financeMenu);

    // reporting menu
    final TreeItem<LinkItem> salesDashboard =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.salesDashboard"), DTOType.SALES_SUMMARY));
    final TreeItem<LinkItem> salesReport =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.salesReport"), DTOType.SALES_REPORT));
    final TreeItem<LinkItem> agentReport =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.agentReport"), DTOType.CC_AGENT_REPORT));
    final TreeItem<LinkItem> workTimeReport =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.workTimeReport"), DTOType.WORK_TIME_REPORT));
    reportingMenu = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.reporting"), DTOType.RESERVED));
    reportingMenu.getChildren().add(salesDashboard);
    reportingMenu.getChildren().add(salesReport);
    reportingMenu.getChildren().add(agentReport);
    reportingMenu.getChildren().add(workTimeReport);
    filterableMenu.add(reportingMenu);

    // timesheet menu
    final TreeItem<LinkItem> workTime =
        new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.timesheet"), DTOType.WORK_TIME));
    timesheetMenu = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.timeTracking"), DTOType.RESERVED));
    timesheetMenu.getChildren().add(workTime);
    filterableMenu.add(timesheetMenu);

    // workspace menu
    workspaceRoot = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.workspace"), DTOType.RESERVED));
    filterableMenu.add(workspaceRoot);

    // filter menu groups by current member role
    final ObjectProperty<Predicate<TreeItem<LinkItem>>> menuFilter = new SimpleObjectProperty<>();
    menuFilter.bind(
        Bindings.createObjectBinding(
            () ->
                item -> {
                  // With no role, every group is hidden, including the workspace group.
                  if (memberRole.isNull().get()) return false;

                  // Management is visible to admins or managers; every other role group needs its
                  // own menu type in the role's allowed list.
                  if (item == managementMenu)
                    return memberRole.get().allowMenu().contains(DTOType.MENU_GROUP_ADMIN.getType())
                    || memberRole.get().allowMenu().contains(DTOType.MENU_GROUP_MANAGER.getType());
                  else if (item == purchasingMenu)
                    return memberRole.get().allowMenu().contains(DTOType.MENU_GROUP_PURCHASING.getType());
                  else if (item == salesMenu)
                    return memberRole.get().allowMenu().contains(DTOType.MENU_GROUP_SALES.getType());
                  else if (item == financeMenu)
                    return memberRole.get().allowMenu().contains(DTOType.MENU_GROUP_BOOKKEEPER.getType());
                  else if (item == reportingMenu)
                    return memberRole.get().allowMenu().contains(DTOType.MENU_GROUP_REPORTER.getType());
                  else if (item == timesheetMenu)
                    return memberRole.get().allowMenu().contains(DTOType.MENU_GROUP_WORK_TIME_AGENT.getType());
                  // Any group not listed above, which here is only the workspace group, is visible
                  // whenever a role is set.
                  return true;
                },
            memberRole));
    // Only top-level groups are filtered; the entries inside a visible group are always shown.
    filteredMenu.predicateProperty().bind(menuFilter);

    TreeItem<LinkItem> rootItem = new TreeItem<>(new LinkItem(viewModel.getOrgName(), DTOType.RESERVED));
    // Binding the value replaces the org-name label at once, so the root then follows the view
    // model's root item.
    rootItem.valueProperty().bind(viewModel.rootMenuItemProperty());
    // Content binding mirrors every filter change into the tree root, so the tree itself is never
    // edited directly.
    Bindings.bindContent(rootItem.getChildren(), filteredMenu);
    rootItem.setExpanded(true);

    treeMenu.setRoot(rootItem);
    treeMenu.setShowRoot(true);
  }

  /**
   * Gives other views access to a preloaded view. It returns null for DELIVERABLE, SALES_ORDER and
   * any type that was never registered.
   */
  public ViewTuple<?, ?> retrieveView(DTOType type) {
    return contentMap.get(type);
  }

  /**
   * Replaces the content area directly without changing the menu selection, so a later selection
   * can put a menu view back.
   */
  public void showView(Parent view) {
    mainScrollPane.setContent(view);
  }

  /**
   * Views that size themselves to the visible area bind to this.
   */
  public ObjectProperty<Bounds> viewportBoundsProperty() {
    return mainScrollPane.viewportBoundsProperty();
  }

  /**
   * Other views can observe the member role this screen filters its menu by.
   */
  public ObjectProperty<Role> memberRoleProperty() {
    return memberRole;
  }

  /**
   * Toggles the sidebar with a slide animation whose full width is 4.32 inches in pixels at the
   * primary screen's DPI; at 96 DPI that gives 414.72 pixels.
   */
  public void onMenuClicked() {
    final double dpi = Screen.getPrimary().getDpi();
    final double expandedWidth = 4.32 * dpi;

    Animation hideSidebar =
        new Transition() {
          {
            setCycleDuration(Duration.millis(450));
          }

          @Override
          protected void interpolate(double fraction) {
            // Width shrinks linearly while the pane shifts left by the same amount; at fraction
            // 0.5 with 414.72 the width is 207.36 and translateX is -207.36.
            final double curWidth = expandedWidth * (1.0 - fraction);
            mainMenuPane.setPrefWidth(curWidth);
            mainMenuPane.setTranslateX(-expandedWidth + curWidth);
          }
        };
    // Hiding at the end removes the pane from layout through the managed binding, so the content
    // can take the freed width.
    hideSidebar.onFinishedProperty().set(actionEvent -> mainMenuPane.setVisible(false));

    Animation showSidebar =
        new Transition() {
          {
            setCycleDuration(Duration.millis(300));
          }

          @Override
          protected void interpolate(double fraction) {
            // Showing mirrors the hide: at fraction 0 the pane has zero width and sits fully to
            // the left, and at fraction 1 it has full width and no shift.
            final double curWidth = expandedWidth * fraction;
            mainMenuPane.setPrefWidth(curWidth);
            mainMenuPane.setTranslateX(-expandedWidth + curWidth);
          }
        };

    // The pane is made visible before the show animation starts, so it takes part in layout while
    // it grows.
    if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
        && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
      if (mainMenuPane.isVisible()) hideSidebar.play();
      else {
        mainMenuPane.setVisible(true);
        showSidebar.play();
      }
    }
  }

  /**
   * True only when the content area is attached to a scene whose window is showing and the pane
   * itself is visible; before FXML injection it is false.
   */
  public boolean isViewVisible() {
    if (mainScrollPane == null) return false;
    if (mainScrollPane.getScene() == null) return false;

    final Window window = mainScrollPane.getScene().getWindow();
    if (window == null) return false;
    if (!window.isShowing()) return false;

    return mainScrollPane.isVisible();
  }

  /**
   * Clears the selected organization; what the view model does next depends on its listeners on
   * that property.
   */
  public void onHomeClicked() {
    viewModel.selectedOrganizationProperty().set(null);
  }
}
