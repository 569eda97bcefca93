/*
 * Runs the service and the client's modules in one JVM and plays the steps a user takes: sign up
 * with a code printed by the service, the admin's parameters, home, creating and picking an
 * organisation. Every touch of the client goes through fx, which runs a task on the FX thread and
 * waits up to ten seconds for its result. await and awaitFx poll a condition every 50 ms for up to
 * ten seconds, so tests can wait for replies that arrive asynchronously. start must come before
 * every other call and stop comes last; the static helpers type, choose, click and find work on
 * any loaded view.
 */
package com.zalvotor.ui;

import com.zalvotor.actor.ActorSystem;
import com.zalvotor.actor.runtime.ActorRuntime;
import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.model.dto.idm.AuthData;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.stub.ServiceStandIn;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.view.HomeView;
import com.zalvotor.ui.view.MainVM;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.OrganizationVM;
import com.zalvotor.ui.view.org.OrganizationView;
import com.zalvotor.ui.view.parameter.CountryVM;
import com.zalvotor.ui.view.parameter.CurrencyVM;
import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.ViewTuple;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * For the tests of the client's jobs: the service stand-in on loopback and the client's own
 * modules as ZalvotorApp joins them, on the FX thread (with an X display), in a fresh home folder,
 * and the steps a user takes to reach a screen. One per test class; each test class runs in its
 * own JVM (see the pom).
 */
final class StandInClient {

    /**
     * Every line the service prints is collected here, and askForCode reads the sign-up code from
     * the last line; the list is safe to add to from the service's threads.
     */
    final List<String> printed = new CopyOnWriteArrayList<>();
    /**
     * The service reports each printed line through printed::add.
     */
    final ServiceStandIn services = new ServiceStandIn(printed::add);
    /**
     * Both are set by start and used until stop.
     */
    ActorSystem actors;
    ApplicationContext context;

    /** Collects the replies to one request. */
    static final class Replies<T> extends Callback<T> {
        /**
         * Each reply is queued so next can wait for one at a time, in the order the replies
         * arrive.
         */
        private final BlockingQueue<PeerMessage> messages = new LinkedBlockingQueue<>();
        /**
         * Only the latest error is kept; next fails on it before it checks for a message.
         */
        private volatile String error;

        Replies() {
        }

        /** Replies from the organisation service at this address. */
        Replies(String service) {
            super(service);
        }

        @Override
        public void onSuccess(PeerMessage message) {
            messages.add(message);
        }

        @Override
        public void onError(String message) {
            error = message;
        }

        PeerMessage next() throws InterruptedException {
            // poll returns null after ten seconds without a reply, which the assertion below turns
            // into "no reply".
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

    /**
     * Exceptions thrown on the FX thread reach the caller through the future, as an
     * ExecutionException; a task that takes longer than ten seconds ends in a TimeoutException.
     */
    static <T> T fx(Callable<T> task) throws Exception {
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

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Any failure shows as "timed out" after ten seconds, and the condition runs on the
        // calling thread.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    /** Waits until the FX thread finds the condition true. */
    static void awaitFx(Callable<Boolean> condition) throws InterruptedException {
        // An exception counts as false and polling goes on, so a condition that reads a list
        // before it is filled simply waits.
        await(() -> {
            try {
                return fx(condition);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Starts the services and the client, which opens its calls as the anonymous user.
     */
    void start() throws Exception {
        // Each run starts from an empty Zalvotor folder in the user's home, so no stored state is
        // left over from earlier runs.
        Path home = Path.of(System.getProperty("user.home"), "Zalvotor");
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                // Reverse order puts the deepest paths first, so files are deleted before the
                // folders that hold them.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        services.start();
        try {
            // startup throws IllegalStateException when the toolkit was already started in this
            // JVM, and that case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // the toolkit runs already
        }
        // Without this, JavaFX would shut down the toolkit when its last window closes, and later
        // fx calls would never run.
        Platform.setImplicitExit(false);
        MvvmFX.setGlobalResourceBundle(ResourceBundle.getBundle("LangBundle", new Locale("uz")));
        // The actor system must be running before the application context is built on it.
        actors = ActorRuntime.create();
        actors.start();
        context = new ApplicationContext(actors);
        // The context is written into ZalvotorApp's static field context, so code that reads it
        // there finds this one.
        Field field = ZalvotorApp.class.getDeclaredField("context");
        field.setAccessible(true);
        field.set(null, context);
        // The time is taken before initialize, so linkedSince only counts links made by this
        // start.
        long since = System.currentTimeMillis();
        fx(() -> {
            context.initialize();
            return null;
        });
        // start returns only once the service reports a link for 333 opened since then.
        await(() -> services.linkedSince(333, since));
    }

    void stop() {
        // The context shuts down first, then the actors it used, then the service.
        context.shutdown();
        actors.shutdownWithActors(true);
        services.stop();
    }

    AuthDataEntity auth() throws Exception {
        return fx(() -> context.getAuthModule().authInfoProperty().get());
    }

    void awaitState(AuthData.State state) throws InterruptedException {
        awaitFx(() -> context.getAuthModule().authInfoProperty().get().getAuthState() == state);
    }

    /** Asks for a code for the contact, as the auth screen does, and gives back the printed code. */
    String askForCode(String contact, String firstName, String lastName) throws Exception {
        // Only lines printed after this point can hold the new code.
        int printedBefore = printed.size();
        fx(() -> {
            AuthDataEntity auth = context.getAuthModule().authInfoProperty().get();
            auth.setFirstName(firstName);
            auth.setLastName(lastName);
            auth.setContactInfo(contact);
            context.getAuthModule().startAuth();
            return null;
        });
        awaitState(AuthData.State.CODE_VALIDATION);
        await(() -> printed.size() > printedBefore);
        // The newest line must name the contact; the code is the text after its last space, so a
        // line ending in " 4821" gives "4821".
        String line = printed.get(printed.size() - 1);
        assertTrue(line.contains(contact), line);
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    void enterCode(String code) throws Exception {
        fx(() -> {
            context.getAuthModule().authInfoProperty().get().setTmpCode(code);
            context.getAuthModule().validateCode();
            return null;
        });
    }

    /**
     * Signs up with the printed code and waits until the network runs as the new user.
     */
    long signUp(String contact, String firstName, String lastName) throws Exception {
        String code = askForCode(contact, firstName, lastName);
        // The time is taken before the code is entered, so the link that counts is the one made
        // for the new user.
        long since = System.currentTimeMillis();
        enterCode(code);
        awaitState(AuthData.State.REGISTERED);
        long userId = auth().getUserId();
        // Registration alone is not enough: the call waits until the network has linked again
        // under the new user's id.
        await(() -> services.linkedSince(userId, since));
        return userId;
    }

    /**
     * What an admin sets up beforehand, as the parameter screens send it: the soʻm, the dollar too
     * if asked for, and a country. Gives back the currencies as stored.
     */
    List<Currency> currenciesAndCountry(boolean withDollar) throws Exception {
        // Each create gets its own reply collector, so each reply can be waited on separately.
        Replies<Currency> sums = new Replies<>();
        Replies<Currency> dollars = new Replies<>();
        Replies<Country> country = new Replies<>();
        fx(() -> {
            CurrencyVM currencies = new CurrencyVM();
            currencies.currencyCodeProperty().set("sum");
            currencies.currencyISOCodeProperty().set("UZS");
            currencies.currencyNameProperty().set("soʻm");
            currencies.create(sums);
            if (withDollar) {
                currencies.currencyCodeProperty().set("$");
                currencies.currencyISOCodeProperty().set("USD");
                currencies.currencyNameProperty().set("dollar");
                currencies.create(dollars);
            }
            CountryVM countries = new CountryVM();
            countries.countryCodeProperty().set("UZ");
            countries.countryNameProperty().set("Oʻzbekiston");
            countries.create(country);
            return null;
        });
        // Each value call waits up to ten seconds for its own reply; the country's reply is only
        // waited on and is not returned.
        country.value();
        Currency sum = sums.value();
        return withDollar ? List.of(sum, dollars.value()) : List.of(sum);
    }

    /**
     * Home, as the window shows it after signing in: it loads the parameters, among them the
     * organisation service, to which the client then opens a call.
     */
    Scene home() throws Exception {
        // The user id and the time are taken first, so the wait below counts only links to the
        // organisation port made after home loads.
        long userId = auth().getUserId();
        long since = System.currentTimeMillis();
        Scene scene = fx(() -> {
            var home = FluentViewLoader.fxmlView(HomeView.class).load();
            Scene window = new Scene(home.getView());
            context.setScene(window);
            home.getCodeBehind().reloadData();
            return window;
        });
        // home returns only once the client has a call open to the organisation service, which the
        // later tests need.
        await(() -> services.linkedSince(userId, since, ServiceStandIn.ORGANISATION_PORT));
        return scene;
    }

    /**
     * Fills in the organisations screen and creates one, with the least a user must give.
     */
    ViewTuple<OrganizationView, OrganizationVM> createOrganisation(String name, Country country) throws Exception {
        // The view is loaded in one FX task and filled in another, so the form is returned after
        // the create click even though the reply may not have come back yet.
        var form = fx(() -> FluentViewLoader.fxmlView(OrganizationView.class).load());
        fx(() -> {
            Parent view = form.getView();
            type(view, "organizationName", name);
            type(view, "street", "Navoiy");
            type(view, "streetNumber", "12");
            type(view, "city", "Toshkent");
            choose(view, "country", country);
            type(view, "phoneNumber", "+998901234567");
            click(form, true);
            return null;
        });
        return form;
    }

    /**
     * Picks an organisation, as a double click on the board does, and shows the main view as
     * ZalvotorApp does then.
     */
    ViewTuple<MainView, MainVM> pick(Organization organisation, Scene scene) throws Exception {
        return fx(() -> {
            // The organisation is selected before the main view is loaded, so the view finds it
            // when it builds its data.
            context.getOrgModule().selectedOrganizationProperty().set(organisation);
            ViewTuple<MainView, MainVM> main = FluentViewLoader.fxmlView(MainView.class).load();
            scene.setRoot(main.getView());
            // reloadData builds the main view's content and menu, which the tests then wait on.
            main.getCodeBehind().reloadData();
            return main;
        });
    }

    /**
     * It must run on the FX thread; a missing id or a control that is not a TextField throws.
     */
    static void type(Parent view, String id, String text) {
        ((TextField) view.lookup("#" + id)).setText(text);
    }

    /**
     * The caller supplies a value of the type the ComboBox holds; the unchecked cast does not
     * check it.
     */
    @SuppressWarnings("unchecked")
    static <T> void choose(Parent view, String id, T value) {
        ((ComboBox<T>) view.lookup("#" + id)).setValue(value);
    }

    /** Clicks a screen's create or save button, which must be enabled. */
    static void click(ViewTuple<?, ?> view, boolean create) {
        // The code behind must be a ToolBarView, or the cast fails; the assertion fails the test
        // when form validation has left the button disabled.
        ToolBarView toolBar = (ToolBarView) view.getCodeBehind();
        assertFalse((create ? toolBar.createButton() : toolBar.updateButton()).isDisabled());
        (create ? toolBar.createButton() : toolBar.updateButton()).fire();
    }

    /**
     * Depth-first search in pre-order that never tests the root itself and returns the first
     * match.
     */
    static <T> TreeItem<T> find(TreeItem<T> root, Predicate<T> which) {
        for (TreeItem<T> item : root.getChildren()) {
            // An item that does not match has its children searched before its next sibling.
            TreeItem<T> found = which.test(item.getValue()) ? item : find(item, which);
            if (found != null) {
                return found;
            }
        }
        // Null when nothing below the root matches, so callers that select the result select
        // nothing.
        return null;
    }
}
