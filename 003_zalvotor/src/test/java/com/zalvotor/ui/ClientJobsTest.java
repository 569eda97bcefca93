package com.zalvotor.ui;

import com.zalvotor.actor.ActorSystem;
import com.zalvotor.actor.message.DefaultActorMessage;
import com.zalvotor.actor.runtime.ActorRuntime;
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
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.stub.ServiceStandIn;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.view.HomeView;
import com.zalvotor.ui.view.home.UpdateRequiredView;
import com.zalvotor.ui.view.home.UserProfileVM;
import com.zalvotor.ui.view.parameter.CountryVM;
import com.zalvotor.ui.view.parameter.CurrencyVM;
import com.zalvotor.ui.view.parameter.MemberRoleVM;
import com.zalvotor.ui.view.parameter.UnitVM;
import de.saxsys.mvvmfx.FluentViewLoader;
import javafx.application.Platform;
import javafx.scene.Scene;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of signing up and in, the profile and the global parameters, through the client's own
 * modules as ZalvotorApp joins them (on the FX thread, with an X display), against the service
 * stand-in on loopback. The tests build on each other, in order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {

    private static final String CONTACT = "ali@example.org";

    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final ServiceStandIn services = new ServiceStandIn(printed::add);
    private ActorSystem actors;
    private ApplicationContext context;
    private long userId;

    /** Collects the replies to one request. */
    private static final class Replies<T> extends Callback<T> {
        private final BlockingQueue<PeerMessage> messages = new LinkedBlockingQueue<>();
        private volatile String error;

        @Override
        public void onSuccess(PeerMessage message) {
            messages.add(message);
        }

        @Override
        public void onError(String message) {
            error = message;
        }

        PeerMessage next() throws InterruptedException {
            PeerMessage message = messages.poll(10, TimeUnit.SECONDS);
            assertNull(error);
            assertNotNull(message, "no reply");
            return message;
        }

        @SuppressWarnings("unchecked")
        <D> D value() throws InterruptedException {
            PeerMessage message = next();
            return (D) message.dtoMap().get(message.signal().getTarget());
        }
    }

    private static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    private AuthDataEntity auth() throws Exception {
        return fx(() -> context.getAuthModule().authInfoProperty().get());
    }

    private void awaitState(AuthData.State state) throws InterruptedException {
        await(() -> {
            try {
                return auth().getAuthState() == state;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Asks for a code for the contact, as the auth screen does, and gives back the printed code. */
    private String askForCode(String firstName, String lastName) throws Exception {
        int printedBefore = printed.size();
        fx(() -> {
            AuthDataEntity auth = context.getAuthModule().authInfoProperty().get();
            auth.setFirstName(firstName);
            auth.setLastName(lastName);
            auth.setContactInfo(CONTACT);
            context.getAuthModule().startAuth();
            return null;
        });
        awaitState(AuthData.State.CODE_VALIDATION);
        await(() -> printed.size() > printedBefore);
        String line = printed.get(printed.size() - 1);
        assertTrue(line.contains(CONTACT), line);
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    private void enterCode(String code) throws Exception {
        fx(() -> {
            context.getAuthModule().authInfoProperty().get().setTmpCode(code);
            context.getAuthModule().validateCode();
            return null;
        });
    }

    @BeforeAll
    void startClient() throws Exception {
        Path home = Path.of(System.getProperty("user.home"), "Zalvotor");
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        services.start();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // another test class started the toolkit
        }
        Platform.setImplicitExit(false);
        MvvmFX.setGlobalResourceBundle(ResourceBundle.getBundle("LangBundle", new Locale("uz")));
        actors = ActorRuntime.create();
        actors.start();
        context = new ApplicationContext(actors);
        Field field = ZalvotorApp.class.getDeclaredField("context");
        field.setAccessible(true);
        field.set(null, context);
        long since = System.currentTimeMillis();
        fx(() -> {
            context.initialize();
            return null;
        });
        await(() -> services.linkedSince(333, since));
    }

    @AfterAll
    void stopClient() {
        context.shutdown();
        actors.shutdownWithActors(true);
        services.stop();
    }

    @Test
    @Order(1)
    void signUpRefusesAWrongCodeAndAcceptsThePrintedOne() throws Exception {
        String code = askForCode("Ali", "Valiyev");

        enterCode(code.equals("000000") ? "000001" : "000000");
        Thread.sleep(1500);
        assertEquals(AuthData.State.CODE_VALIDATION, auth().getAuthState());

        long since = System.currentTimeMillis();
        enterCode(code);
        awaitState(AuthData.State.REGISTERED);
        AuthDataEntity auth = auth();
        userId = auth.getUserId();
        assertTrue(userId > 9999);
        assertEquals("Ali", auth.getUser().getFirstName());
        assertEquals(AuthData.State.REGISTERED, context.getStorageModule().loadAllAuthData().get(0).getAuthState());
        // The network starts over as the new user, whose token the services accept.
        await(() -> services.linkedSince(userId, since));
    }

    @Test
    @Order(2)
    void profileShowsAndSavesTheSignedInUser() throws Exception {
        UserProfileVM profile = fx(() -> {
            UserProfileVM vm = new UserProfileVM();
            vm.initializeData();
            return vm;
        });
        assertEquals(String.valueOf(userId), profile.userIdProperty().get());
        assertEquals("Ali", profile.firstNameProperty().get());

        Replies<User> saved = new Replies<>();
        fx(() -> {
            profile.firstNameProperty().set("Alisher");
            profile.update(saved);
            return null;
        });
        User user = saved.value();
        assertEquals("Alisher", user.getFirstName());
        assertEquals(userId, user.getUserId());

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
        assertEquals(Set.of(DTOType.SALES_ORDER.getType()), stored.allowCreate());
        assertEquals(Set.of(DTOType.MENU_GROUP_SALES.getType()), stored.allowMenu());
        PeerMessage end = roles.next();
        assertEquals(ResponseMessage.END_OF_STREAM.getId(), ((ResponseInfo) end.dtoMap().get(DTOType.RESPONSE_INFO)).getMessage());

        // The parameters are kept locally for the next start; a list with nothing newer is not written.
        StorageModule storage = context.getStorageModule();
        storage.cache(List.of(uzbekistan), storage.getCountryDAO(), CountryEntity::new);
        uzbekistan.setCountryName("renamed, not newer");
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
            context.getAuthModule().authInfoProperty().get().setToken("Zm9yZ2Vk");
            actors.send(new DefaultActorMessage<>(null, EventType.RESTART_NET.getType(), actors.SYSTEM_ID(),
                    context.getNetworkModule().getActor(), null, "event"));
            return null;
        });
        awaitState(AuthData.State.NO_AUTH);
        assertEquals(333, auth().getUserId());
        await(() -> services.linkedSince(333, since));

        // Sign in: the auth screen sends placeholder names.
        String code = askForCode("l", "l");
        long signedIn = System.currentTimeMillis();
        enterCode(code);
        awaitState(AuthData.State.REGISTERED);
        assertEquals(userId, auth().getUserId());
        assertEquals("Alisher", auth().getFirstName());
        await(() -> services.linkedSince(userId, signedIn));
    }

    @Test
    @Order(5)
    void aNewerMinimumVersionReplacesTheWindowWithTheUpdateNotice() throws Exception {
        services.addProperty("min.desktop.app.version", "9.0");
        Scene scene = fx(() -> {
            var home = FluentViewLoader.fxmlView(HomeView.class).load();
            Scene window = new Scene(home.getView());
            context.setScene(window);
            home.getCodeBehind().reloadData();
            return window;
        });
        await(() -> {
            try {
                return fx(() -> scene.getRoot() instanceof UpdateRequiredView);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
