/*
 * Runs the organisation jobs end to end through the client's own screens: one organisation is
 * created and picked, then its address and settings, an exchange rate, a transaction category, a
 * member, a team and memberships are saved through the forms. Each test also reads the data back,
 * either by emptying the module's list and refreshing the screen, or by asking the network
 * directly. The tests share instance state: the scene, the two currencies, the organisation and
 * the main view from the first test. They must run in their declared order because each one uses
 * records made by the ones before it.
 */
package com.zalvotor.ui;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.module.org.OrgModule;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.stub.ServiceStandIn;
import com.zalvotor.ui.StandInClient.Replies;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.view.MainVM;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.parameter.MemberRoleView;
import com.zalvotor.ui.view.Refreshable;
import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.ViewTuple;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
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

import java.math.BigDecimal;
import java.util.List;

import static com.zalvotor.ui.StandInClient.awaitFx;
import static com.zalvotor.ui.StandInClient.choose;
import static com.zalvotor.ui.StandInClient.click;
import static com.zalvotor.ui.StandInClient.find;
import static com.zalvotor.ui.StandInClient.fx;
import static com.zalvotor.ui.StandInClient.type;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of the organisations (create one, list them, pick one to work in), their details,
 * settings, exchange rates and transaction categories, and their people (members, teams,
 * memberships), through the client's screens as a user fills and clicks them, against the service
 * stand-in on loopback. The tests build on each other, in order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrganisationJobsTest {

    private final StandInClient client = new StandInClient();
    private ApplicationContext context;
    private Scene scene;
    private Currency sum;
    private Currency dollar;
    private Organization organisation;
    private ViewTuple<MainView, MainVM> main;

    /**
     * The steps must run in this order: start, then sign up, then the currencies and country, then
     * home, because home loads the parameters that the sign-up made possible. The final wait makes
     * sure the parameter module holds both currencies and the country before any test looks them
     * up.
     */
    @BeforeAll
    void signUpAndGoHome() throws Exception {
        client.start();
        context = client.context;
        client.signUp("ali@example.org", "Ali", "Valiyev");
        List<Currency> currencies = client.currenciesAndCountry(true);
        // The indexes follow the order in which currenciesAndCountry returns its list: the soʻm
        // first and the dollar second.
        sum = currencies.get(0);
        dollar = currencies.get(1);
        scene = client.home();
        awaitFx(() -> context.getParameterModule().getCurrencyList().size() == 2
                && context.getParameterModule().getCountryList().size() == 1);
    }

    @AfterAll
    void stop() {
        client.stop();
    }

    /**
     * Shortcut to the organisation module, which holds the lists the tests wait on and compare.
     */
    private OrgModule org() {
        return context.getOrgModule();
    }

    /**
     * Gives the view tuple that the main view keeps for a menu type; main is only set by the first
     * test, so later tests depend on it.
     */
    private ViewTuple<?, ?> content(DTOType type) {
        return main.getCodeBehind().retrieveView(type);
    }

    /** Lets a content view load its list from the service again, as if it had none. */
    private void reload(DTOType type, Runnable forget) throws Exception {
        // Emptying the list and refreshing happen in one FX task, so the screen sees the empty
        // list when it refreshes and fetches the data from the service again.
        fx(() -> {
            forget.run();
            ((Refreshable) content(type).getCodeBehind()).refresh();
            return null;
        });
    }

    /**
     * Looked up by id on each call, so it always reflects the tree that the main view's code
     * behind currently shows.
     */
    @SuppressWarnings("unchecked")
    private TreeView<LinkItem> menu() {
        return (TreeView<LinkItem>) main.getView().lookup("#treeMenu");
    }

    @Test
    @Order(1)
    void anOrganisationIsCreatedListedWithItsDetailsAndPickedToWorkIn() throws Exception {
        // The form fills in the fewest fields a user must give and clicks create, using the only
        // country the parameter module holds.
        var form = client.createOrganisation("Bozor", fx(() -> context.getParameterModule().getCountryList().get(0)));
        // The organisation and the creator's membership come back separately, so the test waits
        // for both lists before reading either one.
        awaitFx(() -> !org().getOrganizationList().isEmpty() && !org().getMembershipList().isEmpty());
        organisation = fx(() -> org().getOrganizationList().get(0));
        assertTrue(organisation.getOrganizationId() > 0);
        // A new organisation records the host of the service that created it, here
        // ServiceStandIn.HOST.
        assertEquals(ServiceStandIn.HOST, organisation.getHostAddress());
        // Its creator is its first member, with a membership in its team and a role.
        assertNull(fx(() -> org().getMembershipForUser()), "no organisation is picked yet");
        // The creator's membership is the only one so far, so index 0 belongs to this
        // organisation.
        Membership membership = fx(() -> org().getMembershipList().get(0));
        assertEquals(organisation.getOrganizationId(), membership.getOrganizationId());
        assertEquals("Ali", fx(() -> org().getMemberList().get(0).getFirstName()));
        assertNotNull(fx(() -> context.getParameterModule().getRoleRegistry().get(membership.getRoleId())));

        // Listed again from the service, with its address and contact.
        fx(() -> {
            // Emptying both the list and the detail map makes the refresh below load them from the
            // service instead of keeping what the create put there.
            org().getOrganizationList().clear();
            org().getOrganizationDetailMap().clear();
            form.getCodeBehind().refresh();
            return null;
        });
        // The detail map is keyed by organisation id and fills in after the reply, so the test
        // waits for the key instead of the list.
        awaitFx(() -> org().getOrganizationDetailMap().containsKey(organisation.getOrganizationId()));
        OrganizationDetail detail = fx(() -> org().getOrganizationDetailMap().get(organisation.getOrganizationId()));
        assertEquals("Navoiy", detail.getAddress().getStreet());
        assertEquals("+998901234567", detail.getContact().getPhoneNumber());
        // Read again because the reload placed a new instance from the service into the list.
        organisation = fx(() -> org().getOrganizationList().get(0));

        // Picking it (a double click on the board) opens the main view, whose menu shows what the
        // owner's role allows and opens the chosen screen.
        main = client.pick(organisation, scene);
        // Seven top-level groups is what the test expects the owner's role to open; the count also
        // shows that reloadData has built the menu.
        awaitFx(() -> menu().getRoot().getChildren().size() == 7);
        assertEquals("Bozor", fx(() -> menu().getRoot().getValue().getName()));
        // After picking, the module resolves the user's membership, which is the creator's
        // membership seen before picking.
        assertEquals(membership.getId(), fx(() -> org().getMembershipForUser().getId()));
        fx(() -> {
            // Selecting a tree item is what opens a screen; find searches below the root, and the
            // root holds the organisation's name.
            menu().getSelectionModel().select(find(menu().getRoot(), item -> item.getType() == DTOType.MEMBER));
            return null;
        });
        // The member screen is open when its view, and not a copy of it, is the content of the
        // main scroll pane.
        assertSame(content(DTOType.MEMBER).getView(),
                fx(() -> ((ScrollPane) main.getView().lookup("#mainScrollPane")).getContent()));
    }

    @Test
    @Order(2)
    void theOrganisationsAddressAndSettingsAreSavedAndReadBack() throws Exception {
        // This screen was filled when the organisation was picked, so the street entered at
        // creation already shows.
        var details = content(DTOType.ORGANIZATION_DETAIL);
        fx(() -> {
            Parent view = details.getView();
            assertEquals("Navoiy", ((TextField) view.lookup("#street")).getText());
            type(view, "street", "Amir Temur");
            choose(view, "currency", sum);
            type(view, "defaultReservationDays", "5");
            // The form already exists, so this is a save (update) and not a create; click fails if
            // the save button is disabled.
            click(details, false);
            return null;
        });
        // The settings only get an id once the service has stored them, so a non-null id shows
        // that the save came back.
        awaitFx(() -> org().getOrganizationDetailMap().get(organisation.getOrganizationId()).getSettings().getId() != null);
        // The settings' currency becomes the organisation's base currency.
        assertEquals(sum.getId(), fx(() -> org().baseCurrencyProperty().get().getId()));

        // A direct request through the network module, bypassing the screens, proves that the
        // service itself kept the new values.
        Replies<Organization> listed = new Replies<>(ServiceStandIn.HOST);
        fx(() -> {
            context.getNetworkModule().get(DTOType.ORGANIZATION, SignalingType.Tag.ORG, new GetRequest(0L, 10, null), listed);
            return null;
        });
        PeerMessage message = listed.next();
        // The listing reply carries the address and the settings as separate DTOs in its map,
        // keyed by type.
        assertEquals("Amir Temur", ((Address) message.dtoMap().get(DTOType.ADDRESS)).getStreet());
        Settings settings = (Settings) message.dtoMap().get(DTOType.SETTINGS);
        assertEquals(sum.getId(), settings.getBaseCurrencyId());
        // The cast makes both sides bytes, so the typed "5" must have arrived as the byte 5.
        assertEquals((byte) 5, settings.getDefaultReservationDays());
    }

    @Test
    @Order(3)
    void anExchangeRateIsAddedAndFoundEitherWay() throws Exception {
        // A rate from the dollar to the soʻm, created through the exchange rate screen.
        var rates = content(DTOType.EXCHANGE_RATE);
        fx(() -> {
            Parent view = rates.getView();
            choose(view, "fromCurrency", dollar);
            choose(view, "toCurrency", sum);
            type(view, "rate", "12650");
            click(rates, true);
            return null;
        });
        awaitFx(() -> org().getExchangeRateList().size() == 1);
        // After the list is emptied, the reload must bring back exactly the one stored rate.
        reload(DTOType.EXCHANGE_RATE, org().getExchangeRateList()::clear);
        awaitFx(() -> org().getExchangeRateList().size() == 1);
        // The lookup is asked with the currencies in reverse order (soʻm, dollar); it still finds
        // the dollar-to-soʻm rate, which the next line checks.
        ExchangeRate rate = fx(() -> org().getExchangeRate(sum.getId(), dollar.getId()));
        assertEquals(dollar.getId(), rate.getFromCurrencyId());
        // compareTo ignores scale, so a stored 12650.00 still equals 12650, where equals would
        // not.
        assertEquals(0, new BigDecimal("12650").compareTo(rate.getRate()));
    }

    @Test
    @Order(4)
    void aTransactionCategoryIsAddedAndChanged() throws Exception {
        // A new category is created, then the same form is used to change its description.
        var categories = content(DTOType.TRANSACTION_CATEGORY);
        fx(() -> {
            Parent view = categories.getView();
            type(view, "name", "Ijara");
            type(view, "description", "Doʻkon ijarasi");
            click(categories, true);
            return null;
        });
        // The list starts empty in this organisation, so a size of 1 means the new category has
        // arrived.
        awaitFx(() -> org().getTransactionCategoryList().size() == 1);
        // Selecting the first row loads that category into the form, so the save below updates it
        // instead of making a second one.
        fx(() -> {
            Parent view = categories.getView();
            ((TableView<?>) view.lookup("#parameterTable")).getSelectionModel().select(0);
            type(view, "description", "Ombor ijarasi");
            click(categories, false);
            return null;
        });
        // A stored update gets a later updatedAt than its createdAt, which is how the test tells
        // that the save came back.
        awaitFx(() -> org().getTransactionCategoryList().get(0).getUpdatedAt()
                > org().getTransactionCategoryList().get(0).getCreatedAt());
        // Reloading from the service shows that the changed description was stored and not only
        // held locally.
        reload(DTOType.TRANSACTION_CATEGORY, org().getTransactionCategoryList()::clear);
        awaitFx(() -> org().getTransactionCategoryList().size() == 1);
        TransactionCategory category = fx(() -> org().getTransactionCategoryList().get(0));
        assertEquals("Ombor ijarasi", category.getDescription());
        // Looking the category up by its id must return an equal object to the one in the list.
        assertEquals(category, fx(() -> org().getTransactionCategory(category.getId())));
    }

    @Test
    @Order(5)
    void aMemberIsAddedAndChanged() throws Exception {
        // The new member is linked to a user id typed as text; the form parses the numbers.
        var members = content(DTOType.MEMBER);
        fx(() -> {
            Parent view = members.getView();
            type(view, "firstName", "Bobur");
            type(view, "lastName", "Karimov");
            type(view, "userId", "10002");
            type(view, "workingHoursPerDay", "6");
            click(members, true);
            return null;
        });
        // Two members: the creator from the first test and Bobur.
        awaitFx(() -> org().getFilterableMemberList().size() == 2);
        fx(() -> {
            Parent view = members.getView();
            // Bobur is selected by name, because the table order is not fixed by these tests.
            TableView<Member> table = (TableView<Member>) view.lookup("#itemTable");
            table.getSelectionModel().select(table.getItems().stream()
                    .filter(member -> member.getFirstName().equals("Bobur")).findFirst().orElseThrow());
            type(view, "workingHoursPerDay", "7");
            click(members, false);
            return null;
        });
        // Only the updated member has updatedAt later than createdAt, so any match means the save
        // has come back.
        awaitFx(() -> org().getMemberList().stream().anyMatch(member -> member.getUpdatedAt() > member.getCreatedAt()));
        // The module's member list is emptied, but the wait is on the filterable list that the
        // screen fills from it.
        reload(DTOType.MEMBER, org().getMemberList()::clear);
        awaitFx(() -> org().getFilterableMemberList().size() == 2);
        Member bobur = fx(() -> org().getFilterableMemberList().stream()
                .filter(member -> member.getFirstName().equals("Bobur")).findFirst().orElseThrow());
        // The "7" typed into the form comes back as the double 7.0, replacing the 6 entered at
        // creation.
        assertEquals(7.0, bobur.getWorkingHoursPerDay());
        assertEquals(10002L, bobur.getUserId());
        // The member was not given an organisation on the form; it belongs to the picked
        // organisation.
        assertEquals(organisation.getOrganizationId(), bobur.getOrganizationId());
    }

    @Test
    @Order(6)
    void aTeamIsAddedUnderTheChosenOne() throws Exception {
        // The team tree is looked up once, outside the FX task; the later find calls search its
        // current root.
        var teams = content(DTOType.TEAM);
        @SuppressWarnings("unchecked")
        TreeTableView<Team> tree = (TreeTableView<Team>) teams.getView().lookup("#treeTable");
        fx(() -> {
            // Selecting the team named Bozor makes it the parent of the team created next.
            tree.getSelectionModel().select(find(tree.getRoot(), team -> team.getName().equals("Bozor")));
            type(teams.getView(), "teamName", "Kassa");
            type(teams.getView(), "description", "Sotuv kassasi");
            click(teams, true);
            return null;
        });
        // Three entries in the registry once Kassa is added; the reload below must bring back the
        // same count.
        awaitFx(() -> org().getTeamRegistry().size() == 3);
        reload(DTOType.TEAM, org().getTeamRegistry()::clear);
        awaitFx(() -> org().getTeamRegistry().size() == 3);
        TreeItem<Team> kassa = fx(() -> find(tree.getRoot(), team -> team.getName().equals("Kassa")));
        // The parent link in the tree shows that Kassa was stored under Bozor.
        assertEquals("Bozor", kassa.getParent().getValue().getName());
        assertEquals("Sotuv kassasi", kassa.getValue().getDescription());
    }

    @Test
    @Order(7)
    void membershipsGiveMembersTheirTeamAndRoleWhichDecidesTheMenu() throws Exception {
        // Four tables on one screen: member, team and role select the parts of a new membership,
        // and itemTable lists existing memberships so one can be edited.
        var memberships = content(DTOType.MEMBERSHIP);
        Parent view = memberships.getView();
        @SuppressWarnings("unchecked")
        TableView<Member> memberTable = (TableView<Member>) view.lookup("#memberTable");
        @SuppressWarnings("unchecked")
        TreeTableView<Team> teamTable = (TreeTableView<Team>) view.lookup("#teamTable");
        @SuppressWarnings("unchecked")
        TreeTableView<Role> roleTable = (TreeTableView<Role>) view.lookup("#roleTable");
        @SuppressWarnings("unchecked")
        TableView<Membership> itemTable = (TableView<Membership>) view.lookup("#itemTable");
        // Bobur, the Kassa team and the role named Bozor together form the new membership.
        fx(() -> {
            memberTable.getSelectionModel().select(memberTable.getItems().stream()
                    .filter(member -> member.getFirstName().equals("Bobur")).findFirst().orElseThrow());
            teamTable.getSelectionModel().select(find(teamTable.getRoot(), team -> team.getName().equals("Kassa")));
            roleTable.getSelectionModel().select(find(roleTable.getRoot(), role -> role.getName().equals("Bozor")));
            click(memberships, true);
            return null;
        });
        // Two memberships: the owner's and Bobur's.
        awaitFx(() -> org().getFilterableMembershipList().size() == 2);

        // A role that opens only the sales menu, given to the owner himself.
        var roles = fx(() -> FluentViewLoader.fxmlView(MemberRoleView.class).load());
        // A role screen loaded on its own, outside the main view; its view model takes the name
        // and the allowed menu groups, and create sends it.
        fx(() -> {
            roles.getViewModel().roleNameProperty().set("Kassir");
            roles.getViewModel().getAllowMenuList().add(DTOType.MENU_GROUP_SALES);
            roles.getCodeBehind().create();
            return null;
        });
        // The new role shows in the membership screen's role tree once it has been stored.
        awaitFx(() -> find(roleTable.getRoot(), role -> role.getName().equals("Kassir")) != null);
        fx(() -> {
            // The owner's own membership is selected for editing, with the Bozor team and the new
            // role; clearing first makes the select a real change of selection.
            resetAndSelect(itemTable, org().getMembershipForUser());
            teamTable.getSelectionModel().select(find(teamTable.getRoot(), team -> team.getName().equals("Bozor")));
            roleTable.getSelectionModel().select(find(roleTable.getRoot(), role -> role.getName().equals("Kassir")));
            click(memberships, false);
            return null;
        });
        // The update is done when the owner's membership, looked up again, carries a role named
        // Kassir.
        awaitFx(() -> "Kassir".equals(context.getParameterModule().getRoleRegistry()
                .get(org().getMembershipForUser().getRoleId()).getName()));
        // Two memberships again after the reload: the update did not add one.
        reload(DTOType.MEMBERSHIP, org().getMembershipList()::clear);
        awaitFx(() -> org().getFilterableMembershipList().size() == 2);

        fx(() -> {
            // Rebuilding the main view's data rebuilds the menu from the owner's new role.
            main.getCodeBehind().reloadData();
            return null;
        });
        // With only the sales group allowed, the root now has two groups instead of seven.
        awaitFx(() -> menu().getRoot().getChildren().size() == 2);
        // Each group is named by the type of its first child, or RESERVED when it has no children;
        // so [CUSTOMER, RESERVED] means a first group led by the customer screen and a second
        // group that is empty.
        List<DTOType> groups = fx(() -> menu().getRoot().getChildren().stream()
                .map(group -> group.getChildren().isEmpty() ? DTOType.RESERVED : group.getChildren().get(0).getValue().getType())
                .toList());
        assertEquals(List.of(DTOType.CUSTOMER, DTOType.RESERVED), groups);
    }

    /**
     * Clearing before selecting makes the select count as a change even when the item was already
     * selected.
     */
    private static <T> void resetAndSelect(TableView<T> table, T item) {
        table.getSelectionModel().clearSelection();
        table.getSelectionModel().select(item);
    }
}
