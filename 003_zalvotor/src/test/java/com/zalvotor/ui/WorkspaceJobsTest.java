/*
 * Drives the client's workspace screens end to end through one shared StandInClient. A one-time
 * setup signs up, makes a unit and an organisation, widens the organisation's rights on the
 * service and opens it in the main window. Ten ordered tests then fill forms and fire tool bar
 * buttons as a user would. State passes between tests through instance fields (the workspace
 * screen, the first bundle, the currency and the unit), so the class keeps one instance and the
 * tests depend on their Order. Widgets are reached by id, UI work runs through fx and waits
 * through awaitFx, and many steps clear a list and refresh its view so that the asserted values
 * are the ones the service sends back.
 */
package com.zalvotor.ui;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.org.OrgModule;
import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.StatusReport;
import com.zalvotor.model.dto.org.setting.Permissions;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.stub.ServiceStandIn;
import com.zalvotor.ui.StandInClient.Replies;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.MainVM;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.Refreshable;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.FilterComponent;
import com.zalvotor.ui.view.org.filter.MemberFilterView;
import com.zalvotor.ui.view.org.filter.StatusTypeFilterView;
import com.zalvotor.ui.view.parameter.UnitVM;
import de.saxsys.mvvmfx.ViewTuple;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.cms.ContentId;
import com.zalvotor.model.dto.cms.FileContent;
import com.zalvotor.model.dto.org.appendable.Picture;
import com.zalvotor.model.dto.org.appendable.Component;
import com.zalvotor.model.dto.org.appendable.Cost;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import com.zalvotor.ui.view.org.appendable.PictureView;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Random;
import java.util.stream.Stream;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import static com.zalvotor.ui.StandInClient.awaitFx;
import static com.zalvotor.ui.StandInClient.choose;
import static com.zalvotor.ui.StandInClient.find;
import static com.zalvotor.ui.StandInClient.fx;
import static com.zalvotor.ui.StandInClient.type;
import static com.zalvotor.ui.util.MvvmFX.i18n;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of the workspaces: attribute types, deliverable types and which parts each has; the
 * workspace builder; a workspace's deliverables and their bundles with their parts (pictures
 * through the content service); warehouses with goods in and out; a bundle's status report by the
 * member and status picked in the workspace's filters. Each is done through the client's screens,
 * opened from the main window's menu, as a user fills and clicks them, against the service
 * stand-in on loopback. The tests build on each other, in order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorkspaceJobsTest {

    /** The parts the workspace shows, in its order. */
    private static final List<AppendableComponent> PARTS = List.of(AppendableComponent.TAX, AppendableComponent.PRICE,
            AppendableComponent.PICTURE, AppendableComponent.INVENTORY, AppendableComponent.WAREHOUSE_IN,
            AppendableComponent.WAREHOUSE_OUT, AppendableComponent.COMPONENT, AppendableComponent.STATUS_REPORT);

    /**
     * One client serves the whole class: start() in the setup and stop() after all tests bracket
     * it, and its context supplies every module the checks read.
     */
    private final StandInClient client = new StandInClient();
    /**
     * Copied from the client once it has started; org() and parameter() read their modules through
     * it.
     */
    private ApplicationContext context;
    private Scene scene;
    /**
     * The first currency set up beforehand. Prices and costs pick it, and the service's stored
     * currency id is compared with its id.
     */
    private Currency sum;
    /**
     * The unit made in the setup, which bundles and goods in pick by value.
     */
    private MeasurementUnit piece;
    /**
     * The main window opened on the organisation; menu(), open() and the view refreshes all reach
     * its widgets and code-behind through it.
     */
    private ViewTuple<MainView, MainVM> main;
    /** The workspace's screen, with the bundles of its deliverables below them. */
    private Parent workspace;
    /**
     * The first bundle, made in test 3. Later tests select it by id and check that each part they
     * add points at it.
     */
    private Bundle shirt;

    /**
     * Runs once before any test, as an instance method because of the per-class lifecycle, so the
     * fields it sets stay for every test.
     */
    @BeforeAll
    void signUpAndOpenAnOrganisation() throws Exception {
        client.start();
        context = client.context;
        client.signUp("dilnoza@example.org", "Dilnoza", "Karimova");
        // What an admin sets up beforehand: a currency, a country and a unit.
        sum = client.currenciesAndCountry(false).get(0);
        // The unit is made through its view model, not a screen; pieces.value() below hands back
        // what the service stored.
        Replies<MeasurementUnit> pieces = new Replies<>();
        fx(() -> {
            UnitVM units = new UnitVM();
            units.nameProperty().set("dona");
            units.descriptionProperty().set("bir dona");
            // The first unit type is enough, since no test reads the unit's type.
            units.unitTypeProperty().set(MeasurementUnit.UnitType.values()[0]);
            units.create(pieces);
            return null;
        });
        piece = pieces.value();
        // home() gives the scene. The wait makes sure exactly one unit, country and currency have
        // loaded before the organisation is made with the first country.
        scene = client.home();
        awaitFx(() -> parameter().getUnitList().size() == 1 && parameter().getCountryList().size() == 1
                && parameter().getCurrencyList().size() == 1);
        var organisations = client.createOrganisation("Doʻkon", fx(() -> parameter().getCountryList().get(0)));
        awaitFx(() -> !org().getOrganizationList().isEmpty() && !org().getMembershipList().isEmpty());
        // What the product grants the organisation: picture uploads and a second bundle. The
        // organisations screen reads it with the organisation.
        Organization created = fx(() -> org().getOrganizationList().get(0));
        // The rights and the bundle limit are written straight to the service, not through a
        // screen, then read back through the organisations screen.
        Permissions grant = new Permissions();
        grant.setOrganizationId(created.getOrganizationId());
        grant.setCanUploadPictures(true);
        created.setMaxBundleNumber(1);
        Replies<Permissions> granted = new Replies<>(ServiceStandIn.HOST);
        Replies<Organization> raised = new Replies<>(ServiceStandIn.HOST);
        fx(() -> {
            context.getNetworkModule().create(grant, SignalingType.Tag.ORG, granted);
            context.getNetworkModule().update(created, SignalingType.Tag.ORG, raised);
            return null;
        });
        // Both replies are awaited before the reload, so the reload sees the new rights and limit.
        granted.value();
        raised.value();
        fx(() -> {
            // Clearing the list first means the wait below can only pass on organisations read
            // back from the service, and it also waits for their permissions to arrive.
            org().getOrganizationList().clear();
            organisations.getCodeBehind().refresh();
            return null;
        });
        awaitFx(() -> !org().getOrganizationList().isEmpty() && org().getOrganizationList().get(0).getPermissions() != null);
        Organization organisation = fx(() -> org().getOrganizationList().get(0));
        // pick opens the organisation in the main window. Tests open menu items only after the
        // menu root reaches seven children, which shows the menu has been built.
        main = client.pick(organisation, scene);
        awaitFx(() -> menu().getRoot().getChildren().size() == 7);
    }

    @AfterAll
    void stop() {
        // Stops the client started in the setup, once after the last test.
        client.stop();
    }

    private OrgModule org() {
        return context.getOrgModule();
    }

    private ParameterModule parameter() {
        return context.getParameterModule();
    }

    @SuppressWarnings("unchecked")
    private TreeView<LinkItem> menu() {
        // lookup returns a Node, so the cast is unchecked; the menu is the tree with id treeMenu.
        return (TreeView<LinkItem>) main.getView().lookup("#treeMenu");
    }

    /** Picks the menu item, as a user does, and gives back the screen it shows. */
    private Parent open(String name) throws Exception {
        fx(() -> {
            // find walks the menu tree for the item whose name matches, and selecting it makes the
            // main window show that screen in its scroll pane.
            menu().getSelectionModel().select(find(menu().getRoot(), item -> item.getName().equals(name)));
            return null;
        });
        // The shown screen is read in a second fx call, after the selection has been handled, and
        // is cast from the scroll pane's content.
        return fx(() -> (Parent) ((ScrollPane) main.getView().lookup("#mainScrollPane")).getContent());
    }

    /** Clicks the button of a screen's tool bar with this tooltip ("New", "Save"), which must be enabled. */
    private static void press(Parent view, String tooltip) {
        // Only buttons that have a tooltip are considered, and the first one whose text matches is
        // used; orElseThrow makes an unknown tooltip fail the test at once.
        Button button = ((ToolBar) view.lookup("#toolBar")).getItems().stream()
                .filter(item -> item instanceof Button b && b.getTooltip() != null && b.getTooltip().getText().equals(tooltip))
                .map(Button.class::cast).findFirst().orElseThrow();
        // fire() does nothing on a disabled button, so this check makes a lost click fail, with
        // the tooltip as the message.
        assertFalse(button.isDisabled(), tooltip);
        button.fire();
    }

    @SuppressWarnings("unchecked")
    private static <T> TreeTableView<T> tree(Parent view, String id) {
        // Takes the id without its leading hash and casts the first match to a tree table of any
        // row type.
        return (TreeTableView<T>) view.lookup("#" + id);
    }

    @Test
    @Order(1)
    void attributeAndDeliverableTypesAreAddedWithTheirParts() throws Exception {
        // The attribute type screen comes from the menu by its translated name, the way every
        // management screen is opened here.
        Parent attributes = open(i18n("MainView.menu.attributeType"));
        fx(() -> {
            type(attributes, "name", "Rang");
            press(attributes, "New");
            return null;
        });
        awaitFx(() -> parameter().getAttributeTypeList().size() == 1);
        // The name was typed as "Rang" and comes back as "rang", so the list holds it lower-cased.
        assertEquals("rang", fx(() -> parameter().getAttributeTypeList().get(0).getName()));

        // Deliverable types form a tree: a type made while another is selected goes under it.
        Parent types = open(i18n("MainView.menu.deliverableType"));
        TreeTableView<DeliverableType> typeTree = tree(types, "treeTable");
        fx(() -> {
            type(types, "typeName", "Kiyim");
            type(types, "description", "Kiyim-kechak");
            press(types, "New");
            return null;
        });
        awaitFx(() -> find(typeTree.getRoot(), type -> type.getName().equals("Kiyim")) != null);
        fx(() -> {
            // Koʻylak is made while Kiyim is selected, so it becomes Kiyim's child; the assertion
            // below reads its parent.
            typeTree.getSelectionModel().select(find(typeTree.getRoot(), type -> type.getName().equals("Kiyim")));
            type(types, "typeName", "Koʻylak");
            type(types, "description", "Erkaklar koʻylagi");
            press(types, "New");
            return null;
        });
        awaitFx(() -> find(typeTree.getRoot(), type -> type.getName().equals("Koʻylak")) != null);
        assertEquals("Kiyim", fx(() -> find(typeTree.getRoot(), type -> type.getName().equals("Koʻylak"))
                .getParent().getValue().getName()));

        // The clothes may have each part the workspace shows.
        Parent mappings = open(i18n("MainView.menu.deliverableTypeMapping"));
        TreeTableView<DeliverableType> mappingTree = tree(mappings, "deliverableTypeTable");
        // Each pass selects Kiyim again, picks that part's appendable type and presses New, so one
        // mapping per part is made, all of them for Kiyim. The wait counts PARTS.size() mappings.
        for (AppendableComponent part : PARTS) {
            fx(() -> {
                mappingTree.getSelectionModel().select(find(mappingTree.getRoot(), type -> type.getName().equals("Kiyim")));
                ((ComboBox<Appendable.Type>) mappings.lookup("#appendable")).getSelectionModel().select(part.getAppendableType());
                press(mappings, "New");
                return null;
            });
        }
        awaitFx(() -> parameter().getDeliverableTypeMappingList().size() == PARTS.size());

        // All of it is read back from the parameter service.
        fx(() -> {
            // The three lists are cleared and the views for the same three DTO types refreshed, so
            // the next wait and checks see only what the parameter service sends back.
            parameter().getAttributeTypeList().clear();
            parameter().getDeliverableTypeRegistry().clear();
            parameter().getDeliverableTypeMappingList().clear();
            for (DTOType type : List.of(DTOType.ATTRIBUTE_TYPE, DTOType.DELIVERABLE_TYPE, DTOType.DELIVERABLE_TYPE_MAPPING)) {
                ((Refreshable) main.getCodeBehind().retrieveView(type).getCodeBehind()).refresh();
            }
            return null;
        });
        // Once reloaded, the test expects one attribute type, three entries in the type registry
        // and one mapping per part.
        awaitFx(() -> parameter().getAttributeTypeList().size() == 1 && parameter().getDeliverableTypeRegistry().size() == 3
                && parameter().getDeliverableTypeMappingList().size() == PARTS.size());
        DeliverableType clothes = fx(() -> find(typeTree.getRoot(), type -> type.getName().equals("Kiyim")).getValue());
        // Every mapping hangs on Kiyim, the parent type, and none on Koʻylak; test 3 relies on
        // this.
        assertTrue(fx(() -> parameter().getDeliverableTypeMappingList().stream()
                .allMatch(mapping -> mapping.getDeliverableTypeId().equals(clothes.getId()))));
    }

    @Test
    @Order(2)
    void theBuilderMakesAWorkspaceThatTheMenuOpens() throws Exception {
        // The builder holds the new workspace's name, order, type, root deliverable type and its
        // chosen parts and filters.
        Parent builder = open(i18n("MainView.menu.builder"));
        fx(() -> {
            type(builder, "workspaceName", "Kiyimlar");
            type(builder, "sortOrder", "1");
            // choose sets the combo box with that id to the given value.
            choose(builder, "workspaceType", Workspace.WorkspaceType.DEFAULT);
            TreeTableView<DeliverableType> types = tree(builder, "parentGroupTable");
            types.getSelectionModel().select(find(types.getRoot(), type -> type.getName().equals("Kiyim")));
            // What dropping the parts on the list of chosen ones does.
            ((ListView<AppendableComponent>) builder.lookup("#selectedAppendableList")).getItems().addAll(PARTS);
            ((ListView<FilterComponent>) builder.lookup("#selectedFilterList")).getItems()
                    .addAll(FilterComponent.PARTICIPANT_FILTER, FilterComponent.STATUS_TYPE_FILTER);
            // New stores the workspace, and the UI module's map, keyed by workspace name, gets its
            // entry.
            press(builder, "New");
            return null;
        });
        awaitFx(() -> context.getUiModule().getWorkspaceItemMap().containsKey("Kiyimlar"));
        // Read back from the service, it stands in the menu under the workspaces.
        fx(() -> {
            // Clearing the list and refreshing the workspace view makes the menu entry and the
            // part list come from the service.
            context.getUiModule().getWorkspaceList().clear();
            ((Refreshable) main.getCodeBehind().retrieveView(DTOType.WORKSPACE).getCodeBehind()).refresh();
            return null;
        });
        awaitFx(() -> find(menu().getRoot(), item -> item.getName().equals("Kiyimlar")) != null);
        // The parts come back in the order they were sent, which part() depends on when it maps a
        // part to a button and a pane child.
        assertEquals(PARTS, fx(() -> context.getUiModule().getWorkspaceItemMap().get("Kiyimlar").getAppendableComponentList()));
        // The shared field now holds this workspace's screen, which tests 3 to 9 work in.
        workspace = open("Kiyimlar");
        assertNotNull(workspace.lookup("#treeTable"));
    }

    @Test
    @Order(3)
    void aDeliverableIsAddedToTheWorkspaceAndABundleToIt() throws Exception {
        // The workspace screen's tree of deliverables, with the add form beside it.
        TreeTableView<Deliverable> deliverables = tree(workspace, "treeTable");
        fx(() -> {
            type(workspace, "shortCode", "KY-1");
            type(workspace, "title", "Oq koʻylak");
            ComboBox<DeliverableType> types = (ComboBox<DeliverableType>) workspace.lookup("#deliverableType");
            // The workspace offers its own type and those under it.
            assertEquals(List.of("Kiyim", "Koʻylak"), types.getItems().stream().map(DeliverableType::getName).toList());
            // Index 1 is Koʻylak, the child type, as the list asserted just above shows.
            types.getSelectionModel().select(1);
            press(workspace, "New");
            return null;
        });
        // The new deliverable is awaited in the tree by its short code.
        awaitFx(() -> find(deliverables.getRoot(), deliverable -> deliverable.getShortCode().equals("KY-1")) != null);

        // Its bundle, in the bundle form below the tree once the deliverable is chosen.
        Parent bundles = fx(() -> {
            // Selecting the deliverable fills the bundle form. That form is the parent of the
            // bundle table, which is how it is reached.
            deliverables.getSelectionModel().select(find(deliverables.getRoot(), deliverable -> deliverable.getShortCode().equals("KY-1")));
            return bundles().getParent();
        });
        fx(() -> {
            // The form shows the chosen deliverable's short code, so the bundle is made for it.
            assertEquals("KY-1", ((TextField) bundles.lookup("#deliverableShortCode")).getText());
            type(bundles, "shortCode", "KY-1-L");
            type(bundles, "singleUnitValue", "1");
            choose(bundles, "measurementUnit", piece);
            press(bundles, "New");
            return null;
        });
        // The bundle list is awaited before the first bundle is kept as shirt for the later tests.
        awaitFx(() -> org().getBundleList().size() == 1);
        shirt = fx(() -> org().getBundleList().get(0));
        // A bundle with no title of its own takes its deliverable's, and gets a technical code.
        assertEquals("Oq koʻylak", shirt.getTitle());
        // "#1" is the code the first bundle gets, together with the title it takes from its
        // deliverable.
        assertEquals("#1", shirt.getTechCode());
        // The unit is stored by id, so the id is compared rather than the object.
        assertEquals(piece.getId(), shirt.getMeasurementUnitId());
        // The new bundle is chosen, so its parts can be added: each part the deliverable's type
        // may have.
        awaitFx(() -> parts().getItems().size() == PARTS.size()
                && parts().getItems().stream().noneMatch(Node::isDisabled));

        // The bundle list is cleared and the bundle view refreshed, so the short code checked next
        // is the one the service stored.
        fx(() -> {
            org().getBundleList().clear();
            ((Refreshable) main.getCodeBehind().retrieveView(DTOType.BUNDLE).getCodeBehind()).refresh();
            return null;
        });
        awaitFx(() -> org().getBundleList().size() == 1);
        assertEquals("KY-1-L", fx(() -> org().getBundleList().get(0).getShortCode()));
    }

    @Test
    @Order(4)
    void aTaxAndAPriceWithAndWithoutItAreGivenToTheBundle() throws Exception {
        // The first row is the only bundle so far, the shirt, so every part below acts on it.
        fx(() -> {
            TableView<Bundle> table = bundles();
            table.getSelectionModel().select(table.getItems().get(0));
            return null;
        });
        // part() presses the TAX toggle in the parts tool bar and returns the pane it shows.
        Parent tax = part(AppendableComponent.TAX);
        fx(() -> {
            type(tax, "tax", "12");
            press(tax, "New");
            return null;
        });
        // A tax row appears once the service has stored it.
        awaitFx(() -> rows(tax).getItems().size() == 1);
        // One tax per bundle.
        assertTrue(fx(() -> tax.lookup("#toolBar") instanceof ToolBar bar && bar.getItems().get(1).isDisabled()));

        Parent price = part(AppendableComponent.PRICE);
        fx(() -> {
            // Both the currency and the price are needed before the price with tax can be worked
            // out and the form saved.
            choose(price, "currency", sum);
            type(price, "price", "100000");
            // The price with the bundle's tax follows the price, and the price follows it back.
            assertEquals("112 000.00", ((TextField) price.lookup("#priceWithTax")).getText());
            // With the tax of 12, typing a price of 100000 has given 100000 × 1.12 = 112 000.00
            // above. Typing 224000 here gives 224000 / 1.12 = 200 000.00 back in the price field.
            // Both fields show a space between thousands and two decimals.
            type(price, "priceWithTax", "224000");
            assertEquals("200 000.00", ((TextField) price.lookup("#price")).getText());
            // A discount of 250000 is more than the price of 200000, and the check below sees what
            // is stored for it.
            type(price, "discount", "250000");
            press(price, "New");
            return null;
        });
        awaitFx(() -> rows(price).getItems().size() == 1);
        // Read back from the service for the bundle: the discount is no more than the price.
        fx(() -> {
            // The rows are cleared before Refresh, so the row awaited next is one the service sent
            // back.
            rows(price).getItems().clear();
            press(price, "Refresh");
            return null;
        });
        awaitFx(() -> rows(price).getItems().size() == 1);
        Price stored = fx(() -> (Price) rows(price).getItems().get(0));
        // compareTo is used because BigDecimal.equals also compares scale, and 200000 can come
        // back with decimals.
        assertEquals(0, new BigDecimal("200000").compareTo(stored.getPrice()));
        // The stored discount is 200000, not the 250000 typed: it has been cut down to the price.
        assertEquals(0, new BigDecimal("200000").compareTo(stored.getDiscount()));
        assertEquals(sum.getId(), stored.getCurrencyId());
        // The price belongs to the shirt, the bundle selected when the test began.
        assertEquals(shirt.getId(), stored.getBundleId());
    }

    @Test
    @Order(5)
    void aPictureGoesToTheContentServiceAndComesBackFromIt() throws Exception {
        // A noisy picture, so that it takes several chunks.
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        // The fixed seed gives the same pixels on every run, and a random colour for each pixel
        // leaves PNG compression little to shrink.
        Random random = new Random(18);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        // The file name has a space, which the download below returns without.
        Path file = Files.createTempDirectory("pictures").resolve("oq koʻylak.png");
        ImageIO.write(image, "png", file.toFile());
        // The picture must be larger than 3 × 999 = 2997 bytes.
        assertTrue(Files.size(file) > 3 * 999);

        Parent pictures = part(AppendableComponent.PICTURE);
        // The pictures pane's first direct table, whose rows the uploads fill.
        TableView<Picture> table = rows(pictures);
        fx(() -> {
            // The file chooser is a dialog of the system; the file goes where its answer goes.
            EventHandler<ActionEvent> upload = ((ToolBar) pictures.lookup("#toolBar")).getItems().stream()
                    .filter(item -> item instanceof Button b && b.getTooltip().getText().equals("New"))
                    .map(item -> ((Button) item).getOnAction()).findFirst().orElseThrow();
            // The handler's first declared field is read as the PictureView it holds, and that
            // view's private processSelectedFile is called with the file, so the upload runs as it
            // would after the system chooser answered. This step needs that field order and the
            // method's name and single File parameter to stay as they are.
            Field view = upload.getClass().getDeclaredFields()[0];
            view.setAccessible(true);
            Method chosen = PictureView.class.getDeclaredMethod("processSelectedFile", File.class);
            chosen.setAccessible(true);
            chosen.invoke(view.get(upload), file.toFile());
            return null;
        });
        // The picture row appears only once the upload has been stored.
        awaitFx(() -> table.getItems().size() == 1);
        Picture picture = fx(() -> table.getItems().get(0));
        assertEquals(shirt.getId(), picture.getBundleId());

        // Shown again with nothing kept here, the picture comes from the content service, whole.
        try (Stream<Path> kept = Files.walk(context.getAppHome().resolve("cache"))) {
            // Every regular file under the app home's cache folder is deleted, so the content
            // fetched below cannot come from a local copy.
            kept.filter(Files::isRegularFile).forEach(path -> path.toFile().delete());
        }
        Replies<FileContent> download = new Replies<>();
        fx(() -> {
            // The content is asked for by the picture's content id and timestamp, both taken from
            // the stored row.
            ContentId id = new ContentId();
            id.setContentId(picture.getContentId());
            id.setTimestamp(picture.getTimestamp());
            context.getNetworkModule().get(DTOType.FILE_CONTENT, SignalingType.Tag.CMS,
                    new GetRequest(0L, 9, null, DTOType.FILE_CONTENT), download, id);
            return null;
        });
        // value() waits for the service's answer.
        FileContent content = download.value();
        // The name comes back as "oqkoʻylak.png", without the space of the uploaded file's name.
        assertEquals("oqkoʻylak.png", content.getFileName());
        // The downloaded bytes must equal the file's bytes one for one, so the picture survived
        // its trip through the content service whole.
        assertArrayEquals(Files.readAllBytes(file), content.getData().readAllBytes());
    }

    @Test
    @Order(6)
    void goodsComeIntoAWarehouseFromAPurchaseOrderAndGoOut() throws Exception {
        // A warehouse is made from its own menu screen, outside the workspace.
        Parent warehouses = open(i18n("MainView.menu.warehouse"));
        fx(() -> {
            type(warehouses, "name", "Asosiy ombor");
            type(warehouses, "description", "Chilonzor");
            press(warehouses, "New");
            return null;
        });
        awaitFx(() -> org().getWarehouseList().size() == 1);
        Warehouse store = fx(() -> org().getWarehouseList().get(0));

        // What purchasing brought: an order from a supplier.
        Supplier supplier = new Supplier();
        // The supplier and its order are created straight on the service, as purchasing would have
        // left them.
        supplier.setName("Toshkent toʻqimachilik");
        Replies<Supplier> suppliers = new Replies<>(ServiceStandIn.HOST);
        fx(() -> {
            context.getNetworkModule().create(supplier, SignalingType.Tag.ORG, suppliers);
            return null;
        });
        PurchaseOrder order = new PurchaseOrder();
        order.setOrderNumber(7);
        // suppliers.value() blocks until the supplier is stored, so the order can carry the
        // supplier's id.
        order.setSupplierId(suppliers.<Supplier>value().getId());
        Replies<PurchaseOrder> orders = new Replies<>(ServiceStandIn.HOST);
        fx(() -> {
            context.getNetworkModule().create(order, SignalingType.Tag.ORG, orders);
            ((Refreshable) main.getCodeBehind().retrieveView(DTOType.SUPPLIER).getCodeBehind()).refresh();
            return null;
        });
        orders.value();
        awaitFx(() -> org().getSupplierList().size() == 1);

        // The warehouse screen replaced the workspace in the scroll pane, so the workspace is
        // opened again and the field set to the screen now shown.
        workspace = open("Kiyimlar");
        Parent inventories = part(AppendableComponent.INVENTORY);
        fx(() -> {
            // An inventory links the bundle to the warehouse; goods in and out are booked against
            // it.
            choose(inventories, "warehouse", store);
            press(inventories, "New");
            return null;
        });
        awaitFx(() -> rows(inventories).getItems().size() == 1);
        Inventory inventory = fx(() -> (Inventory) rows(inventories).getItems().get(0));

        // Opening the goods in loads the open purchase orders.
        Parent goodsIn = part(AppendableComponent.WAREHOUSE_IN);
        // The purchase orders load when the goods in pane opens, so the one order is awaited
        // before it can be picked.
        awaitFx(() -> ((ComboBox<?>) goodsIn.lookup("#purchaseOrder")).getItems().size() == 1);
        fx(() -> {
            ComboBox<PurchaseOrder> purchaseOrder = (ComboBox<PurchaseOrder>) goodsIn.lookup("#purchaseOrder");
            purchaseOrder.getSelectionModel().select(0);
            choose(goodsIn, "inventory", inventory);
            choose(goodsIn, "purchaseMeasurementUnit", piece);
            // Ten pieces for a cost of 500000 give 500000 / 10 = 50 000.00 per piece, and the tax
            // of 12 gives 500000 × 0.12 = 60 000.00.
            type(goodsIn, "measurementUnitValue", "10");
            type(goodsIn, "cost", "500000");
            type(goodsIn, "taxRate", "12");
            // The cost of one piece and the tax follow the cost.
            assertEquals("50 000.00", ((TextField) goodsIn.lookup("#costPerUnit")).getText());
            assertEquals("60 000.00", ((Label) goodsIn.lookup("#tax")).getText());
            press(goodsIn, "New");
            return null;
        });
        awaitFx(() -> rows(goodsIn).getItems().size() == 1);
        WarehouseIn in = fx(() -> (WarehouseIn) rows(goodsIn).getItems().get(0));
        // The goods in takes its supplier from the chosen order, and its warehouse from the chosen
        // inventory.
        assertEquals(order.getSupplierId(), in.getSupplierId());
        assertEquals(inventory.getId(), in.getInventoryId());
        assertEquals(store.getId(), in.getWarehouseId());
        // compareTo ignores the scale the tax comes back with.
        assertEquals(0, new BigDecimal("60000").compareTo(in.getTax()));

        // The delivery of these goods cost more, which the goods in then carries.
        Parent additionalCosts = fx(() -> {
            // Selecting the goods in row makes its second tab, the additional costs form, act on
            // it.
            rows(goodsIn).getSelectionModel().select(0);
            return (Parent) ((TabPane) goodsIn.lookup("#tabPane")).getTabs().get(1).getContent();
        });
        fx(() -> {
            choose(additionalCosts, "currency", sum);
            type(additionalCosts, "cost", "20000");
            type(additionalCosts, "description", "Yetkazish");
            press(additionalCosts, "New");
            return null;
        });
        // The goods in row's updatedAt moving past its first value shows the cost has been carried
        // onto it.
        awaitFx(() -> rows(goodsIn).getItems().size() == 1
                && ((WarehouseIn) rows(goodsIn).getItems().get(0)).getUpdatedAt() > in.getUpdatedAt());
        fx(() -> {
            // Clearing and refreshing makes the additional cost below one the service stored, not
            // one held on the screen.
            rows(goodsIn).getItems().clear();
            press(goodsIn, "Refresh");
            return null;
        });
        awaitFx(() -> rows(goodsIn).getItems().size() == 1);
        assertEquals(0, new BigDecimal("20000").compareTo(fx(() -> ((WarehouseIn) rows(goodsIn).getItems().get(0)).getAdditionalCost())));
        // The costs of the goods in, as its screen asks for them.
        Replies<Cost> costs = new Replies<>(ServiceStandIn.HOST);
        // This request asks for the costs of this goods in by its id, as the goods in screen
        // would.
        fx(() -> {
            context.getNetworkModule().get(DTOType.COST, SignalingType.Tag.ORG,
                    new GetRequest(0L, 10, in.getId(), DTOType.WAREHOUSE_IN), costs);
            return null;
        });
        Cost delivery = costs.value();
        // The cost added through the form is stored as variable, with the description typed for
        // it.
        assertEquals(Cost.CostType.VARIABLE, delivery.getCostType());
        assertEquals("Yetkazish", delivery.getDescription());

        Parent goodsOut = part(AppendableComponent.WAREHOUSE_OUT);
        fx(() -> {
            // SELLING is chosen first only to check that it disables the New button.
            choose(goodsOut, "inventory", inventory);
            choose(goodsOut, "reason", WarehouseOut.Reason.SELLING);
            type(goodsOut, "measurementUnitValue", "3");
            type(goodsOut, "price", "120000");
            // What is sold goes out through the sales point, not from here.
            assertTrue(((ToolBar) goodsOut.lookup("#toolBar")).getItems().get(1).isDisabled());
            // Switching to UNUSABLE enables New, so three pieces are written off at the typed
            // price.
            choose(goodsOut, "reason", WarehouseOut.Reason.UNUSABLE);
            press(goodsOut, "New");
            // and one given back, which leaves nothing
            choose(goodsOut, "reason", WarehouseOut.Reason.RETURN);
            type(goodsOut, "measurementUnitValue", "1");
            press(goodsOut, "New");
            return null;
        });
        // Only two rows exist, because the SELLING step never stored anything.
        awaitFx(() -> rows(goodsOut).getItems().size() == 2);

        // The inventory, read again, holds what came in and went out.
        fx(() -> {
            // Refreshing the inventories pane reads its sums again from the service.
            press(inventories, "Refresh");
            return null;
        });
        // The goods out sum is 3, the pieces written off as unusable; the returned piece is not
        // counted in it.
        awaitFx(() -> ((Inventory) rows(inventories).getItems().get(0)).getWhoSum() == 3.0);
        // The goods in sum is 10, the count booked from the purchase order.
        assertEquals(10.0, fx(() -> ((Inventory) rows(inventories).getItems().get(0)).getWhiSum()));
    }

    @Test
    @Order(7)
    void aBundleIsMadeOfAnotherAsItsComponent() throws Exception {
        // A second bundle of the deliverable, which the organisation may now hold.
        TableView<Bundle> bundles = bundles();
        // With the selection cleared, New makes a separate bundle of the same deliverable and does
        // not save over the shirt.
        fx(() -> {
            Parent form = bundles.getParent();
            bundles.getSelectionModel().clearSelection();
            type(form, "shortCode", "TG-1");
            type(form, "title", "Tugma");
            type(form, "singleUnitValue", "1");
            choose(form, "measurementUnit", piece);
            press(form, "New");
            return null;
        });
        // The second bundle is found by its short code, because list order is not relied on.
        awaitFx(() -> org().getBundleList().size() == 2);
        Bundle button = fx(() -> org().getBundleList().stream().filter(bundle -> bundle.getShortCode().equals("TG-1"))
                .findFirst().orElseThrow());

        // The shirt takes six of them: its components offer the organisation's other bundles.
        fx(() -> {
            // The shirt is selected again by id, so the component is added to it.
            bundles.getSelectionModel().select(bundles.getItems().stream()
                    .filter(bundle -> bundle.getId().equals(shirt.getId())).findFirst().orElseThrow());
            return null;
        });
        Parent components = part(AppendableComponent.COMPONENT);
        TableView<Component> made = (TableView<Component>) components.lookup("#itemTable");
        fx(() -> {
            TableView<Bundle> others = (TableView<Bundle>) components.lookup("#bundleTable");
            // The bundles offered as components are the organisation's other bundles: only the
            // button, never the shirt itself.
            assertEquals(List.of(button.getId()), others.getItems().stream().map(Bundle::getId).toList());
            others.getSelectionModel().select(0);
            // Six buttons go into one unit of the shirt.
            type(components, "count", "6");
            type(components, "unit", "1");
            press(components, "New");
            return null;
        });
        awaitFx(() -> made.getItems().size() == 1);
        Component part = fx(() -> made.getItems().get(0));
        assertEquals(shirt.getId(), part.getBundleId());
        assertEquals(button.getId(), part.getComponentId());
        assertEquals(6, part.getCount());
        // The component table's third column shows the component bundle as its short code and
        // title joined by " - ".
        assertEquals("TG-1 - Tugma", fx(() -> made.getColumns().get(2).getCellData(0)));
    }

    @Test
    @Order(8)
    void aStatusReportIsMadeForTheBundleWithTheMemberAndStatusPickedInTheFilters() throws Exception {
        // The owner adds a status type under the workspace management.
        Parent types = open(i18n("MainView.menu.statusType"));
        // The status type screen adds a type the way the deliverable type screen did.
        fx(() -> {
            type(types, "typeName", "Tikilmoqda");
            type(types, "description", "Tikuvda");
            press(types, "New");
            return null;
        });
        // The registry holds two entries once the new type is stored, and the test takes the first
        // entry of getAll() as the new type.
        awaitFx(() -> parameter().getStatusTypeRegistry().size() == 2);
        StatusType sewing = fx(() -> parameter().getStatusTypeRegistry().getAll().get(0));
        // The first row of the status type tree shows the new type's name.
        assertEquals("Tikilmoqda", fx(() -> tree(types, "treeTable").getColumns().get(0).getCellData(0)));
        // The first member the filters can offer, which the report will carry.
        Member member = fx(() -> org().getFilterableMemberList().get(0));

        // The member and the status are picked in the workspace's filters, then the bundle.
        fx(() -> {
            // The filter pane's first child is the member filter and its second the status filter,
            // the order the builder got them in test 2.
            Pane filters = (Pane) workspace.lookup("#filterMenu");
            TreeView<Member> members = ((MemberFilterView) filters.getChildren().get(0)).getTreeView();
            members.getSelectionModel().select(find(members.getRoot(), picked -> picked.getId().equals(member.getId())));
            TreeView<StatusType> statuses = ((StatusTypeFilterView) filters.getChildren().get(1)).getTreeView();
            statuses.getSelectionModel().select(find(statuses.getRoot(), picked -> picked.getId().equals(sewing.getId())));
            // The shirt is selected last, after both filters, so the report form sees the member,
            // the status and the bundle together.
            bundles().getSelectionModel().select(bundles().getItems().stream()
                    .filter(bundle -> bundle.getId().equals(shirt.getId())).findFirst().orElseThrow());
            return null;
        });
        Parent reports = part(AppendableComponent.STATUS_REPORT);
        fx(() -> {
            ((DatePicker) reports.lookup("#reportDate")).setValue(LocalDate.of(2026, 3, 2));
            // New stores a report that takes its bundle, member and status from the selections, as
            // the checks below confirm.
            press(reports, "New");
            return null;
        });
        awaitFx(() -> rows(reports).getItems().size() == 1);
        StatusReport report = fx(() -> (StatusReport) rows(reports).getItems().get(0));
        assertEquals(shirt.getId(), report.getBundleId());
        assertEquals(member.getId(), report.getMemberId());
        assertEquals(sewing.getId(), report.getStatusTypeId());
    }

    @Test
    @Order(9)
    void theReportMadeLastDecidesWhichStatusMayFollow() throws Exception {
        // A second status type is made, so that two types can follow each other.
        Parent types = open(i18n("MainView.menu.statusType"));
        fx(() -> {
            type(types, "typeName", "Bichilmoqda");
            type(types, "description", "Bichishda");
            press(types, "New");
            return null;
        });
        awaitFx(() -> parameter().getStatusTypeRegistry().size() == 3);
        // Sorting by name gives a fixed order that does not depend on the registry's.
        List<StatusType> both = fx(() -> parameter().getStatusTypeRegistry().getAll().stream()
                .sorted(Comparator.comparing(StatusType::getName)).toList());
        // The allowed changes both ways: the two types chosen in the tree, then swapped.
        Parent changes = open(i18n("MainView.menu.statusTypeMapping"));
        // Each pass clears the selection and selects rows 0 and 1. The second pass also fires
        // swap, so the two mappings run one type to the other and back.
        for (int made = 1; made <= 2; made++) {
            boolean swap = made == 2;
            fx(() -> {
                TreeTableView<StatusType> tree = tree(changes, "statusTypeTable");
                tree.getSelectionModel().clearSelection();
                tree.getSelectionModel().selectIndices(0, 1);
                if (swap) {
                    ((Button) changes.lookup("#swap")).fire();
                }
                press(changes, "New");
                return null;
            });
            // A copy that the lambda can capture, since the loop variable changes.
            int mappings = made;
            awaitFx(() -> parameter().getStatusTypeMappingList().size() == mappings);
        }

        // Reports 2 to 11 alternate the two types after report 1; report 11 follows report 10, not 9.
        Parent reports = part(AppendableComponent.STATUS_REPORT);
        // Refresh loads report 1 into the rows, so the row counts below start from it.
        fx(() -> {
            press(reports, "Refresh");
            return null;
        });
        // Report 1 has sewing's type. For n from 2 to 11, n % 2 picks entry 0 for even n and entry
        // 1 for odd n, so each report differs in type from the one before. Report 11 takes the
        // same entry as report 9, so the test passes only if the allowed change is judged against
        // report 10.
        for (int n = 2; n <= 11; n++) {
            StatusType next = both.get(n % 2);
            // Each report is a day later than the one before, so their dates keep the order of n.
            LocalDate date = LocalDate.of(2026, 3, n);
            fx(() -> {
                TreeView<StatusType> statuses = ((StatusTypeFilterView) ((Pane) workspace.lookup("#filterMenu"))
                        .getChildren().get(1)).getTreeView();
                statuses.getSelectionModel().select(find(statuses.getRoot(), picked -> picked.getId().equals(next.getId())));
                ((DatePicker) reports.lookup("#reportDate")).setValue(date);
                press(reports, "New");
                return null;
            });
            int made = n;
            // The table must reach n rows, so each report is stored before the next one is made.
            awaitFx(() -> rows(reports).getItems().size() == made);
        }
    }

    @Test
    @Order(10)
    @SuppressWarnings("unchecked")
    void theBuilderRenamesAndRetypesAWorkspace() throws Exception {
        // The builder is opened again to edit the workspace it made.
        Parent builder = open(i18n("MainView.menu.builder"));
        TableView<WorkspaceItem> table = (TableView<WorkspaceItem>) builder.lookup("#workspaceItemTable");
        // The screen has loaded the workspaces again once it is no longer busy.
        awaitFx(() -> !context.getUiModule().processingProperty().get());
        fx(() -> {
            // Selecting the row loads the workspace into the form, so Save changes it and does not
            // make a new one.
            table.getSelectionModel().select(table.getItems().stream()
                    .filter(item -> item.getName().equals("Kiyimlar")).findFirst().orElseThrow());
            type(builder, "workspaceName", "Kiyim-kechak");
            choose(builder, "workspaceType", Workspace.WorkspaceType.POS);
            press(builder, "Save");
            return null;
        });
        // The map is keyed by name, so the new name shows up in it once the save is handled.
        awaitFx(() -> context.getUiModule().getWorkspaceItemMap().containsKey("Kiyim-kechak"));
        // The old name leaves the builder's table and the menu.
        assertEquals(List.of("Kiyim-kechak"), fx(() -> table.getItems().stream().map(WorkspaceItem::getName).toList()));
        // find returns null once no menu item has the old name.
        assertNull(fx(() -> find(menu().getRoot(), item -> item.getName().equals("Kiyimlar"))));
        fx(() -> {
            // Reloading from the service shows that the new type was stored, not just held on the
            // screen.
            context.getUiModule().getWorkspaceList().clear();
            ((Refreshable) main.getCodeBehind().retrieveView(DTOType.WORKSPACE).getCodeBehind()).refresh();
            return null;
        });
        awaitFx(() -> context.getUiModule().getWorkspaceItemMap().containsKey("Kiyim-kechak"));
        assertEquals(Workspace.WorkspaceType.POS, fx(() -> context.getUiModule().getWorkspaceList().get(0).getWorkspaceType()));

        // Another member's client stores a workspace of the same name: loaded again, it takes the
        // entry of that name, in the table and the menu.
        Workspace twin = new Workspace();
        // The twin has the same parent menu and name but a different type, and is stored straight
        // on the service as another client would store it.
        twin.setParentMenuId(fx(() -> context.getUiModule().getWorkspaceList().get(0).getParentMenuId()));
        twin.setName("Kiyim-kechak");
        twin.setWorkspaceType(Workspace.WorkspaceType.DEFAULT);
        Replies<Workspace> stored = new Replies<>(ServiceStandIn.HOST);
        fx(() -> {
            context.getNetworkModule().create(twin, SignalingType.Tag.ORG, stored);
            return null;
        });
        // value() blocks until the twin is stored and gives back its service id.
        String twinId = stored.<Workspace>value().getId();
        fx(() -> {
            ((Refreshable) main.getCodeBehind().retrieveView(DTOType.WORKSPACE).getCodeBehind()).refresh();
            return null;
        });
        // Both workspaces are in the list, and the screen has finished loading, before the table
        // is read.
        awaitFx(() -> context.getUiModule().getWorkspaceList().size() == 2 && !context.getUiModule().processingProperty().get());
        // The table holds a single row, and its id is the twin's: the two workspaces share one
        // name, and the twin's entry is the one kept.
        assertEquals(List.of(twinId), fx(() -> table.getItems().stream().map(item -> item.getWorkspace().getId()).toList()));
        // The menu still has an item of that name, now for the twin.
        assertNotNull(fx(() -> find(menu().getRoot(), item -> item.getName().equals("Kiyim-kechak"))));
    }

    /** The rows of a part's screen (the goods in holds the rows of its additional costs too). */
    @SuppressWarnings("unchecked")
    private static <T> TableView<T> rows(Parent part) {
        // Only direct children are searched and the first table wins, so the order of a pane's
        // children decides which table is returned.
        return (TableView<T>) part.getChildrenUnmodifiable().stream().filter(TableView.class::isInstance).findFirst().orElseThrow();
    }

    /** The bundles below the workspace's tree (its parts may list bundles too, above them). */
    @SuppressWarnings("unchecked")
    private TableView<Bundle> bundles() {
        // The workspace can hold more than one #bundleTable, and this takes the last one the
        // lookup yields as the bundles below the tree.
        return (TableView<Bundle>) workspace.lookupAll("#bundleTable").stream().reduce((first, last) -> last).orElseThrow();
    }

    /** The tool bar of the chosen bundle's parts. */
    private ToolBar parts() {
        // The parts tool bar, whose buttons follow the order of PARTS.
        return (ToolBar) workspace.lookup("#appendableToolBar");
    }

    /** Opens a part of the chosen bundle with its button, as a user does, and gives back its screen. */
    private Parent part(AppendableComponent component) throws Exception {
        // The index from PARTS picks both the toggle button and the pane child, so PARTS must list
        // the parts in the order the workspace builds them.
        int index = PARTS.indexOf(component);
        return fx(() -> {
            ((ToggleButton) parts().getItems().get(index)).setSelected(true);
            Parent view = (Parent) ((Pane) workspace.lookup("#appendablePane")).getChildren().get(index);
            assertTrue(view.isVisible());
            return view;
        });
    }
}
