/*
 * Drives the client's JavaFX screens end to end against ServiceStandIn, with one shared
 * organisation set up in the BeforeAll and eight ordered tests that each leave data the later ones
 * read. The rent recorded in the first test shows up in the dashboard's net profit. The bundle
 * created in the second is sold in the fourth, and those sales are exported in the sixth. Screen
 * work goes through fx(), and outcomes are awaited with awaitFx() because the service's replies
 * arrive asynchronously. Records that the screens would receive from elsewhere are sent with
 * create() through the network module.
 */
package com.zalvotor.ui;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.core.module.org.OrgModule;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.Timestamp;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.appendable.Description;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.cashflow.TransactionStatus;
import com.zalvotor.model.dto.org.hr.WorkTime;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.stub.ServiceStandIn;
import com.zalvotor.ui.StandInClient.Replies;
import com.zalvotor.ui.util.CSVUtil;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.util.importer.BundleImporter;
import com.zalvotor.ui.util.importer.DescriptionImporter;
import com.zalvotor.ui.view.MainVM;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.org.BundleView;
import com.zalvotor.ui.view.org.cashflow.TransactionView;
import com.zalvotor.ui.view.org.report.PriceListView;
import com.zalvotor.ui.view.org.report.SalesDashboardVM;
import com.zalvotor.ui.view.org.report.SalesReportView;
import com.zalvotor.ui.view.org.report.WorkTimeReportVM;
import com.zalvotor.ui.view.org.report.WorkTimeReportView;
import com.zalvotor.ui.view.parameter.CurrencyVM;
import com.zalvotor.ui.view.parameter.UnitVM;
import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.ViewTuple;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.zalvotor.ui.StandInClient.awaitFx;
import static com.zalvotor.ui.StandInClient.choose;
import static com.zalvotor.ui.StandInClient.click;
import static com.zalvotor.ui.StandInClient.find;
import static com.zalvotor.ui.StandInClient.fx;
import static com.zalvotor.ui.StandInClient.type;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of cash flow, reports, the timesheet, export and import, through the client's screens as
 * a user fills and clicks them, against the service stand-in on loopback, on data entered here
 * through the client's own modules. The tests build on each other, in order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CashFlowReportJobsTest {

    /**
     * The current year, chosen as the report and fiscal year so that records created today fall
     * inside it.
     */
    private static final int YEAR = Year.now().getValue();

    private final StandInClient client = new StandInClient();
    private ApplicationContext context;
    /**
     * State left by the BeforeAll and earlier tests for later ones: the base currency, the dollar,
     * the piece unit, the rent category, the main view and the imported bundle.
     */
    private Currency sum;
    private Currency dollar;
    private MeasurementUnit piece;
    private TransactionCategory rent;
    private ViewTuple<MainView, MainVM> main;
    /**
     * Set by the bundle import test and read by the sales and export tests, so those fail when run
     * alone.
     */
    private Bundle bundle;

    @BeforeAll
    void openAnOrganisationWithItsCurrencyRateAndCategory() throws Exception {
        client.start();
        context = client.context;
        client.signUp("vali@example.org", "Vali", "Karimov");
        // The currencies come back in a fixed order: the first becomes sum and the second dollar.
        List<Currency> currencies = client.currenciesAndCountry(true);
        Replies<MeasurementUnit> pieces = new Replies<>();
        // The unit is created through its view model on the FX thread; pieces receives the
        // service's reply.
        fx(() -> {
            UnitVM units = new UnitVM();
            units.nameProperty().set("dona");
            units.unitTypeProperty().set(MeasurementUnit.UnitType.GENERAL);
            units.create(pieces);
            return null;
        });
        String sumId = currencies.get(0).getId();
        String dollarId = currencies.get(1).getId();
        // Waits for the unit's reply before the home screen opens.
        pieces.value();
        Scene scene = client.home();
        // The parameter module must hold the one country and the one unit before any screen that
        // lists them is used.
        awaitFx(() -> context.getParameterModule().getCountryList().size() == 1
                && context.getParameterModule().getUnitList().size() == 1);
        // The screens offer the currencies and units as the parameter module holds them.
        sum = fx(() -> context.getParameterModule().getCurrency(sumId));
        dollar = fx(() -> context.getParameterModule().getCurrency(dollarId));
        piece = fx(() -> context.getParameterModule().getUnitList().get(0));
        // The organisation is created in the single country. Its membership must also arrive
        // before it can be picked.
        client.createOrganisation("Savdo", fx(() -> context.getParameterModule().getCountryList().get(0)));
        awaitFx(() -> !org().getOrganizationList().isEmpty() && !org().getMembershipList().isEmpty());
        Organization organisation = fx(() -> org().getOrganizationList().get(0));
        main = client.pick(organisation, scene);
        // Seven top-level menu entries show that the organisation's workspace has loaded.
        awaitFx(() -> menu().getRoot().getChildren().size() == 7);

        fx(() -> {
            var details = content(DTOType.ORGANIZATION_DETAIL);
            // Makes sum the base currency, with three reservation days. The change has arrived
            // once baseCurrencyProperty is set.
            choose(details.getView(), "currency", sum);
            type(details.getView(), "defaultReservationDays", "3");
            click(details, false);
            return null;
        });
        awaitFx(() -> org().baseCurrencyProperty().get() != null);
        fx(() -> {
            var rates = content(DTOType.EXCHANGE_RATE);
            choose(rates.getView(), "fromCurrency", dollar);
            choose(rates.getView(), "toCurrency", sum);
            // One dollar is 12650 sum, the rate the first test's conversion uses.
            type(rates.getView(), "rate", "12650");
            click(rates, true);
            var categories = content(DTOType.TRANSACTION_CATEGORY);
            // The only transaction category, used by every record() call.
            type(categories.getView(), "name", "Ijara");
            type(categories.getView(), "description", "Doʻkon ijarasi");
            click(categories, true);
            return null;
        });
        awaitFx(() -> org().getExchangeRateList().size() == 1
                && org().getTransactionCategoryList().size() == 1);
        rent = fx(() -> org().getTransactionCategoryList().get(0));
    }

    @AfterAll
    void stop() {
        client.stop();
    }

    private OrgModule org() {
        return context.getOrgModule();
    }

    /**
     * Returns the view the main view holds for a type without showing it; open() selects the menu
     * item first.
     */
    private ViewTuple<?, ?> content(DTOType type) {
        return main.getCodeBehind().retrieveView(type);
    }

    @SuppressWarnings("unchecked")
    private TreeView<LinkItem> menu() {
        return (TreeView<LinkItem>) main.getView().lookup("#treeMenu");
    }

    /** Opens a screen from the main menu, as a click on its item does. */
    private ViewTuple<?, ?> open(DTOType type) throws Exception {
        fx(() -> {
            // find walks the menu tree to the item of that type, and selecting it is what shows
            // the screen.
            menu().getSelectionModel().select(find(menu().getRoot(), item -> item.getType() == type));
            return null;
        });
        return content(type);
    }

    /** Fills one of the cash flow screen's recording tabs and records it. */
    private void record(Parent form, Currency currency, String amount) {
        // The record button must be enabled, so a form the screen treats as incomplete fails here
        // instead of quietly recording nothing.
        choose(form, "currency", currency);
        choose(form, "category", rent);
        type(form, "amount", amount);
        Button recordButton = (Button) form.lookup("#recordButton");
        assertFalse(recordButton.isDisabled());
        recordButton.fire();
    }

    private static BigDecimal decimal(String value) {
        return new BigDecimal(value);
    }

    /**
     * compareTo ignores scale, so 626500 matches 626500.00.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, decimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    @Test
    @Order(1)
    void moneyInOutAndConvertedIsSummedAndChartedPerCurrency() throws Exception {
        var cashFlow = open(DTOType.TRANSACTION);
        TransactionView transactions = (TransactionView) cashFlow.getCodeBehind();
        fx(() -> {
            TabPane tabs = (TabPane) cashFlow.getView().lookup(".tab-pane");
            // Tab 0 records money in, tab 1 money out and tab 2 a conversion.
            record((Parent) tabs.getTabs().get(0).getContent(), sum, "500000");
            record((Parent) tabs.getTabs().get(1).getContent(), sum, "200000");
            // 10 dollars into the base currency at the stored rate
            record((Parent) tabs.getTabs().get(2).getContent(), dollar, "10");
            return null;
        });
        // The conversion comes back with its other half, the sum that came in.
        awaitFx(() -> org().getTransactionList().size() == 4);
        Transaction in = fx(() -> org().getTransactionList().stream()
                .filter(tx -> tx.getTransactionType() == Transaction.TransactionType.CONVERSION_IN).findFirst().orElseThrow());
        assertEquals(sum.getId(), in.getCurrencyId());
        // 10 × 12650 = 126500 sum.
        assertAmount("126500", in.getAmount());

        // Totals of the chosen currency; the chart and its table sum each currency and all of them
        // in the base currency.
        fx(() -> {
            choose(cashFlow.getView(), "currency", sum);
            return null;
        });
        // In: 500000 + 126500 = 626500. Out: 200000. End total: 626500 − 200000 = 426500.
        assertAmount("626500", fx(() -> transactions.getViewModel().inAmountProperty().get()));
        assertAmount("200000", fx(() -> transactions.getViewModel().outAmountProperty().get()));
        assertAmount("426500", fx(() -> transactions.getViewModel().endTotalProperty().get()));
        // Three rows: sum, the dollar, and the total in the base currency.
        awaitFx(() -> statuses(cashFlow).size() == 3);
        Map<String, TransactionStatus> status = fx(() -> statuses(cashFlow));
        assertAmount("626500", status.get("sum").getInAmount());
        // The dollar only went out, 10 of it.
        assertAmount("10", status.get("$").getOutAmount());
        // The base-currency total counts the 10 dollars out as 126500, so 200000 + 126500 =
        // 326500.
        assertAmount("326500", status.get(String.format(MvvmFX.i18n("InOutFlowChartView.total"), "sum")).getOutAmount());

        // Read again from the service for this year, and for a year without any.
        fx(() -> {
            // A year with no records empties the list, and the current year brings all four back,
            // so the list follows the chosen fiscal year.
            transactions.getViewModel().fiscalYearProperty().set(2022);
            transactions.refresh();
            return null;
        });
        awaitFx(() -> org().getTransactionList().isEmpty());
        fx(() -> {
            transactions.getViewModel().fiscalYearProperty().set(YEAR);
            transactions.refresh();
            return null;
        });
        awaitFx(() -> org().getTransactionList().size() == 4);
    }

    @SuppressWarnings("unchecked")
    private Map<String, TransactionStatus> statuses(ViewTuple<?, ?> cashFlow) {
        var table = (TableView<TransactionStatus>) cashFlow.getView().lookup("#statusTable");
        return table.getItems().stream().collect(Collectors.toMap(
                row -> (String) table.getColumns().get(0).getCellData(row), row -> row, (a, b) -> b));
    }

    /** Sends a record to the organisation service through the client's network module. */
    private <T extends AbstractDTO> T create(T record) throws Exception {
        // Blocks until the service replies and returns the record in that reply, whose id the
        // later steps use.
        Replies<T> replies = new Replies<>(ServiceStandIn.HOST);
        fx(() -> {
            context.getNetworkModule().create(record, SignalingType.Tag.ORG, replies);
            return null;
        });
        return replies.value();
    }

    private static Path write(String name, String... lines) throws Exception {
        // Files go to the user's home directory and replace any file of the same name.
        Path file = Path.of(System.getProperty("user.home"), name);
        Files.write(file, List.of(lines));
        return file;
    }

    /**
     * Rows in order: the header; OLMA, kept; a second OLMA, a duplicate; PIYOZ under an unknown
     * deliverable; NOK in an unknown unit; ORIK with too few columns; an empty line; BEHI with a
     * unit value that is not a number.
     */
    private static final String[] BUNDLES = {
            "Deliverable|Short code|Title|Tech code|Unit|Single unit value",
            "meva|OLMA|Олма қизил|4780001 qizil|Dona|1",
            "MEVA|OLMA|Olma again|4780002|dona|1",
            "SABZAVOT|PIYOZ|Piyoz|4780003|dona|1",
            "MEVA|NOK|Nok|4780004|kg|1",
            "MEVA|ORIK",
            "",
            "MEVA|BEHI|Behi|4780005|dona|bir"};

    @Test
    @Order(2)
    void bundlesImportFromAFileUpToTheOrganisationsLimit() throws Exception {
        Deliverable fruit = new Deliverable();
        fruit.setShortCode("MEVA");
        fruit.setTitle("Mevalar");
        // The deliverable must exist in the service before any bundle can point at it.
        Deliverable created = create(fruit);
        // as the workspace's deliverables screen holds them once loaded
        fx(() -> {
            org().getDeliverableRegistry().add(created);
            return null;
        });
        var bundles = content(DTOType.BUNDLE);
        Path file = write("bundles.csv", BUNDLES);
        TextArea status = fx(TextArea::new);
        // The importer uses the bundle screen's view model for its lookups and writes its log into
        // the status area.
        Map<String, Bundle> parsed = fx(() -> BundleImporter.importFromCsv(file.toFile(),
                (ModuleApi) bundles.getViewModel(), status));
        // The rules: the header goes; codes and units match in any case; a short code counts once;
        // an unknown deliverable or unit, or too few columns, skips the row; a bad unit value keeps
        // the bundle's own; the title is written in Latin letters and the tech code is its first
        // word.
        assertEquals(Set.of("OLMA", "BEHI"), parsed.keySet());
        Bundle apple = parsed.get("OLMA");
        assertEquals("Olma qizil", apple.getTitle());
        assertEquals("4780001", apple.getTechCode());
        assertEquals(created.getId(), apple.getDeliverableId());
        assertEquals(created.getOrganizationId(), apple.getOrganizationId());
        assertEquals(piece.getId(), apple.getMeasurementUnitId());
        assertEquals(1.0, parsed.get("BEHI").getSingleUnitValue());
        String log = fx(status::getText);
        assertTrue(log.contains("Skipping duplicate line: MEVA|OLMA|Olma again"), log);
        assertTrue(log.contains("Skipping row: SABZAVOT|PIYOZ"), log);
        assertTrue(log.contains("Skipping row: MEVA|NOK"), log);
        assertTrue(log.contains("Skipping malformed line: MEVA|ORIK"), log);
        assertTrue(log.contains("Invalid number format for singleUnitValue on BEHI"), log);

        // The bundles are created one after the other, as long as the organisation's bundle limit,
        // which the service sets, allows: here none is granted, so the first one only.
        Method createBundle = BundleView.class.getDeclaredMethod("createBundle", ConcurrentLinkedQueue.class, IntegerProperty.class);
        createBundle.setAccessible(true);
        fx(() -> createBundle.invoke(bundles.getCodeBehind(),
                new ConcurrentLinkedQueue<>(List.of(apple, parsed.get("BEHI"))), new SimpleIntegerProperty()));
        awaitFx(() -> org().getBundleList().size() == 1);
        Thread.sleep(500); // time enough for a second one
        assertEquals(1, fx(() -> org().getBundleList().size()));
        bundle = fx(() -> org().getBundleList().get(0));
        assertEquals("OLMA", bundle.getShortCode());
    }

    @Test
    @Order(3)
    void descriptionsImportFromAFileByShortCode() throws Exception {
        // 601 characters, one more than the 600 that are kept.
        String longText = "x".repeat(601);
        // Rows in order: the header; OLMA with spaces and a third column; a second OLMA; BEHI with
        // no text; NOK with no separator; an empty line; ORIK with the long text.
        Path file = write("descriptions.csv", "Short code|Description", "OLMA| Shirin olma |ignored",
                "OLMA|Boshqa", "BEHI|", "NOK", "", "ORIK|" + longText);
        TextArea status = fx(TextArea::new);
        Map<String, Description> parsed = fx(() -> DescriptionImporter.importFromCsv(file.toFile(), status));
        // The importer is given no bundle list, so ORIK is kept although no bundle has that code.
        assertEquals(Set.of("OLMA", "ORIK"), parsed.keySet());
        // The text is trimmed and the third column ignored; a new description is published.
        assertEquals("Shirin olma", parsed.get("OLMA").getText());
        assertTrue(parsed.get("OLMA").isPublished());
        assertEquals(600, parsed.get("ORIK").getText().length());
        String log = fx(status::getText);
        assertTrue(log.contains("Skipping duplicate line: OLMA|Boshqa"), log);
        assertTrue(log.contains("Skipping row: BEHI|"), log);
        assertTrue(log.contains("Skipping malformed line: NOK"), log);
    }

    @Test
    @Order(4)
    void theSalesDashboardReportsAndPriceListAreComputedFromGoodsInAndOut() throws Exception {
        // 10 pieces in for 1000 (tax 120) from a supplier into a warehouse; 4 sold to a customer
        // at 180 less 5 a piece, taxed 12 %: 784, of which 704 paid, and 40 paid in later; the
        // bundle's price and packaging.
        Supplier farmer = new Supplier();
        // Everything the reports read is sent straight to the service: supplier, warehouse, the
        // bundle's inventory, goods in, tax, customer, sales, a payment, price and packaging.
        farmer.setName("Fermer");
        String farmerId = create(farmer).getId();
        Warehouse warehouse = new Warehouse();
        warehouse.setName("Ombor");
        Inventory inventory = new Inventory();
        inventory.setBundleId(bundle.getId());
        inventory.setWarehouseId(create(warehouse).getId());
        inventory = create(inventory);
        WarehouseIn in = new WarehouseIn();
        in.setBundleId(bundle.getId());
        in.setInventoryId(inventory.getId());
        in.setWarehouseId(inventory.getWarehouseId());
        // 900 plus 100 of additional cost is 1000 for 10 pieces, or 100 each.
        in.setCost(decimal("900"));
        in.setAdditionalCost(decimal("100"));
        in.setTax(decimal("120"));
        in.setMeasurementUnitValue(10.0);
        in.setSupplierId(farmerId);
        create(in);
        Tax vat = new Tax();
        vat.setBundleId(bundle.getId());
        vat.setTax(12);
        create(vat);
        Customer buyer = new Customer();
        buyer.setName("Xaridor");
        String buyerId = create(buyer).getId();
        // Four pieces at 175 is 700; with 12 % tax that is 784, of which 704 is paid, leaving 80
        // unpaid.
        sell(inventory.getId(), 4.0, "704", buyerId);
        Transaction paidIn = new Transaction();
        paidIn.setTransactionType(Transaction.TransactionType.INFLOW);
        paidIn.setOwnerType(Transaction.OwnerType.CUSTOMER);
        paidIn.setOwnerId(buyerId);
        paidIn.setAmount(decimal("40"));
        paidIn.setCurrencyId(sum.getId());
        create(paidIn);
        Price price = new Price();
        price.setBundleId(bundle.getId());
        price.setPrice(decimal("180"));
        price.setCurrencyId(sum.getId());
        create(price);
        Packaging box = new Packaging();
        box.setBundleId(bundle.getId());
        box.setPackageUnitValue(1.0);
        box.setBundleUnitsInPackageUnit(20.0);
        box.setMeasurementUnitId(piece.getId());
        create(box);
        // The month as the chart and report headings show it, in English short form.
        String month = Month.from(LocalDate.now()).getDisplayName(TextStyle.SHORT, Locale.ENGLISH);

        var dashboard = open(DTOType.SALES_SUMMARY);
        SalesDashboardVM sales = (SalesDashboardVM) dashboard.getViewModel();
        fx(() -> {
            choose(dashboard.getView(), "reportYear", YEAR);
            return null;
        });
        // Waits until the dashboard has loaded both the sales and the rent.
        awaitFx(() -> sales.grossProfitProperty().get() != null && sales.grossProfitProperty().get().signum() > 0
                && sales.operationalExpenseProperty().get().signum() > 0);
        // Total cost is the goods in, 1000; sales are 700.
        assertAmount("1000", fx(() -> sales.totalCostProperty().get()));
        assertAmount("700", fx(() -> sales.totalSalesAmountProperty().get()));
        // bought at 100 a piece on average, so 4 sold cost 400
        assertAmount("300", fx(() -> sales.grossProfitProperty().get()));
        // less the rent paid out this year
        assertEquals("-199 700.00", fx(() -> label(dashboard, "netProfit")));
        // Net profit above is 300 − 200000 rent = −199700. The credit is 784 − 704 − 40 = 40 still
        // owed by the customer.
        assertEquals("40.00", fx(() -> label(dashboard, "credit")));
        // The debt is the whole 1000 goods-in cost.
        assertEquals("1 000.00", fx(() -> label(dashboard, "debt")));
        // Six pieces left at 100 is 600. The goods-in tax is 120, and the sales tax is 700 × 12 %
        // = 84.
        assertEquals("600.00", fx(() -> label(dashboard, "totalStockValue")));
        assertEquals("120.00", fx(() -> label(dashboard, "whiTax")));
        assertEquals("84.00", fx(() -> label(dashboard, "whoTax")));
        @SuppressWarnings("unchecked")
        LineChart<String, Number> lines = (LineChart<String, Number>) dashboard.getView().lookup("#lineChart");
        // One point per series for this month: cost 1000, sales 700, money in 500000 + 40 =
        // 500040, and money out 200000.
        assertEquals(List.of(month + "=1000.0", month + "=700.0", month + "=500040.0", month + "=200000.0"),
                fx(() -> lines.getData().stream().map(series -> series.getData().stream()
                        .map(point -> point.getXValue() + "=" + point.getYValue().doubleValue())
                        .collect(Collectors.joining())).toList()));

        var report = open(DTOType.SALES_REPORT);
        @SuppressWarnings("unchecked")
        TableView<Bundle> table = (TableView<Bundle>) report.getView().lookup("#salesReportTable");
        fx(() -> {
            choose(report.getView(), "reportYear", YEAR);
            return null;
        });
        // The report lists the single bundle; units are shown as text with three places.
        awaitFx(() -> table.getItems().size() == 1);
        awaitFx(() -> "4.000".equals(cell(table, "SalesReportView.unitsSold")));
        assertEquals("6.000", fx(() -> cell(table, "SalesReportView.remainingUnits")));
        // The month's sub-columns in order: units in, average cost, cost, units out, average
        // price, sales, gross profit and stock value.
        List<Object> thisMonth = fx(() -> table.getColumns().stream().filter(column -> column.getText().equals(month))
                .findFirst().orElseThrow().getColumns().stream().map(column -> (Object) column.getCellData(0)).toList());
        assertEquals("10.000", thisMonth.get(0));
        assertAmount("100", (BigDecimal) thisMonth.get(1));
        assertAmount("1000", (BigDecimal) thisMonth.get(2));
        assertEquals("4.000", thisMonth.get(3));
        // 180 less 5 is 175 a piece.
        assertAmount("175", (BigDecimal) thisMonth.get(4));
        assertAmount("700", (BigDecimal) thisMonth.get(5));
        assertAmount("300", (BigDecimal) thisMonth.get(6));
        assertAmount("600", (BigDecimal) thisMonth.get(7));
        // one more sold, and the report read again
        sell(inventory.getId(), 1.0, "196", null);
        fx(() -> {
            ((SalesReportView) report.getCodeBehind()).onActionRefresh();
            return null;
        });
        awaitFx(() -> "5.000".equals(cell(table, "SalesReportView.unitsSold")));
        // and given back, as the order list sends a return: neither sold nor gone any more
        Replies<WarehouseOut> sold = new Replies<>(ServiceStandIn.HOST);
        fx(() -> {
            // Fetches this year's sales goods-out. next() takes the first reply, the four-piece
            // sale, and value() the second, the piece just sold, as the check on 1.0 confirms.
            context.getNetworkModule().get(DTOType.WAREHOUSE_OUT, SignalingType.Tag.ORG,
                    new GetRequest(0L, 10, "Y", DTOType.SALES), sold, new FiscalYear(YEAR));
            return null;
        });
        sold.next();
        WarehouseOut back = sold.value();
        assertEquals(1.0, back.getMeasurementUnitValue());
        // Marked as a return and sent as an update; the report then counts 4 sold and 6 remaining
        // again.
        back.setReason(WarehouseOut.Reason.RETURN);
        Replies<WarehouseOut> returned = new Replies<>(ServiceStandIn.HOST);
        fx(() -> {
            context.getNetworkModule().update(back, SignalingType.Tag.ORG, returned);
            return null;
        });
        returned.value();
        fx(() -> {
            ((SalesReportView) report.getCodeBehind()).onActionRefresh();
            return null;
        });
        awaitFx(() -> "4.000".equals(cell(table, "SalesReportView.unitsSold")));
        assertEquals("6.000", fx(() -> cell(table, "SalesReportView.remainingUnits")));

        var agents = open(DTOType.CC_AGENT_REPORT);
        Member vali = fx(() -> org().getMemberForUser());
        fx(() -> {
            choose(agents.getView(), "ccAgent", vali);
            return null;
        });
        // The agent's sales are the 700 left after the return.
        awaitFx(() -> "700.00".equals(label(agents, "salesAmount")));

        // The price list is loaded and shown directly rather than through the menu, then
        // refreshed.
        var priceList = fx(() -> FluentViewLoader.fxmlView(PriceListView.class).load());
        fx(() -> {
            main.getCodeBehind().showView(priceList.getView());
            priceList.getCodeBehind().onActionRefresh();
            return null;
        });
        @SuppressWarnings("unchecked")
        TableView<Bundle> prices = (TableView<Bundle>) priceList.getView().lookup("#bundleTable");
        // Column 4 holds the price, column 5 its currency code, and column 6 the packaging: 20
        // bundle units to a package, with the unit name.
        awaitFx(() -> prices.getColumns().get(4).getCellData(0) != null && prices.getColumns().get(6).getCellData(0) != null);
        assertAmount("180", (BigDecimal) fx(() -> prices.getColumns().get(4).getCellData(0)));
        assertEquals("sum", fx(() -> prices.getColumns().get(5).getCellData(0)));
        assertEquals("20.0 dona", fx(() -> prices.getColumns().get(6).getCellData(0)));
    }

    /**
     * Sells pieces of the bundle from its inventory at 180 less 5 a piece, taxed 12 %, as the sales
     * point checks a cart out: the order, then its item with the timestamp of the order's reply.
     */
    private void sell(String inventory, double pieces, String paid, String customer) throws Exception {
        // 180 less the 5 discount. For 4 pieces the amount is 700, the total 700 × 1.12 = 784 and
        // the tax 84.
        BigDecimal amount = decimal("175").multiply(BigDecimal.valueOf(pieces));
        SalesOrder order = new SalesOrder();
        order.setTotalAmount(amount.multiply(decimal("1.12")));
        order.setTax(amount.multiply(decimal("0.12")));
        order.setPaidAmount(decimal(paid));
        order.setCustomerId(customer);
        order.setItemCount(1);
        Replies<SalesOrder> opened = new Replies<>(ServiceStandIn.HOST);
        fx(() -> {
            context.getNetworkModule().create(order, SignalingType.Tag.ORG, opened);
            return null;
        });
        SalesOrderItem item = new SalesOrderItem();
        // The order's reply is read with next() to reach its DTO map.
        item.setTimestamp(((Timestamp) opened.next().dtoMap().get(DTOType.TIMESTAMP)).getTimestamp());
        item.setBundleId(bundle.getId());
        item.setInventoryId(inventory);
        item.setPrice(decimal("180"));
        item.setDiscount(decimal("5"));
        item.setMeasurementUnitValue(pieces);
        create(item);
    }

    /** A label's text, read on the FX thread. */
    private static String label(ViewTuple<?, ?> view, String id) {
        return ((Label) view.getView().lookup("#" + id)).getText();
    }

    /** The first row's value in the column of the given title, read on the FX thread. */
    private static Object cell(TableView<Bundle> table, String key) {
        // Columns are found by their translated header, so a renamed heading breaks the lookup.
        // Only the first row is read.
        return table.getColumns().stream().filter(column -> column.getText().equals(MvvmFX.i18n(key)))
                .findFirst().orElseThrow().getCellData(0);
    }

    @Test
    @Order(5)
    void membersComeAndGoAndTheirHoursAreReportedByMonth() throws Exception {
        Member vali = fx(() -> org().getMemberForUser());
        var timesheet = open(DTOType.WORK_TIME);
        Button coming = (Button) timesheet.getView().lookup("#comingButton");
        Button going = (Button) timesheet.getView().lookup("#goingButton");
        fx(() -> {
            // The member is found by typing its id. Coming starts an entry and enables going,
            // which closes it.
            type(timesheet.getView(), "searchField", vali.getId());
            coming.fire();
            return null;
        });
        awaitFx(() -> !going.isDisabled());
        fx(() -> {
            going.fire();
            return null;
        });
        // One entry, and it is closed.
        awaitFx(() -> org().getWorkTimeList().size() == 1 && org().getWorkTimeList().get(0).getEnd() != null);
        // and a shift of two hours earlier on
        ZonedDateTime end = ZonedDateTime.now().minusMinutes(30);
        // The extra shift runs from two and a half hours ago to half an hour ago. Its day of year
        // and month are taken from its start.
        WorkTime shift = new WorkTime();
        shift.setMemberId(vali.getId());
        shift.setStart(end.minusHours(2).toInstant());
        shift.setEnd(end.toInstant());
        shift.setDayOfYear(end.minusHours(2).getDayOfYear());
        create(shift);

        var report = open(DTOType.WORK_TIME_REPORT);
        WorkTimeReportVM hours = (WorkTimeReportVM) report.getViewModel();
        fx(() -> {
            ((WorkTimeReportView) report.getCodeBehind()).onActionRefresh();
            return null;
        });
        Month month = end.minusHours(2).getMonth();
        awaitFx(() -> hours.getWorkTimeReportMap().containsKey(vali.getId())
                && hours.getWorkTimeReportMap().get(vali.getId()).containsKey(month));
        assertEquals(2.0, fx(() -> hours.getWorkTimeReportMap().get(vali.getId()).get(month).getHours()));

        // A double click on the member shows his entries.
        @SuppressWarnings("unchecked")
        TableView<Member> members = (TableView<Member>) report.getView().lookup("#reportTable");
        fx(() -> {
            members.getSelectionModel().select(vali);
            // A synthesized primary-button click with a click count of two, which the table treats
            // as a double click on the selected member.
            members.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        // The entries open in the content of the main scroll pane.
        @SuppressWarnings("unchecked")
        TableView<WorkTime> entries = fx(() -> (TableView<WorkTime>) ((ScrollPane) main.getView().lookup("#mainScrollPane"))
                .getContent().lookup("#itemTable"));
        awaitFx(() -> entries.getItems().size() == 2);
        // Column 3 holds the hours, and commas become dots so the check holds in any locale.
        // Sorted, the entry just closed reads 0.00 and the shift 2.00.
        assertEquals(List.of("0.00", "2.00"), fx(() -> entries.getItems().stream()
                .map(entry -> String.valueOf(entries.getColumns().get(3).getCellData(entry)).replace(',', '.'))
                .sorted().toList()));
    }

    @Test
    @Order(6)
    void tablesAreExportedToExcelAndCsv() throws Exception {
        // The sales report screen as the fourth test left it, with this year chosen.
        var report = content(DTOType.SALES_REPORT);
        @SuppressWarnings("unchecked")
        TableView<Bundle> table = (TableView<Bundle>) report.getView().lookup("#salesReportTable");
        fx(() -> {
            // The last toolbar item downloads each screen to Excel, and CSVUtil also writes the
            // report as CSV.
            download(report).fire();
            download(content(DTOType.TRANSACTION)).fire();
            CSVUtil.download(table, "Report", "sales-report", true);
            return null;
        });
        Path home = context.getAppHome();
        // Exports land in the app home in a folder per screen, and only() requires exactly one
        // matching file.
        try (Workbook book = WorkbookFactory.create(only(home.resolve("Report"), "sales-report", ".xlsx").toFile())) {
            Sheet sheet = book.getSheetAt(0);
            // grouped columns: the month over its parts, the others over both header rows
            assertEquals(MvvmFX.i18n("BundleView.table.column.shortCode"), sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Jan", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals(MvvmFX.i18n("SalesReportView.whiUnit"), sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals("OLMA", sheet.getRow(2).getCell(0).getStringCellValue());
            // Two leading columns come first, then twelve months of eight columns each. Column 2 +
            // 96 + 1 is therefore the second column after the months: units sold, 4.000.
            assertEquals("4.000", sheet.getRow(2).getCell(2 + 12 * 8 + 1).getStringCellValue());
        }
        try (Workbook book = WorkbookFactory.create(only(home.resolve("Transaction"), "in-out-flow-report", ".xlsx").toFile())) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(MvvmFX.i18n("TransactionView.transactionType"), sheet.getRow(0).getCell(0).getStringCellValue());
            // the rows as the screen shows them: those of the chosen currency, the customer's
            // payment among them
            assertEquals(5, sheet.getPhysicalNumberOfRows());
            // Five rows in all: the header plus four sum records (in, out, the conversion's in
            // half and the customer's 40), each with nine cells.
            assertEquals(9, sheet.getRow(1).getPhysicalNumberOfCells());
        }
        List<String> csv = Files.readAllLines(only(home.resolve("Report"), "sales-report", ".csv"));
        // Two header rows and one data row.
        assertEquals(3, csv.size());
        // Each month heading spans eight cells: Jan, then seven empty ones.
        assertTrue(csv.get(0).startsWith(MvvmFX.i18n("BundleView.table.column.shortCode") + ","
                + MvvmFX.i18n("BundleView.table.column.title") + ",Jan,,,,,,,,Feb,"), csv.get(0));
        String[] row = csv.get(2).split(",", -1);
        // Splitting with −1 keeps trailing empty fields, so the data row has as many fields as the
        // second header row.
        assertEquals(csv.get(1).split(",", -1).length, row.length);
        assertEquals("OLMA", row[0]);
        // The last column holds the 6.000 remaining units.
        assertEquals("6.000", row[row.length - 1]);
    }

    @Test
    @Order(7)
    void theOpeningBalanceFollowsNewRecords() throws Exception {
        var cashFlow = open(DTOType.TRANSACTION);
        TransactionView transactions = (TransactionView) cashFlow.getCodeBehind();
        // The count is taken before recording so the new record can be awaited.
        int count = fx(() -> org().getTransactionList().size());
        // all of today's records lie before the start date
        fx(() -> {
            // A start date two days ahead puts all of today's records before it, so they count in
            // the opening balance.
            choose(cashFlow.getView(), "currency", sum);
            ((DatePicker) cashFlow.getView().lookup("#fromDate")).setValue(LocalDate.now().plusDays(2));
            return null;
        });
        BigDecimal opening = fx(() -> transactions.getViewModel().startTotalProperty().get());
        fx(() -> {
            record((Parent) ((TabPane) cashFlow.getView().lookup(".tab-pane")).getTabs().get(0).getContent(), sum, "1000");
            return null;
        });
        awaitFx(() -> org().getTransactionList().size() == count + 1);
        // Recording 1000 in raises the opening balance by exactly that amount.
        assertAmount(opening.add(decimal("1000")).toPlainString(), fx(() -> transactions.getViewModel().startTotalProperty().get()));
    }

    @Test
    @Order(8)
    void aConversionKeepsItsTypedRateAndNeedsAStoredOne() throws Exception {
        var cashFlow = open(DTOType.TRANSACTION);
        Parent conversion = fx(() -> (Parent) ((TabPane) cashFlow.getView().lookup(".tab-pane")).getTabs().get(2).getContent());
        int count = fx(() -> org().getTransactionList().size());
        // 10 dollars at a typed 0.25 dollars a soʻm give 40 soʻm, so the rate stored is 4
        fx(() -> {
            type(conversion, "tmpExchangeRate", "0.25");
            record(conversion, dollar, "10");
            return null;
        });
        // A conversion adds two records.
        awaitFx(() -> org().getTransactionList().size() == count + 2);
        // The first test left an earlier conversion out, so the newest one by creation time is
        // taken.
        Transaction out = fx(() -> org().getTransactionList().stream()
                .filter(tx -> tx.getTransactionType() == Transaction.TransactionType.CONVERSION_OUT)
                .max(Comparator.comparingLong(Transaction::getCreatedAt)).orElseThrow());
        assertAmount("40", out.getExchangeAmount());
        assertAmount("4", out.getExchangeRate());

        // The euro has no rate: chosen after the dollar, it cannot be recorded with the dollar's.
        Replies<Currency> euros = new Replies<>();
        fx(() -> {
            // A new currency with no exchange rate to the base currency.
            CurrencyVM currencies = new CurrencyVM();
            currencies.currencyCodeProperty().set("€");
            currencies.currencyISOCodeProperty().set("EUR");
            currencies.currencyNameProperty().set("euro");
            currencies.create(euros);
            return null;
        });
        Currency euro = euros.value();
        fx(() -> {
            // as the currencies screen adds it
            context.getParameterModule().getCurrencyList().add(euro);
            choose(conversion, "currency", euro);
            type(conversion, "amount", "10");
            return null;
        });
        // Without a stored rate for the euro, the record button stays disabled.
        assertTrue(fx(() -> conversion.lookup("#recordButton").isDisabled()));
    }

    private static Button download(ViewTuple<?, ?> view) {
        // The download button is the toolbar's last item.
        ToolBar toolBar = (ToolBar) view.getView().lookup("#toolBar");
        return (Button) toolBar.getItems().get(toolBar.getItems().size() - 1);
    }

    /**
     * Fails unless exactly one file in the folder has that prefix and suffix.
     */
    private static Path only(Path folder, String prefix, String suffix) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            List<Path> found = files.filter(file -> file.getFileName().toString().startsWith(prefix)
                    && file.getFileName().toString().endsWith(suffix)).toList();
            assertEquals(1, found.size(), found::toString);
            return found.get(0);
        }
    }
}
