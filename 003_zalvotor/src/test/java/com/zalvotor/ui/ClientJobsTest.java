/*
 * Ordered integration tests that sign up, sign in, edit the profile, add global parameters and
 * check the update notice by driving the client's view models, network and storage modules against
 * a service running on loopback. A single StandInClient is started before the first test and
 * stopped after the last, and its ApplicationContext is shared by all tests. The per-class
 * lifecycle lets the setup methods and the fields be instance members. Test 1 stores the new
 * user's id in userId, which tests 2 and 4 read, and test 4 expects the first name saved in test
 * 2, so the tests only pass in their declared order.
 */
package com.zalvotor.ui;

import com.zalvotor.actor.message.DefaultActorMessage;
import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.model.CountryEntity;
import com.zalvotor.core.module.signaling.EventType;
import com.zalvotor.core.module.storage.StorageModule;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.idm.AuthData;
import com.zalvotor.model.dto.idm.User;
import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.StandInClient.Replies;
import com.zalvotor.ui.view.HomeView;
import com.zalvotor.ui.view.auth.AuthView;
import com.zalvotor.ui.view.home.UpdateRequiredView;
import com.zalvotor.ui.view.home.UserProfileVM;
import com.zalvotor.ui.view.parameter.CountryVM;
import com.zalvotor.ui.view.parameter.CurrencyVM;
import com.zalvotor.ui.view.parameter.MemberRoleVM;
import com.zalvotor.ui.view.parameter.UnitVM;
import de.saxsys.mvvmfx.FluentViewLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;
import java.util.Set;

import static com.zalvotor.ui.StandInClient.await;
import static com.zalvotor.ui.StandInClient.fx;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of signing up and in, the profile and the global parameters, through the client's own
 * modules as ZalvotorApp joins them (on the FX thread, with an X display), against the service
 * stand-in on loopback. The tests build on each other, in order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {

    /**
     * Test 1 signs up with this contact and test 4 signs in with it, which must bring back the
     * same account.
     */
    private static final String CONTACT = "ali@example.org";

    /**
     * Shared by every test; it is created with the instance, which the per-class lifecycle keeps
     * for the whole class.
     */
    private final StandInClient client = new StandInClient();
    private ApplicationContext context;
    /**
     * Zero until test 1 reads it from the registered auth data.
     */
    private long userId;

    @BeforeAll
    void startClient() throws Exception {
        // The context is only read after start returns, so the tests see the modules the started
        // client built.
        client.start();
        context = client.context;
    }

    @AfterAll
    void stopClient() {
        // Runs once after the last test, even if an earlier test failed.
        client.stop();
    }

    @Test
    @Order(1)
    void signUpRefusesAWrongCodeAndAcceptsThePrintedOne() throws Exception {
        String code = client.askForCode(CONTACT, "Ali", "Valiyev");

        // Always picks a code that differs from the real one: a printed code of 000000 is answered
        // with 000001, and any other code with 000000.
        client.enterCode(code.equals("000000") ? "000001" : "000000");
        // Gives the refusal time to arrive, so the state check below would catch a wrong code that
        // had been accepted.
        Thread.sleep(1500);
        assertEquals(AuthData.State.CODE_VALIDATION, client.auth().getAuthState());

        // Taken before the right code is sent, so linkedSince can only be satisfied by a
        // connection made after registration.
        long since = System.currentTimeMillis();
        client.enterCode(code);
        client.awaitState(AuthData.State.REGISTERED);
        AuthDataEntity auth = client.auth();
        userId = auth.getUserId();
        assertTrue(userId > 9999);
        assertEquals("Ali", auth.getUser().getFirstName());
        // Reads the first auth row from storage to show that the registered state was persisted
        // and not only held in memory.
        assertEquals(AuthData.State.REGISTERED, context.getStorageModule().loadAllAuthData().get(0).getAuthState());
        // The network starts over as the new user, whose token the services accept.
        await(() -> client.services.linkedSince(userId, since));
    }

    @Test
    @Order(2)
    void profileShowsAndSavesTheSignedInUser() throws Exception {
        // The view model is built and loaded inside the lambda, and the finished object is
        // returned for the assertions.
        UserProfileVM profile = fx(() -> {
            UserProfileVM vm = new UserProfileVM();
            vm.initializeData();
            return vm;
        });
        assertEquals(String.valueOf(userId), profile.userIdProperty().get());
        assertEquals("Ali", profile.firstNameProperty().get());

        // Collects the reply to update, which must carry the new name under the same user id.
        Replies<User> saved = new Replies<>();
        fx(() -> {
            profile.firstNameProperty().set("Alisher");
            profile.update(saved);
            return null;
        });
        User user = saved.value();
        assertEquals("Alisher", user.getFirstName());
        assertEquals(userId, user.getUserId());

        // A fresh fetch, separate from the update reply, shows the service stored the new name.
        Replies<User> loaded = new Replies<>();
        fx(() -> {
            profile.get(loaded, new GetRequest(0L, 10, null));
            return null;
        });
        assertEquals("Alisher", loaded.<User>value().getFirstName());
    }

    @Test
    @Order(3)
    void adminAddsParametersThatAreReadBackEachByItsOwnRequest() throws Exception {
        // Each create gets its own collector, so every assertion below reads the reply to its own
        // request.
        Replies<Country> country = new Replies<>();
        Replies<Currency> currency = new Replies<>();
        Replies<MeasurementUnit> unit = new Replies<>();
        Replies<Role> role = new Replies<>();
        fx(() -> {
            CountryVM countries = new CountryVM();
            countries.countryCodeProperty().set("UZ");
            countries.countryNameProperty().set("Oʻzbekiston");
            countries.create(country);
            CurrencyVM currencies = new CurrencyVM();
            currencies.currencyCodeProperty().set("sum");
            currencies.currencyISOCodeProperty().set("UZS");
            currencies.currencyNameProperty().set("Oʻzbek soʻmi");
            currencies.create(currency);
            UnitVM units = new UnitVM();
            units.nameProperty().set("kg");
            units.unitTypeProperty().set(MeasurementUnit.UnitType.MASS);
            units.create(unit);
            MemberRoleVM roles = new MemberRoleVM();
            roles.roleNameProperty().set("Kassir");
            roles.descriptionProperty().set("Sotuv nuqtasi");
            // The role gets exactly one create permission and one menu group, which the read-back
            // below compares as sets.
            roles.getAllowCreateList().add(DTOType.SALES_ORDER);
            roles.getAllowMenuList().add(DTOType.MENU_GROUP_SALES);
            roles.create(role);
            return null;
        });
        assertNotNull(country.<Country>value().getId());
        assertNotNull(currency.<Currency>value().getId());
        assertEquals(MeasurementUnit.UnitType.MASS, unit.<MeasurementUnit>value().getUnitType());
        assertNotNull(role.<Role>value().getId());

        // Three lists asked for at once; each reply reaches the request it answers.
        Replies<Country> countries = new Replies<>();
        Replies<Currency> currencies = new Replies<>();
        Replies<Role> roles = new Replies<>();
        fx(() -> {
            GetRequest all = new GetRequest(0L, 100, null);
            // The same GetRequest object is reused for all three lists, and the three requests are
            // sent without waiting for replies in between.
            context.getNetworkModule().get(DTOType.COUNTRY, SignalingType.Tag.PARAMETER, all, countries);
            context.getNetworkModule().get(DTOType.CURRENCY, SignalingType.Tag.PARAMETER, all, currencies);
            context.getNetworkModule().get(DTOType.ROLE, SignalingType.Tag.PARAMETER, all, roles);
            return null;
        });
        Country uzbekistan = countries.value();
        assertEquals("Oʻzbekiston", uzbekistan.getCountryName());
        assertEquals("UZS", currencies.<Currency>value().getCurrencyISOCode());
        Role stored = roles.value();
        assertEquals("Kassir", stored.getName());
        // The stored role reports its permissions as type values, so the expected sets are built
        // from getType() and not from the enum constants.
        assertEquals(Set.of(DTOType.SALES_ORDER.getType()), stored.allowCreate());
        assertEquals(Set.of(DTOType.MENU_GROUP_SALES.getType()), stored.allowMenu());
        // After the one stored role, the next message on the role stream must be a RESPONSE_INFO
        // holding the END_OF_STREAM message id.
        PeerMessage end = roles.next();
        assertEquals(ResponseMessage.END_OF_STREAM.getId(), ((ResponseInfo) end.dtoMap().get(DTOType.RESPONSE_INFO)).getMessage());

        // The parameters are kept locally for the next start; a list with nothing newer is not written.
        StorageModule storage = context.getStorageModule();
        // The first call stores one country row from the fetched record.
        storage.cache(List.of(uzbekistan), storage.getCountryDAO(), CountryEntity::new);
        uzbekistan.setCountryName("renamed, not newer");
        // The second call passes the same record under a new name only, so the check below expects
        // one row that still has the old name.
        storage.cache(List.of(uzbekistan), storage.getCountryDAO(), CountryEntity::new);
        List<Country> cached = storage.getCountryDAO().loadAll().stream().map(CountryEntity::toCountry).toList();
        assertEquals(1, cached.size());
        assertEquals(uzbekistan.getId(), cached.get(0).getId());
        assertEquals("Oʻzbekiston", cached.get(0).getCountryName());
    }

    @Test
    @Order(4)
    void aRefusedTokenLeadsBackToSignInWhichFindsTheKnownUser() throws Exception {
        long since = System.currentTimeMillis();
        fx(() -> {
            // The token is replaced with a different string that the services refuse, and
            // RESTART_NET is then sent from the system id to the network actor, so the network
            // reconnects with that token.
            context.getAuthModule().authInfoProperty().get().setToken("Zm9yZ2Vk");
            client.actors.send(new DefaultActorMessage<>(null, EventType.RESTART_NET.getType(), client.actors.SYSTEM_ID(),
                    context.getNetworkModule().getActor(), null, "event"));
            return null;
        });
        // After the refusal the client falls back to NO_AUTH, its auth data then holds user id
        // 333, and the services must see a link for id 333 made after the restart.
        client.awaitState(AuthData.State.NO_AUTH);
        assertEquals(333, client.auth().getUserId());
        await(() -> client.services.linkedSince(333, since));

        // Sign in: the auth screen, shown again, sends placeholder names and shows the code box.
        Parent authScreen = fx(() -> FluentViewLoader.fxmlView(AuthView.class).load().getView());
        // The sign-in code request is sent with the same contact as the sign-up in test 1.
        String code = client.askForCode(CONTACT, "l", "l");
        // The code box only becomes visible once the code request has gone out.
        assertTrue(fx(() -> authScreen.lookup("#verifyBox").isVisible()));
        long signedIn = System.currentTimeMillis();
        client.enterCode(code);
        client.awaitState(AuthData.State.REGISTERED);
        // Sign-in must resolve to the account from test 1 and carry the first name saved in test
        // 2.
        assertEquals(userId, client.auth().getUserId());
        assertEquals("Alisher", client.auth().getFirstName());
        await(() -> client.services.linkedSince(userId, signedIn));
    }

    @Test
    @Order(5)
    void aNewerMinimumVersionReplacesTheWindowWithTheUpdateNotice() throws Exception {
        // The minimum version is set on the services before the home view loads, so the check made
        // on reload sees it.
        client.services.addProperty("min.desktop.app.version", "9.0");
        Scene scene = fx(() -> {
            var home = FluentViewLoader.fxmlView(HomeView.class).load();
            Scene window = new Scene(home.getView());
            // The new scene is handed to the context, and the test then waits for that scene's
            // root to become the update notice.
            context.setScene(window);
            // Reloading the data triggers the version check that replaces the window.
            home.getCodeBehind().reloadData();
            return window;
        });
        await(() -> {
            // An exception from the root check counts as not yet replaced, so await tries again
            // instead of failing the test.
            try {
                return fx(() -> scene.getRoot() instanceof UpdateRequiredView);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
