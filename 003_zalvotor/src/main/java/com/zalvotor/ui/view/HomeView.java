/*
 * Controller of the home screen. It loads every content view once into contentMap, keyed by
 * DTOType, and builds a side tree menu. Selecting a menu item shows the matching view and
 * refreshes it. A progress indicator follows the UI module's processing flag, and menu navigation
 * is blocked while it shows. Data reloads when an organization service is added or the REFRESH
 * shortcut is used. A minimum-version property can replace the whole scene root. A menu action
 * slides the sidebar in or out.
 */
package com.zalvotor.ui.view;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Property;
import com.zalvotor.ui.event.ShortcutEvent;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.view.home.AboutVM;
import com.zalvotor.ui.view.home.AboutView;
import com.zalvotor.ui.view.home.UpdateRequiredView;
import com.zalvotor.ui.view.home.UserBoardView;
import com.zalvotor.ui.view.home.UserProfileView;
import com.zalvotor.ui.view.org.MemberView;
import com.zalvotor.ui.view.org.MembershipView;
import com.zalvotor.ui.view.org.OrganizationView;
import com.zalvotor.ui.view.parameter.CountryView;
import com.zalvotor.ui.view.parameter.CurrencyView;
import com.zalvotor.ui.view.parameter.MemberRoleView;
import com.zalvotor.ui.view.parameter.PropertyView;
import com.zalvotor.ui.view.parameter.UnitView;
import com.zalvotor.util.VersionComparator;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;
import de.saxsys.mvvmfx.internal.viewloader.View;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Duration;

public class HomeView implements FxmlView<HomeVM>, Initializable {

    @FXML
    private ProgressIndicator progressIndicator;

    @FXML
    private VBox mainMenuPane;

    @FXML
    private ScrollPane mainScrollPane;

    @FXML
    private TreeView<LinkItem> treeMenu;

    /**
     * Loaded at the end of initialize; onShowAbout relies on it being set.
     */
    private ViewTuple<AboutView, AboutVM> aboutView;

    /**
     * Filled once in loadContentViews. loadParameter and reloadData expect entries for each type
     * they look up.
     */
    private final Map<DTOType, ViewTuple<?, ?>> contentMap = new HashMap<>();

    @InjectViewModel
    private HomeVM viewModel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Tying managed to visible means a hidden menu or indicator takes no layout space.
        mainMenuPane.managedProperty().bind(mainMenuPane.visibleProperty());
        progressIndicator.managedProperty().bind(progressIndicator.visibleProperty());
        progressIndicator.visibleProperty().bind(viewModel.uiModule().processingProperty());
        
        // contentMap must be filled before the menu is built and its selection listener attached,
        // because that listener looks views up in the map.
        loadContentViews();
        createLeftMenu();
        bindTreeItem();

        // reload data when an org service is added
        viewModel.parameter().getOrgServiceMap().addListener((MapChangeListener<Object, Object>) change -> {
            // Replacing a value also counts as an addition and triggers a reload. Removals and
            // null values are ignored.
            if (change.wasAdded() && change.getValueAdded() != null) {
                reloadData();
            }
        });

        viewModel.parameter().getPropertyList().addListener((ListChangeListener<Object>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    for (Object item : change.getAddedSubList()) {
                        Property p = (Property) item;
                        if ("min.desktop.app.version".equals(p.getKey())) {
                            checkForRequiredUpdate(p);
                            // The break only ends the loop over this added sublist; later changes
                            // are still checked.
                            break;
                        }
                    }
                }
            }
        });
        // Shortcuts are attached to the current scene and again to each scene set later.
        viewModel.context().sceneProperty().addListener((observable, old, scene) -> initShortcuts(scene));
        initShortcuts(viewModel.context().getScene());

        aboutView = FluentViewLoader.fxmlView(AboutView.class).load();
    }

    private void checkForRequiredUpdate(Property p) {
        String currentVersion = viewModel.getVersion();
        Scene scene = viewModel.context().getScene();
        if (VersionComparator.isUpdateRequired(currentVersion, p.getValue())
            && scene != null) {
            // The whole scene root is replaced. Nothing happens when no update is required or
            // there is no scene yet.
            scene.setRoot(new UpdateRequiredView(currentVersion, p.getValue()));
        }
    }

    private void initShortcuts(Scene scene) {
        if (scene == null) {
            return;
        }
        scene.addEventFilter(ShortcutEvent.ANY, event -> {
            // Shortcuts are ignored unless the home view is showing. Actions other than
            // EXPAND_MENU and REFRESH fall through with no effect.
            if (!isViewVisible()) {
                return;
            }
            switch (event.getAction()) {
                case EXPAND_MENU -> onMenuClicked();
                case REFRESH -> reloadData();
            }
        });
    }

    /**
     * Refreshes the five parameter views; each is cast to Refreshable.
     */
    public void loadParameter() {
        ((Refreshable) contentMap.get(DTOType.PROPERTY).getCodeBehind()).refresh();
        ((Refreshable) contentMap.get(DTOType.ROLE).getCodeBehind()).refresh();
        ((Refreshable) contentMap.get(DTOType.COUNTRY).getCodeBehind()).refresh();
        ((Refreshable) contentMap.get(DTOType.CURRENCY).getCodeBehind()).refresh();
        ((Refreshable) contentMap.get(DTOType.UNIT).getCodeBehind()).refresh();
    }

    public void reloadData() {
        // Parameters load with or without an organization. The organization views below load only
        // when the "org.service.current" key exists. Calls queued with runLater run in order, so
        // the order is parameters, then members, memberships and organizations.
        Platform.runLater(this::loadParameter); // no active org required 
        if (!viewModel.parameter().getOrgServiceMap().containsKey("org.service.current")) {
            return;
        }
        Platform.runLater(() -> ((Refreshable) contentMap.get(DTOType.MEMBER).getCodeBehind()).refresh());
        Platform.runLater(() -> ((Refreshable) contentMap.get(DTOType.MEMBERSHIP).getCodeBehind()).refresh());
        Platform.runLater(() -> ((Refreshable) contentMap.get(DTOType.ORGANIZATION).getCodeBehind()).refresh());
    }

    private void loadContentViews() {
        contentMap.put(DTOType.USER_BOARD, FluentViewLoader.fxmlView(UserBoardView.class).load());
        contentMap.put(DTOType.USER_PROFILE, FluentViewLoader.fxmlView(UserProfileView.class).load());
        contentMap.put(DTOType.ORGANIZATION, FluentViewLoader.fxmlView(OrganizationView.class).load());
        contentMap.put(DTOType.MEMBER, FluentViewLoader.fxmlView(MemberView.class).load());
        contentMap.put(DTOType.MEMBERSHIP, FluentViewLoader.fxmlView(MembershipView.class).load());
        contentMap.put(DTOType.ROLE, FluentViewLoader.fxmlView(MemberRoleView.class).load());
        contentMap.put(DTOType.PROPERTY, FluentViewLoader.fxmlView(PropertyView.class).load());
        contentMap.put(DTOType.COUNTRY, FluentViewLoader.fxmlView(CountryView.class).load());
        contentMap.put(DTOType.CURRENCY, FluentViewLoader.fxmlView(CurrencyView.class).load());
        contentMap.put(DTOType.UNIT, FluentViewLoader.fxmlView(UnitView.class).load());
        // Views implementing FullHeightView get their minimum height bound to the scroll pane's
        // viewport height.
        for (ViewTuple<?, ?> tuple : contentMap.values()) {
            if (tuple.getCodeBehind() instanceof FullHeightView) {
                ((FullHeightView) tuple.getCodeBehind()).bind(this.viewportBoundsProperty());
            }
        }
    }

    /**
     * Creates tree view to be displayed at side bar
     */
    private void createLeftMenu() {
        // The root is hidden by setShowRoot(false), so Home and Parameter appear as top-level
        // rows. RESERVED items have no content entry, so selecting them shows nothing.
        TreeItem<LinkItem> rootItem = new TreeItem<>(new LinkItem("ROOT", DTOType.RESERVED));
        TreeItem<LinkItem> board = new TreeItem<>(new LinkItem(MvvmFX.i18n("HomeView.menu.board"), DTOType.USER_BOARD));
        TreeItem<LinkItem> user = new TreeItem<>(new LinkItem(MvvmFX.i18n("HomeView.menu.user"), DTOType.USER_PROFILE));
        TreeItem<LinkItem> org = new TreeItem<>(new LinkItem(MvvmFX.i18n("HomeView.menu.org"), DTOType.ORGANIZATION));
        TreeItem<LinkItem> home = new TreeItem<>(new LinkItem(MvvmFX.i18n("HomeView.menu.home"), DTOType.RESERVED));
        home.getChildren().add(board);
        home.getChildren().add(user);
        home.getChildren().add(org);
        rootItem.getChildren().add(home);
        // The global parameter screens that loadParameter fills are reached from here.
        TreeItem<LinkItem> parameter = new TreeItem<>(new LinkItem(MvvmFX.i18n("HomeView.menu.parameter"), DTOType.RESERVED));
        for (DTOType type : new DTOType[]{DTOType.PROPERTY, DTOType.ROLE, DTOType.COUNTRY, DTOType.CURRENCY, DTOType.UNIT}) {
            // The label key comes from the enum name, for example COUNTRY becomes
            // "HomeView.menu.country".
            parameter.getChildren().add(new TreeItem<>(new LinkItem(MvvmFX.i18n("HomeView.menu." + type.name().toLowerCase()), type)));
        }
        rootItem.getChildren().add(parameter);
        rootItem.setExpanded(true);
        treeMenu.setRoot(rootItem);
        treeMenu.setShowRoot(false);
    }

    /**
     * Displays content matching selected menu item
     */
    private void bindTreeItem() {
        treeMenu.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // While processing, the selection is forced back to row 0, the Home group item,
                // which has no content view.
                if (progressIndicator.isVisible()) {
                    // no navigation while processing
                    treeMenu.getSelectionModel().select(0);
                    return;
                }
                DTOType type = newValue.getValue().getType();
                if (contentMap.containsKey(type)) {
                    mainScrollPane.setContent(contentMap.get(type).getView());
                    View codeBehind = contentMap.get(type).getCodeBehind();
                    // A view is refreshed every time it is shown, not only the first time.
                    if (codeBehind instanceof Refreshable) {
                        ((Refreshable) codeBehind).refresh();
                    }
                }
            }
        });
    }

    public ObjectProperty<Bounds> viewportBoundsProperty() {
        return mainScrollPane.viewportBoundsProperty();
    }

    /**
     * Invoked when menu is clicked. It creates sliding animation on side bar.
     */
    @FXML
    private void onMenuClicked() {
        // The width is 4.32 inches turned into pixels; at 96 dpi it is 414.72 px. The hide
        // animation takes 450 ms and the show animation 300 ms.
        double dpi = Screen.getPrimary().getDpi();
        double expandedWidth = 4.32 * dpi;
        Animation hideSidebar = new Transition() {
            {
                setCycleDuration(Duration.millis(450));
            }

            @Override
            protected void interpolate(double frac) {
                // The width shrinks while the pane slides left by the same amount. At frac 0.5 and
                // 414.72 px, the width is 207.36 and translateX is -207.36.
                double curWidth = expandedWidth * (1.0 - frac);
                mainMenuPane.setPrefWidth(curWidth);
                mainMenuPane.setTranslateX(-expandedWidth + curWidth);
            }
        };
        // Visibility is turned off only after the slide finishes; through the managed binding, the
        // layout space is released then.
        hideSidebar.onFinishedProperty().set((EventHandler<ActionEvent>) actionEvent -> mainMenuPane.setVisible(false));
        Animation showSidebar = new Transition() {
            {
                setCycleDuration(Duration.millis(300));
            }

            @Override
            protected void interpolate(double frac) {
                double curWidth = expandedWidth * frac;
                mainMenuPane.setPrefWidth(curWidth);
                mainMenuPane.setTranslateX(-expandedWidth + curWidth);
            }
        };
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
            && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {
            if (mainMenuPane.isVisible()) {
                hideSidebar.play();
            } else {
                // The pane is made visible before the slide starts so it is laid out while it
                // grows.
                mainMenuPane.setVisible(true);
                showSidebar.play();
            }
        }
    }

    /**
     * Returns true only when the scroll pane is in a scene whose window is showing and the pane
     * itself is visible; any missing link gives false.
     */
    public boolean isViewVisible() {
        if (mainScrollPane == null) {
            return false;
        }
        if (mainScrollPane.getScene() == null) {
            return false;
        }
        Window window = mainScrollPane.getScene().getWindow();
        if (window != null && window.isShowing())
            return mainScrollPane.isVisible();
        return false;
    }

    @FXML
    private void onShowAbout() {
        // Shows the about view in the content area without changing the menu selection.
        mainScrollPane.setContent(aboutView.getView());
    }
}
