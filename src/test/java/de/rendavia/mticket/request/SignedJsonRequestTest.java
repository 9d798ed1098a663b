/*
 * Robolectric tests that run the app's signed JSON requests for login, logout, customer data,
 * password change and stop search against a StandInServer. setUp initialises BackendConfig, points
 * it at the server with the shared key, fixes the device id and server time, and logs out.
 * tearDown stops the server and clears the singleton's URL and key. Tests that need a session call
 * login, which stores the returned authorizations so the following requests carry them. Refusals
 * are checked through the HTTP status and server message of HttpStatusException, and through
 * ServiceException in the key test.
 */
package de.rendavia.mticket.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.model.customer.PriceInfo;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.model.login.LoginCredentials;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.model.passwordchange.PasswordChangeResponse;
import de.rendavia.mticket.request.customer.CustomerDataLoadRequest;
import de.rendavia.mticket.request.customer.CustomerDataSubmitRequest;
import de.rendavia.mticket.request.location.LocationRequest;
import de.rendavia.mticket.request.location.LocationSearchRequest;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.request.logout.LogoutRequest;
import de.rendavia.mticket.request.passwordchange.PasswordChangeSaveRequest;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * The app's signed requests against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedJsonRequestTest {

    private static final String API_KEY = "test-api-key";

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Initialises BackendConfig from this context before its URL and key are set.
        BackendConfig.init(context);
        server = StandInServer.start(API_KEY);
        BackendConfig.getInstance().setUrl(server.getUrl());
        BackendConfig.getInstance().setApiKey(API_KEY);
        // Server time is set to now; dateOutOfRangeTakesOverTheServersTime moves it back an hour
        // to provoke a 400.
        ServerTime.setServerTime(context, System.currentTimeMillis());
        MobileShopSession.logout(context);
    }

    @After
    public void tearDown() {
        server.stop();
        BackendConfig.getInstance().setUrl(null);
        BackendConfig.getInstance().setApiKey(null);
    }

    private void login(String username, String password) throws Exception {
        LoginResponse response = LoginRequest.create(context, new LoginCredentials(username, password)).execute();
        // Stores the session under the given username, so the following requests run as that user.
        MobileShopSession.loginWithAuthorization(context, username, response.getAuthorizations(), true);
    }

    @Test
    public void loginOpensTheSessionThatSignsTheNextRequests() throws Exception {
        login("anna", "geheim123");

        PriceInfo form = new CustomerDataLoadRequest(context).execute();
        assertTrue(form.requiresAuth());
        assertEquals("Schulz", field(form, "customer.last_name").getValue());
    }

    @Test
    public void loginIsRefusedForWrongPasswordsAndLockedUsers() throws Exception {
        // A wrong password yields 401 and a locked account 403, each with its own message, and
        // neither leaves a session.
        assertRefused("anna", "falsch", 401, "Benutzername oder Passwort ist falsch.");
        assertRefused("bernd", "sommer2020", 403, "Ihr Konto ist gesperrt. Bitte wenden Sie sich an den Kundendienst.");
        assertFalse(MobileShopSession.isLoggedIn(context));
    }

    /**
     * Fails the test if the login succeeds, otherwise compares the status and the server message
     * exactly; any other exception propagates.
     */
    private void assertRefused(String username, String password, int status, String message) throws Exception {
        try {
            LoginRequest.create(context, new LoginCredentials(username, password)).execute();
            fail();
        } catch (HttpStatusException e) {
            assertEquals(status, e.getStatus().getStatusCode());
            assertEquals(message, e.getStatus().getServerMessage());
        }
    }

    @Test
    public void customerDataIsCheckedSavedAndLoadedBack() throws Exception {
        login("anna", "geheim123");
        // The loaded form is turned into the grouped values the submit request sends, then the
        // city is changed and the email emptied.
        JsonObject values = valuesOf(new CustomerDataLoadRequest(context).execute());
        values.getAsJsonObject("customer").addProperty("city", "Laatzen");
        values.getAsJsonObject("customer").addProperty("email", "");

        // An empty email comes back as a field error on customer.email in the response, not as an
        // exception.
        assertEquals("customer.email", new CustomerDataSubmitRequest(context, values).execute().getErrors().get(0).getField());

        values.getAsJsonObject("customer").addProperty("email", "anna@example.org");
        // With a valid email the submit has no field errors, and the reload below shows both
        // changes were stored.
        assertFalse(new CustomerDataSubmitRequest(context, values).execute().hasFieldErrors());
        PriceInfo form = new CustomerDataLoadRequest(context).execute();
        assertEquals("Laatzen", field(form, "customer.city").getValue());
        assertEquals("anna@example.org", field(form, "customer.email").getValue());
    }

    @Test
    public void requestSignedWithAnotherKeyIsRefused() throws Exception {
        login("anna", "geheim123");
        JsonObject values = valuesOf(new CustomerDataLoadRequest(context).execute());
        values.getAsJsonObject("customer").addProperty("city", "Laatzen");

        // From here the client signs with a key the server does not hold.
        BackendConfig.getInstance().setApiKey("another-key");
        try {
            new CustomerDataSubmitRequest(context, values).execute();
            fail();
        } catch (ServiceException expected) {
            // the server refused the request, and its answer is not signed with this key
        }

        // With the original key restored, the city is still Hannover, so the refused submit
        // changed nothing.
        BackendConfig.getInstance().setApiKey(API_KEY);
        assertEquals("Hannover", field(new CustomerDataLoadRequest(context).execute(), "customer.city").getValue());
    }

    @Test
    public void unauthorizedAnswerToAnEndedSessionLogsOut() throws Exception {
        login("anna", "geheim123");
        // the server ends the session, the app still holds it
        new LogoutRequest(context).execute();
        // Makes any AsyncTask started from here run at once on the calling thread, so background
        // work triggered by the 401 finishes inside execute.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });

        try {
            new CustomerDataLoadRequest(context).execute();
            fail();
        } catch (HttpStatusException e) {
            assertEquals(401, e.getStatus().getStatusCode());
        }
        // Drains the main looper so that posted callbacks run before the session is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The session is gone only after the 401 answer was handled.
        assertFalse(MobileShopSession.isLoggedIn(context));
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() throws Exception {
        login("anna", "geheim123");

        // A wrong current password comes back as a form error on password.current, not as an
        // exception.
        PasswordChangeResponse wrong = new PasswordChangeSaveRequest(context, passwords("falsch", "neu12345")).execute();
        assertEquals("password.current", wrong.getFormErrors().get(0).getField());
        assertFalse(new PasswordChangeSaveRequest(context, passwords("geheim123", "neu12345")).execute().hasFormErrors());

        // Logging in with the new password succeeds only if the change was stored; a refusal would
        // throw and fail the test.
        login("anna", "neu12345");
    }

    /**
     * Builds {"password": {"current": ..., "new": ...}}, the grouped shape the password change
     * request sends.
     */
    private static JsonObject passwords(String current, String changed) {
        JsonObject password = new JsonObject();
        password.addProperty("current", current);
        password.addProperty("new", changed);
        JsonObject values = new JsonObject();
        values.add("password", password);
        return values;
    }

    @Test
    public void stopsAreFoundByTheirNameAndNearAPosition() throws Exception {
        // The lowercase text kröp finds Kröpcke and nothing else.
        List<LocationItem> found = LocationSearchRequest.create(context, "location/search", "kröp").execute();
        assertEquals(1, found.size());
        assertEquals("Kröpcke", found.get(0).getName());

        // A position close to Hauptbahnhof: it must be the first stop returned, and Messe/Ost must
        // not be listed at all.
        Location here = new Location("gps");
        here.setLatitude(52.3767);
        here.setLongitude(9.7412);
        List<LocationItem> near = LocationRequest.create(context, "location/nearby", here).execute();
        assertEquals("Hauptbahnhof", near.get(0).getName());
        for (LocationItem stop : near) {
            assertFalse(stop.getName(), "Messe/Ost".equals(stop.getName()));
        }
    }

    @Test
    public void dateOutOfRangeTakesOverTheServersTime() throws Exception {
        // An hour behind the real clock puts the request date outside what the server accepts, so
        // it answers 400.
        ServerTime.setServerTime(context, System.currentTimeMillis() - 60 * 60 * 1000L);
        try {
            LocationSearchRequest.create(context, "location/search", "kröp").execute();
            fail();
        } catch (HttpStatusException e) {
            assertEquals(400, e.getStatus().getStatusCode());
        }

        // The second attempt succeeds without the test resetting the time, so handling the 400
        // must have taken over the server's time.
        assertEquals(1, LocationSearchRequest.create(context, "location/search", "kröp").execute().size());
    }

    /**
     * Searches every block for the field id; a missing id fails the test with an AssertionError
     * naming it.
     */
    private static FieldModel field(PriceInfo form, String id) {
        for (BlockModel block : form.getBlocks()) {
            for (FieldModel field : block.getFields()) {
                if (id.equals(field.getId())) {
                    return field;
                }
            }
        }
        throw new AssertionError("no field " + id);
    }

    /**
     * @return the form's values by group and name, as the customer data screen sends them
     */
    private static JsonObject valuesOf(PriceInfo form) {
        JsonObject values = new JsonObject();
        for (BlockModel block : form.getBlocks()) {
            for (FieldModel field : block.getFields()) {
                // Values are keyed by the definition's group and name, so a field in group
                // customer named city lands at values.customer.city.
                String group = field.getDefinition().getGroup();
                // Each group object is created once, when the first of its fields appears.
                if (!values.has(group)) {
                    values.add(group, new JsonObject());
                }
                values.getAsJsonObject(group).addProperty(field.getDefinition().getName(), field.getValue());
            }
        }
        return values;
    }
}
