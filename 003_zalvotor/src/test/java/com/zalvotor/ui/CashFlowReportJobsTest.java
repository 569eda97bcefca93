package com.zalvotor.ui;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.org.OrgModule;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.cashflow.TransactionStatus;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.stub.ServiceStandIn;
import com.zalvotor.ui.StandInClient.Replies;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.view.MainVM;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.org.cashflow.TransactionView;
import com.zalvotor.ui.view.parameter.CountryVM;
import com.zalvotor.ui.view.parameter.CurrencyVM;
import com.zalvotor.ui.view.parameter.UnitVM;
import de.saxsys.mvvmfx.ViewTuple;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeView;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import java.math.BigDecimal;
import java.time.Year;
import java.util.Map;
import java.util.stream.Collectors;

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

    private static final int YEAR = Year.now().getValue();

    private final StandInClient client = new StandInClient();
    private ApplicationContext context;
    private Currency sum;
    private Currency dollar;
    private MeasurementUnit piece;
    private TransactionCategory rent;
    private ViewTuple<MainView, MainVM> main;

    @BeforeAll
    void openAnOrganisationWithItsCurrencyRateAndCategory() throws Exception {
        client.start();
        context = client.context;
        client.signUp("vali@example.org", "Vali", "Karimov");
        Replies<Currency> sums = new Replies<>();
        Replies<Currency> dollars = new Replies<>();
        Replies<Country> country = new Replies<>();
        Replies<MeasurementUnit> pieces = new Replies<>();
        fx(() -> {
            CurrencyVM currencies = new CurrencyVM();
            currencies.currencyCodeProperty().set("sum");
            currencies.currencyISOCodeProperty().set("UZS");
            currencies.currencyNameProperty().set("soʻm");
            currencies.create(sums);
            currencies.currencyCodeProperty().set("$");
            currencies.currencyISOCodeProperty().set("USD");
            currencies.currencyNameProperty().set("dollar");
            currencies.create(dollars);
            CountryVM countries = new CountryVM();
            countries.countryCodeProperty().set("UZ");
            countries.countryNameProperty().set("Oʻzbekiston");
            countries.create(country);
            UnitVM units = new UnitVM();
            units.nameProperty().set("dona");
            units.unitTypeProperty().set(MeasurementUnit.UnitType.GENERAL);
            units.create(pieces);
            return null;
        });
        String sumId = sums.<Currency>value().getId();
        String dollarId = dollars.<Currency>value().getId();
        pieces.value();
        Scene scene = client.home();
        awaitFx(() -> context.getParameterModule().getCountryList().size() == 1
                && context.getParameterModule().getUnitList().size() == 1);
        // The screens offer the currencies and units as the parameter module holds them.
        sum = fx(() -> context.getParameterModule().getCurrency(sumId));
        dollar = fx(() -> context.getParameterModule().getCurrency(dollarId));
        piece = fx(() -> context.getParameterModule().getUnitList().get(0));
        client.createOrganisation("Savdo", fx(() -> context.getParameterModule().getCountryList().get(0)));
        awaitFx(() -> !org().getOrganizationList().isEmpty() && !org().getMembershipList().isEmpty());
        Organization organisation = fx(() -> org().getOrganizationList().get(0));
        main = client.pick(organisation, scene);
        awaitFx(() -> menu().getRoot().getChildren().size() == 7);

        fx(() -> {
            var details = content(DTOType.ORGANIZATION_DETAIL);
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
            type(rates.getView(), "rate", "12650");
            click(rates, true);
            var categories = content(DTOType.TRANSACTION_CATEGORY);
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
            menu().getSelectionModel().select(find(menu().getRoot(), item -> item.getType() == type));
            return null;
        });
        return content(type);
    }

    /** Fills one of the cash flow screen's recording tabs and records it. */
    private void record(Parent form, Currency currency, String amount) {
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
        assertAmount("126500", in.getAmount());

        // Totals of the chosen currency; the chart and its table sum each currency and all of them
        // in the base currency.
        fx(() -> {
            choose(cashFlow.getView(), "currency", sum);
            return null;
        });
        assertAmount("626500", fx(() -> transactions.getViewModel().inAmountProperty().get()));
        assertAmount("200000", fx(() -> transactions.getViewModel().outAmountProperty().get()));
        assertAmount("426500", fx(() -> transactions.getViewModel().endTotalProperty().get()));
        awaitFx(() -> statuses(cashFlow).size() == 3);
        Map<String, TransactionStatus> status = fx(() -> statuses(cashFlow));
        assertAmount("626500", status.get("sum").getInAmount());
        assertAmount("10", status.get("$").getOutAmount());
        assertAmount("326500", status.get(String.format(MvvmFX.i18n("InOutFlowChartView.total"), "sum")).getOutAmount());

        // Read again from the service for this year, and for a year without any.
        fx(() -> {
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
        var table = (javafx.scene.control.TableView<TransactionStatus>) cashFlow.getView().lookup("#statusTable");
        return table.getItems().stream().collect(Collectors.toMap(
                row -> (String) table.getColumns().get(0).getCellData(row), row -> row, (a, b) -> b));
    }
}
