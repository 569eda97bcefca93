package com.zalvotor.ui;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.org.OrgModule;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.cashflow.Payment;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.reservation.Reservation;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.stub.ServiceStandIn;
import com.zalvotor.ui.StandInClient.Replies;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.view.MainVM;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.Refreshable;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.purchase.PurchaseOrderView;
import com.zalvotor.ui.view.org.reservation.ReservationOrderView;
import com.zalvotor.ui.view.org.sales.SalesPointDetailView;
import com.zalvotor.ui.view.org.sales.SalesPointView;
import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.ViewTuple;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static com.zalvotor.ui.StandInClient.awaitFx;
import static com.zalvotor.ui.StandInClient.choose;
import static com.zalvotor.ui.StandInClient.click;
import static com.zalvotor.ui.StandInClient.find;
import static com.zalvotor.ui.StandInClient.fx;
import static com.zalvotor.ui.StandInClient.type;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of purchasing (suppliers, their purchase orders and payments), the sales point (a sale
 * with its receipt, the orders it made, a reservation that becomes a sale) and customers (their
 * orders and payments), through the client's screens as a user fills and clicks them, against the
 * service stand-in on loopback. What other jobs make (goods and their stock, a sales point
 * workspace, cash flow transactions) is sent through the client's network module. The tests build
 * on each other, in order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TradeJobsTest {

    /**
     * One client for the whole class; the PER_CLASS lifecycle keeps this instance, and so every
     * field below, alive across all the ordered tests.
     */
    private final StandInClient client = new StandInClient();
    private ApplicationContext context;
    private Scene scene;
    private Currency sum;
    private Organization organisation;
    private ViewTuple<MainView, MainVM> main;
    private Warehouse warehouse;
    private Bundle bundle;
    private Inventory inventory;
    private Supplier supplier;
    private Customer customer;
    /**
     * The sales point's root node and code-behind, set by test 3 and reused by test 4, so test 4
     * cannot run alone.
     */
    private Parent pos;
    private SalesPointView point;

    /**
     * Runs once before all tests. Each awaitFx waits for the service's answer to reach the
     * client's lists before the next step reads them.
     */
    @BeforeAll
    void openAnOrganisationWithGoodsInStock() throws Exception {
        client.start();
        context = client.context;
        client.signUp("olim@example.org", "Olim", "Qodirov");
        // The boolean's meaning is not shown here; only the returned currency list is used.
        sum = client.currenciesAndCountry(false).get(0);
        scene = client.home();
        // The organisation form needs the country, so this waits until exactly one has arrived.
        awaitFx(() -> context.getParameterModule().getCountryList().size() == 1);
        client.createOrganisation("Chorsu", fx(() -> context.getParameterModule().getCountryList().get(0)));
        awaitFx(() -> !org().getOrganizationList().isEmpty() && !org().getMembershipList().isEmpty());
        organisation = fx(() -> org().getOrganizationList().get(0));
        main = client.pick(organisation, scene);
        // The organisation detail view is looked up by type, so this waits until the main view has
        // registered it.
        awaitFx(() -> main.getCodeBehind().retrieveView(DTOType.ORGANIZATION_DETAIL) != null);
        var details = content(DTOType.ORGANIZATION_DETAIL);
        // Picks the currency on the detail form and submits it; the settings check below confirms
        // the save came back.
        fx(() -> {
            choose(details.getView(), "currency", sum);
            click(details, false);
            return null;
        });
        // The prices and transactions made later carry this currency, so the settings must exist
        // first.
        awaitFx(() -> organisation.getSettings() != null);

        // Goods as the catalogue and the warehouse keep them: a warehouse, a bundle with its price
        // and tax, and its inventory there.
        warehouse = new Warehouse();
        warehouse.setName("Ombor");
        // Each create call is reassigned because the returned record carries the id the service
        // gave it, which the next records need, for example the inventory's bundle and warehouse
        // ids.
        warehouse = create(warehouse);
        bundle = new Bundle();
        bundle.setTitle("Choy 100 g");
        bundle.setShortCode("CH1");
        bundle = create(bundle);
        inventory = new Inventory();
        inventory.setBundleId(bundle.getId());
        inventory.setWarehouseId(warehouse.getId());
        inventory = create(inventory);
        Price price = new Price();
        price.setBundleId(bundle.getId());
        price.setPrice(new BigDecimal("15000"));
        price.setDiscount(new BigDecimal("1000"));
        price.setCurrencyId(sum.getId());
        create(price);
        Tax tax = new Tax();
        tax.setBundleId(bundle.getId());
        // A tax rate of 12, applied as 12% in the sales point figures of tests 3 and 4.
        tax.setTax(12);
        create(tax);
        // Records sent through the network module do not reach open screens on their own, so the
        // warehouse and bundle views are refreshed to load them.
        fx(() -> {
            ((Refreshable) content(DTOType.WAREHOUSE).getCodeBehind()).refresh();
            ((Refreshable) content(DTOType.BUNDLE).getCodeBehind()).refresh();
            return null;
        });
        // One warehouse and the created bundle must be in the client's lists before the sales
        // point can list goods.
        awaitFx(() -> org().getWarehouseList().size() == 1 && org().getBundle(bundle.getId()) != null);
    }

    @AfterAll
    void stop() {
        client.stop();
    }

    /**
     * The client's organisation module, which holds the lists the tests check.
     */
    private OrgModule org() {
        return context.getOrgModule();
    }

    /**
     * The screen the main view keeps for this type; null until it has been built.
     */
    private ViewTuple<?, ?> content(DTOType type) {
        return main.getCodeBehind().retrieveView(type);
    }

    /** Opens a screen from the menu, as a click there does. */
    @SuppressWarnings("unchecked")
    private ViewTuple<?, ?> open(DTOType type) throws Exception {
        // Selecting the menu item is what changes the shown screen; the view is then taken from
        // the main view's registry rather than from the scene.
        fx(() -> {
            TreeView<LinkItem> menu = (TreeView<LinkItem>) main.getView().lookup("#treeMenu");
            menu.getSelectionModel().select(find(menu.getRoot(), item -> item.getType() == type));
            return null;
        });
        return content(type);
    }

    /**
     * The node inside the main scroll pane, which is what the user sees after a double click or
     * button press.
     */
    private Parent shown() throws Exception {
        return (Parent) fx(() -> ((ScrollPane) main.getView().lookup("#mainScrollPane")).getContent());
    }

    /** Sends a record to the organisation service as the screen that makes it would. */
    private <T extends AbstractDTO> T create(T dto) throws Exception {
        // The reply collects the service's answer, and value() returns the stored record to the
        // caller.
        Replies<T> reply = new Replies<>(ServiceStandIn.HOST);
        fx(() -> {
            context.getNetworkModule().create(dto, SignalingType.Tag.ORG, reply);
            return null;
        });
        return reply.value();
    }

    /**
     * Builds a cash flow transaction in the organisation's currency for one owner, for example an
     * OUTFLOW to a supplier or an INFLOW from a customer, and sends it as the cash flow screen
     * would.
     */
    private Transaction payment(Transaction.TransactionType type, Transaction.OwnerType ownerType, String ownerId,
                                String amount) throws Exception {
        Transaction transaction = new Transaction();
        transaction.setTransactionType(type);
        transaction.setOwnerType(ownerType);
        transaction.setOwnerId(ownerId);
        transaction.setAmount(new BigDecimal(amount));
        transaction.setCurrencyId(sum.getId());
        return create(transaction);
    }

    /**
     * A primary-button click with a count of 2, fired straight at the node, so handlers that check
     * for a double click react without any real mouse input.
     */
    private static void doubleClick(Node node) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    /**
     * Throws ClassCastException if the id belongs to a node that is not a Label, and a
     * NullPointerException if no node has it.
     */
    private static String text(Parent view, String id) {
        return ((Label) view.lookup("#" + id)).getText();
    }

    @SuppressWarnings("unchecked")
    private static <T> TableView<T> table(Parent view, String id) {
        return (TableView<T>) view.lookup("#" + id);
    }

    /** The payments table that a detail screen holds beside its own list. */
    @SuppressWarnings("unchecked")
    private static TableView<Payment> payments(Parent detail) {
        // A detail screen has more than one node with this id, and the payments table is taken as
        // the last one lookupAll yields.
        return (TableView<Payment>) detail.lookupAll("#itemTable").stream().reduce((first, last) -> last).orElseThrow();
    }

    /**
     * Reads a private field by reflection; getDeclaredField sees only fields of the object's own
     * class, not inherited ones, and throws NoSuchFieldException otherwise.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Makes the supplier that this test and the supplier screens work with; no later test reads
     * it.
     */
    @Test
    @Order(1)
    void aSupplierGetsAPurchaseOrderAndShowsWhatItIsOwedAndPaid() throws Exception {
        // The active flag is ticked so the stored supplier can be checked as active.
        var suppliers = open(DTOType.SUPPLIER);
        fx(() -> {
            Parent view = suppliers.getView();
            type(view, "name", "Oqtepa Savdo");
            type(view, "contactInfo", "+998712000000");
            ((CheckBox) view.lookup("#active")).setSelected(true);
            click(suppliers, true);
            return null;
        });
        // Submitting sends the supplier to the service; the list entry appears only once the reply
        // arrives.
        awaitFx(() -> org().getSupplierList().size() == 1);
        supplier = fx(() -> org().getSupplierList().get(0));
        assertTrue(supplier.isActive());

        // The purchase order form, as the bundles' screen opens it: a new order is a draft with
        // the organisation's next number.
        var orders = fx(() -> FluentViewLoader.fxmlView(PurchaseOrderView.class).load());
        // ORDERED is picked here, but the stored order is checked as a DRAFT below, so the form's
        // status choice is not what a new order keeps.
        fx(() -> {
            Parent view = orders.getView();
            choose(view, "status", PurchaseOrder.OrderStatus.ORDERED);
            choose(view, "supplier", supplier);
            type(view, "invoiceNumber", "F-17");
            click(orders, true);
            return null;
        });
        awaitFx(() -> org().getPurchaseOrderList().size() == 1);
        PurchaseOrder order = fx(() -> org().getPurchaseOrderList().get(0));
        assertEquals(PurchaseOrder.OrderStatus.DRAFT, order.getStatus());
        // The first purchase order of the organisation gets number 1.
        assertEquals(1, order.getOrderNumber());
        assertEquals(supplier.getId(), order.getSupplierId());

        // The goods came in on that order, and part of them was paid.
        WarehouseIn in = new WarehouseIn();
        in.setBundleId(bundle.getId());
        in.setWarehouseId(warehouse.getId());
        in.setInventoryId(inventory.getId());
        in.setSupplierId(supplier.getId());
        in.setPurchaseOrderId(order.getId());
        // Owed on this receipt of goods: 1 200 000 cost plus 50 000 additional cost, 1 250 000 in
        // all.
        in.setCost(new BigDecimal("1200000"));
        in.setAdditionalCost(new BigDecimal("50000"));
        in.setMeasurementUnitValue(100.0);
        create(in);
        // Pays 1 000 000 of the 1 250 000, leaving 250 000 unpaid.
        payment(Transaction.TransactionType.OUTFLOW, Transaction.OwnerType.SUPPLIER, supplier.getId(), "1000000");

        // The refresh button reloads the list so its computed columns include the goods in and the
        // payment sent above.
        fx(() -> {
            ((ToolBarView) suppliers.getCodeBehind()).refreshButton().fire();
            return null;
        });
        TableView<Supplier> list = table(suppliers.getView(), "itemTable");
        // Waits for the computed column to be filled, since it stays null until the reload has
        // answered.
        awaitFx(() -> list.getColumns().get(2).getCellData(0) != null);
        // Column 2 holds the owed total (1 250 000) and column 4 holds paid minus owed, 1 000 000
        // − 1 250 000 = −250 000; compareTo ignores the scale of the BigDecimals.
        assertEquals(0, new BigDecimal("1250000").compareTo((BigDecimal) list.getColumns().get(2).getCellData(0)));
        assertEquals(0, new BigDecimal("-250000").compareTo((BigDecimal) list.getColumns().get(4).getCellData(0)));

        // A double click opens the supplier with its orders, goods in and payments.
        fx(() -> {
            list.getSelectionModel().select(0);
            doubleClick(list);
            return null;
        });
        // The detail view must have replaced the list in the scroll pane, which assertNotSame
        // checks.
        Parent detail = shown();
        assertNotSame(suppliers.getView(), detail);
        assertEquals("Oqtepa Savdo", fx(() -> text(detail, "name")));
        // Labels show amounts with a space between thousands and two decimals.
        assertEquals("1 250 000.00", fx(() -> text(detail, "totalAmount")));
        assertEquals("-250 000.00", fx(() -> text(detail, "difference")));
        // Each of the three tables, the goods in, the orders and the payments, holds the single
        // record made above.
        awaitFx(() -> table(detail, "itemTable").getItems().size() == 1
                && table(detail, "orderTable").getItems().size() == 1
                && payments(detail).getItems().size() == 1);
        Payment paid = fx(() -> payments(detail).getItems().get(0));
        assertEquals(0, new BigDecimal("1000000").compareTo(paid.getAmount()));
        assertEquals(Transaction.TransactionType.OUTFLOW, paid.getTransactionType());
    }

    /**
     * Adds the customer whose id the sales point, the reservation and the customer screens use
     * later.
     */
    @Test
    @Order(2)
    void aCustomerIsAdded() throws Exception {
        var customers = open(DTOType.CUSTOMER);
        fx(() -> {
            Parent view = customers.getView();
            type(view, "name", "Dilnoza Karimova");
            type(view, "userId", "10077");
            // Typed as text, the user id and category are stored as a long (10077) and a byte (2).
            type(view, "category", "2");
            type(view, "contactInfo", "+998935551122");
            click(customers, true);
            return null;
        });
        awaitFx(() -> org().getCustomerList().size() == 1);
        customer = fx(() -> org().getCustomerList().get(0));
        assertEquals(10077L, customer.getUserId());
        assertEquals((byte) 2, customer.getCategory());
    }

    @Test
    @Order(3)
    @SuppressWarnings("unchecked")
    void aSaleAtTheSalesPointIsTotalledCheckedOutAndPrinted() throws Exception {
        // The sales point is a workspace of its own, under a deliverable type, opened from the menu.
        DeliverableType goodsType = new DeliverableType();
        goodsType.setName("Oziq-ovqat");
        // Deliverable types belong to the parameter service, so this goes with the PARAMETER tag,
        // not through create.
        Replies<DeliverableType> typed = new Replies<>();
        fx(() -> {
            context.getNetworkModule().create(goodsType, SignalingType.Tag.PARAMETER, typed);
            return null;
        });
        Workspace workspace = new Workspace();
        // The workspace is placed under the new deliverable type's menu.
        workspace.setParentMenuId(typed.<DeliverableType>value().getId());
        workspace.setName("Kassa");
        // The POS type makes this workspace a sales point.
        workspace.setWorkspaceType(Workspace.WorkspaceType.POS);
        workspace.setSortOrder(1);
        create(workspace);
        // Refreshing the workspace screen makes the client add the sales point to its workspace
        // map under its name.
        fx(() -> {
            ((Refreshable) content(DTOType.WORKSPACE).getCodeBehind()).refresh();
            return null;
        });
        awaitFx(() -> context.getUiModule().getWorkspaceItemMap().containsKey("Kassa"));
        // Opening the sales order entry shows the sales point screen.
        open(DTOType.SALES_ORDER);
        pos = shown();
        // The sales point's code-behind is read from the main view's private map, keyed by the
        // workspace name.
        point = ((Map<String, ViewTuple<SalesPointView, ?>>) field(main.getCodeBehind(), "posMap"))
                .get("Kassa").getCodeBehind();

        // Choosing the warehouse lists its goods with their price and stock.
        fx(() -> {
            // Choosing the warehouse loads its goods and their stock statuses.
            choose(pos, "warehouse", warehouse);
            return null;
        });
        TableView<Bundle> goods = table(pos, "bundleTable");
        awaitFx(() -> goods.getItems().size() == 1);
        // All 100 units taken in during test 1 are still there.
        assertEquals(100.0, fx(() -> stock(point).remainingUnits()));
        assertEquals("sum", fx(() -> goods.getColumns().get(3).getCellData(0)));

        // Two of them in the cart: 2 x 15 000 less 2 x 1 000 discount, with 12% tax on what is left.
        fx(() -> {
            // Pressing add twice puts one cart line with 2 units, not two lines, as the line count
            // below checks.
            goods.getSelectionModel().select(0);
            ((Button) pos.lookup("#addButton")).fire();
            ((Button) pos.lookup("#addButton")).fire();
            choose(pos, "customer", customer);
            type(pos, "paidAmount", "40000");
            return null;
        });
        // Totals for 2 units at price 15 000 and discount 1 000: the sum label is 2 × 15 000 ×
        // 1.12 = 33 600 before discount, the tax is 12% of 2 × 14 000 = 28 000, which is 3 360,
        // and the total is 28 000 + 3 360 = 31 360.
        assertEquals(1, fx(() -> table(pos, "orderItemTable").getItems().size()));
        assertEquals("33 600.00", fx(() -> text(pos, "sum")));
        assertEquals("-2 000.00", fx(() -> text(pos, "totalDiscount")));
        assertEquals("3 360.00", fx(() -> text(pos, "tax")));
        assertEquals("31 360.00", fx(() -> text(pos, "totalAmount")));
        // Change is paid minus total: 40 000 − 31 360 = 8 640.
        assertEquals("8 640.00", fx(() -> text(pos, "change")));

        // Checkout: the order gets its number; more than the total paid counts as the total.
        fx(() -> {
            ((Button) pos.lookup("#checkoutButton")).fire();
            return null;
        });
        // The order number label is filled only after the service answers the checkout.
        awaitFx(() -> "1".equals(text(pos, "orderNumber")));
        SalesOrder order = fx(() -> org().getSalesOrderList().get(0));
        assertEquals(0, new BigDecimal("31360").compareTo(order.getTotalAmount()));
        // 40 000 was paid, but the stored paid amount is capped at the 31 360 total.
        assertEquals(0, new BigDecimal("31360").compareTo(order.getPaidAmount()));
        assertEquals(0, new BigDecimal("3360").compareTo(order.getTax()));
        assertEquals(customer.getId(), order.getCustomerId());
        // Checkout is disabled after use, so the same cart cannot be sold twice.
        assertTrue(fx(() -> ((Button) pos.lookup("#checkoutButton")).isDisabled()));

        // The receipt as the thermal printer gets it.
        String receipt = fx(() -> new String(point.createInvoice().drawESCInvoice(), StandardCharsets.ISO_8859_1));
        // The receipt bytes are decoded as ISO-8859-1, one character per byte, so text from the
        // printer output can be matched directly.
        assertTrue(receipt.contains("Chorsu"), receipt);
        assertTrue(receipt.contains("Choy 100 g\n"), receipt);
        // The line price on the receipt includes tax: 15 000 × 1.12 = 16 800 per unit, times 2 =
        // 33 600.
        assertTrue(receipt.contains("2.0*16 800.00=33 600.00"), receipt);
        // The total, change and order number lines are each checked for label, padding and value,
        // using the 42-character width in line.
        assertTrue(line(receipt, "Invoice.totalAmount", "31 360.00") && line(receipt, "Invoice.change", "8 640.00")
                && line(receipt, "Invoice.orderNumber", "1"), receipt);

        // What was sold has left the warehouse.
        fx(() -> {
            // Reloads the stock statuses so the sold units show.
            point.refreshBundle();
            return null;
        });
        // 100 − 2 sold = 98 remaining.
        awaitFx(() -> stock(point) != null && stock(point).remainingUnits() == 98.0);

        // The sales point's order list shows the order with the goods that went out with it.
        fx(() -> {
            ((Button) pos.lookup("#orderListButton")).fire();
            return null;
        });
        // The order list button replaces the sales point in the scroll pane with its order list.
        Parent orders = shown();
        // The order list's code-behind comes from a private field of the sales point view.
        SalesPointDetailView list = ((ViewTuple<SalesPointDetailView, ?>) field(point, "detailView")).getCodeBehind();
        fx(() -> {
            list.refreshButton().fire();
            return null;
        });
        // The list is loaded by the refresh above, so it holds the single order after the reply.
        TableView<SalesOrder> sales = table(orders, "salesOrderTable");
        awaitFx(() -> sales.getItems().size() == 1);
        fx(() -> {
            sales.getSelectionModel().select(0);
            return null;
        });
        // Selecting the order loads the goods that left the warehouse with it.
        awaitFx(() -> table(orders, "warehouseOutTable").getItems().size() == 1);
        WarehouseOut out = fx(() -> (WarehouseOut) table(orders, "warehouseOutTable").getItems().get(0));
        assertEquals(WarehouseOut.Reason.SELLING, out.getReason());
        assertEquals("Choy 100 g", out.getNote());
        // The warehouse-out record carries the 2 units sold and the bundle title as its note.
        assertEquals(2.0, out.getMeasurementUnitValue());
        assertEquals("31 360.00", fx(() -> text(orders, "totalAmount")));
        // A receipt printed again from the order list gives the same item line as at checkout.
        String copy = fx(() -> new String(list.createInvoice().drawESCInvoice(), StandardCharsets.ISO_8859_1));
        assertTrue(copy.contains("2.0*16 800.00=33 600.00"), copy);
    }

    /**
     * Needs the sales point, the customer and the 98 units left by tests 2 and 3.
     */
    @Test
    @Order(4)
    @SuppressWarnings("unchecked")
    void aReservationHoldsGoodsUntilItBecomesASale() throws Exception {
        // A reservation's map stays on this machine.
        context.getConfiguration().setProperty("google.maps.url", "about:blank#");
        open(DTOType.SALES_ORDER);
        // The cart table of the sales point saved by test 3.
        TableView<SalesOrderItem> cart = table(pos, "orderItemTable");
        // Clearing the cart first removes anything test 3 left, so only one line is added.
        fx(() -> {
            ((Button) pos.lookup("#clearButton")).fire();
            table(pos, "bundleTable").getSelectionModel().select(0);
            ((Button) pos.lookup("#addButton")).fire();
            choose(pos, "customer", customer);
            type(pos, "paidAmount", "0");
            // A discount spread ("/") over a line of no units leaves the line's discount as it was.
            cart.getItems().get(0).setMeasurementUnitValue(0.0);
            // The discount column's cell is built by hand and attached to the table, the column
            // and a row at index 0, so that editing and committing it acts on the first cart line
            // without the table being drawn.
            TableColumn<SalesOrderItem, BigDecimal> column = (TableColumn<SalesOrderItem, BigDecimal>) cart.getColumns().get(3);
            TableCell<SalesOrderItem, BigDecimal> cell = column.getCellFactory().call(column);
            TableRow<SalesOrderItem> row = new TableRow<>();
            row.updateTableView(cart);
            row.updateIndex(0);
            cell.updateTableView(cart);
            cell.updateTableColumn(column);
            cell.updateTableRow(row);
            cell.updateIndex(0);
            // Committing the edit with an ActionEvent on the text field runs the same code as
            // pressing Enter.
            cell.startEdit();
            ((TextField) cell.getGraphic()).setText("500/");
            cell.getGraphic().fireEvent(new ActionEvent());
            // The line's discount stays 1 000, the value it had from the price.
            assertEquals(0, new BigDecimal("1000").compareTo(cart.getItems().get(0).getDiscount()));
            // More than the warehouse holds is refused before anything is sent.
            cart.getItems().get(0).setMeasurementUnitValue(99.0);
            ((Button) pos.lookup("#reserveButton")).fire();
            // 99 units asked while 98 remain, so the reservation must be refused.
            return null;
        });
        // A refusal shows as nothing happening, so the test waits a while to give any wrongly sent
        // reservation time to arrive before checking the list is still empty.
        Thread.sleep(500);
        assertTrue(fx(() -> org().getReservationOrderList().isEmpty() && cart.getItems().size() == 1));

        fx(() -> {
            // Setting the units on the item directly does not retotal the cart, so calculateTotal
            // is called before reserving.
            cart.getItems().get(0).setMeasurementUnitValue(3.0);
            point.calculateTotal();
            ((Button) pos.lookup("#reserveButton")).fire();
            return null;
        });
        // A reservation that is accepted empties the cart.
        awaitFx(() -> org().getReservationOrderList().size() == 1 && cart.getItems().isEmpty());
        ReservationOrder reserved = fx(() -> org().getReservationOrderList().get(0));
        assertEquals(ReservationOrder.ReservationStatus.ACTIVE, reserved.getStatus());
        // Total for 3 units: 3 × 14 000 = 42 000 plus 12% tax of 5 040 = 47 040.
        assertEquals(0, new BigDecimal("47040").compareTo(reserved.getTotalAmount()));
        assertEquals(customer.getId(), reserved.getCustomerId());
        fx(() -> {
            point.refreshBundle();
            return null;
        });
        // The 3 reserved units are counted apart: 98 − 3 = 95 remaining.
        awaitFx(() -> stock(point) != null && stock(point).getReservationUnit() == 3.0 && stock(point).remainingUnits() == 95.0);

        // The reservations screen, which plays its alert when new ones come in, shows its goods.
        fx(() -> {
            ((Button) pos.lookup("#reservationListButton")).fire();
            return null;
        });
        // The reservation list button replaces the sales point in the scroll pane with the
        // reservations screen.
        Parent view = shown();
        ReservationOrderView reservations = ((ViewTuple<ReservationOrderView, ?>) field(point, "reservationView")).getCodeBehind();
        // The alert sound field must be set when the screen is built.
        assertNotNull(field(reservations, "alertSound"));
        // Selecting the reservation order loads its reserved goods.
        fx(() -> {
            table(view, "reservationOrderTable").getSelectionModel().select(0);
            return null;
        });
        awaitFx(() -> table(view, "reservationTable").getItems().size() == 1);
        Reservation goods = fx(() -> (Reservation) table(view, "reservationTable").getItems().get(0));
        assertEquals("Choy 100 g", goods.getTitle());
        assertEquals(3.0, goods.getMeasurementUnitValue());
        assertEquals(warehouse.getId(), goods.getWarehouseId());

        // Its goods go into the sales point's cart, whose receipt lists them with their tax; also
        // before the sales point has received the statuses of their warehouse.
        fx(() -> {
            // With the status map empty, the cart line cannot find its warehouse's status.
            point.getViewModel().getStatusMap().clear();
            ((Button) ((ToolBar) view.lookup("#toolBar")).getItems().get(6)).fire();
            // The seventh toolbar item is the button that moves the reservation's goods into the
            // cart.
            return null;
        });
        assertEquals(3.0, fx(() -> cart.getItems().get(0).getMeasurementUnitValue()));
        // Column 6 is empty because no stock status is known for the line.
        assertNull(fx(() -> cart.getColumns().get(6).getCellData(0)));
        String receipt = fx(() -> new String(point.createInvoice().drawESCInvoice(), StandardCharsets.ISO_8859_1));
        // The receipt item line includes tax: 3 × 16 800 = 50 400.
        assertTrue(receipt.contains("3.0*16 800.00=50 400.00"), receipt);
        // The line is removed so the cart is empty again before the reservation becomes a sale.
        fx(() -> {
            cart.getSelectionModel().select(0);
            ((Button) pos.lookup("#deleteButton")).fire();
            return null;
        });

        // Made into a sale: the next order number, nothing paid yet, the goods go out.
        fx(() -> {
            // Turns the selected reservation into a sales order.
            reservations.createButton().fire();
            return null;
        });
        // The reservation is removed from the list and a second sales order appears.
        awaitFx(() -> org().getSalesOrderList().size() == 2 && org().getReservationOrderList().isEmpty());
        SalesOrder sale = fx(() -> org().getSalesOrderList().get(1));
        // Number 2 follows the order made in test 3.
        assertEquals(2, sale.getOrderNumber());
        assertEquals(0, new BigDecimal("47040").compareTo(sale.getTotalAmount()));
        // Nothing was paid at the reservation, so the paid amount is zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(sale.getPaidAmount()));
        assertEquals(customer.getId(), sale.getCustomerId());
        fx(() -> {
            point.refreshBundle();
            return null;
        });
        // The reserved units are released, but remaining stays at 95 because the 3 units have now
        // gone out as a sale.
        awaitFx(() -> stock(point) != null && stock(point).getReservationUnit() == 0.0 && stock(point).remainingUnits() == 95.0);
    }

    /**
     * Reads the totals the service keeps for the customer across both sales orders and the
     * advance.
     */
    @Test
    @Order(5)
    void aCustomerShowsItsOrdersAndPaymentsAndWhatItOwes() throws Exception {
        // A client that sold only the second order knows only that one; an advance was paid in.
        fx(() -> org().getSalesOrderList().removeIf(sale -> sale.getOrderNumber() == 1));
        // An advance of 5 000 from the customer.
        payment(Transaction.TransactionType.INFLOW, Transaction.OwnerType.CUSTOMER, customer.getId(), "5000");
        // The customer list's computed columns are filled only after the refresh below.
        var customers = open(DTOType.CUSTOMER);
        fx(() -> {
            ((ToolBarView) customers.getCodeBehind()).refreshButton().fire();
            return null;
        });
        TableView<Customer> list = table(customers.getView(), "itemTable");
        awaitFx(() -> list.getColumns().get(3).getCellData(0) != null);
        // Column 3 totals both orders, 31 360 + 47 040 = 78 400, even though order 1 was removed
        // from the client's list, so the figure comes from the service.
        assertEquals(0, new BigDecimal("78400").compareTo((BigDecimal) list.getColumns().get(3).getCellData(0)));
        // Column 4 is paid: 31 360 for order 1 plus the 5 000 advance = 36 360.
        assertEquals(0, new BigDecimal("36360").compareTo((BigDecimal) list.getColumns().get(4).getCellData(0)));
        // Column 5 is paid minus owed: 36 360 − 78 400 = −42 040.
        assertEquals(0, new BigDecimal("-42040").compareTo((BigDecimal) list.getColumns().get(5).getCellData(0)));

        // The double click opens the customer's detail in place of the list.
        fx(() -> {
            list.getSelectionModel().select(0);
            doubleClick(list);
            return null;
        });
        Parent detail = shown();
        assertEquals("Dilnoza Karimova", fx(() -> text(detail, "name")));
        assertEquals("-42 040.00", fx(() -> text(detail, "difference")));
        // The detail lists both orders, including the one removed from the client's list.
        awaitFx(() -> table(detail, "salesOrderTable").getItems().size() == 2);
        // The detail view is refreshed and order 1 is selected; orElseThrow fails the test if
        // order 1 is not in the client's list at that point.
        fx(() -> {
            ((ToolBarView) ((ViewTuple<?, ?>) field(customers.getCodeBehind(), "detailView")).getCodeBehind()).refreshButton().fire();
            table(detail, "salesOrderTable").getSelectionModel().select(org().getSalesOrderList().stream()
                    .filter(sale -> sale.getOrderNumber() == 1).findFirst().orElseThrow());
            return null;
        });
        // For order 1 the detail shows one payment and one warehouse-out record.
        awaitFx(() -> payments(detail).getItems().size() == 1 && table(detail, "warehouseOutTable").getItems().size() == 1);
        assertEquals(Transaction.TransactionType.INFLOW, fx(() -> payments(detail).getItems().get(0).getTransactionType()));
    }

    /** Whether a thermal receipt has the line of this label with this value at its right. */
    private static boolean line(String receipt, String label, String value) {
        // The label goes through ISO-8859-1 bytes, as the receipt does, so characters outside that
        // set become '?' on both sides.
        String text = new String(MvvmFX.i18n(label).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
        // A receipt line is 42 characters wide with the value at the right; for "31 360.00" (9
        // characters) and a label of length L, 42 − L − 9 spaces sit between them.
        return receipt.contains(text + " ".repeat(42 - text.length() - value.length()) + value + "\n");
    }

    /** The stock of the goods at the sales point's warehouse, as it shows them (on the FX thread). */
    private static WarehouseStatus stock(SalesPointView point) {
        // Statuses are keyed by warehouse id and then by an inner key. An unknown warehouse gives
        // an empty map and so null, and with one bundle the first status is its stock.
        return point.getViewModel().getStatusMap().getOrDefault(
                point.getViewModel().selectedWarehouseProperty().get().getId(), Map.of()).values().stream()
                .findFirst().orElse(null);
    }
}
