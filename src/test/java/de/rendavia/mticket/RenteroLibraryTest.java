/*
 * Drives the static RenteroLibrary facade from a launched host activity against a local test
 * server, recording what its listeners hear. setUp opens the test database, starts the server,
 * launches the host and registers one Listeners object for product sync, ticket sync, ticket
 * download and login events; tearDown removes it, logs out and stops the device. The listener
 * callbacks append short strings to the shared events list, which the tests compare in order.
 * Screens that a library call starts are checked by opened(), which follows the started activity,
 * names it and finishes it.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.model.login.LoginCredentials;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.android.R;
import de.rentero.mobile.standin.StandInServer;
import de.rentero.mobile.start.Device;
import de.zenririo.cordova.plugin.RenteroMobileShopLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the library's facade as the host app calls them, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class RenteroLibraryTest {

    /**
     * Starts the server, launches the host, follows the activity a call started and lets pending
     * work finish in settle().
     */
    private final Device device = new Device();
    /**
     * Event strings in the order the listeners heard them; tests clear the list before a step
     * whose events they compare exactly.
     */
    private final List<String> events = new ArrayList<>();
    private Activity host;
    /**
     * The server from setUp; a test may stop it to make a request fail.
     */
    private StandInServer server;

    /**
     * One instance serves all four listener kinds, so tearDown must remove this same object.
     */
    private final Listeners listeners = new Listeners();

    @Before
    public void setUp() throws Exception {
        TestDatabase.open();
        server = device.start();
        host = device.launch(null, null);
        // The listeners are added after the host is launched, so nothing the launch triggers
        // reaches the events list.
        RenteroLibrary.addProductSyncEventListener(listeners);
        RenteroLibrary.addTicketSyncEventListener(listeners);
        RenteroLibrary.addTicketDownloadEventListener(listeners);
        RenteroLibrary.addLoginEventListener(listeners);
    }

    @After
    public void tearDown() {
        RenteroLibrary.removeProductSyncEventListener(listeners);
        RenteroLibrary.removeTicketSyncEventListener(listeners);
        RenteroLibrary.removeTicketDownloadEventListener(listeners);
        RenteroLibrary.removeLoginEventListener(listeners);
        // Clears any session that login() stored, so each test starts logged out.
        MobileShopSession.logout(host);
        device.stop();
    }

    /** The screen the last call opened (its activity, the fragment it shows, the ticket list's tab); then left. */
    private String opened(int requestCode) throws Exception {
        // Each show call returns the request code it started with; every screen must have been
        // started with the library's own code.
        assertEquals(RenteroLibrary.LIBRARY_REQUEST_CODE, requestCode);
        // If the call started nothing, screen is null and the next line throws, failing the test.
        Activity screen = device.follow();
        // trim() drops the space when the screen part is blank, which is how a plain activity
        // yields a name such as "RenteroTicketActivity".
        String name = (screen.getClass().getSimpleName() + " " + Device.screen(screen)).trim();
        // The pager is looked up before finish(); only screens that have it get their current tab
        // index appended, e.g. "TicketListFragment2 1".
        ViewPager tabs = screen.findViewById(R.id.rentero_ticketlist_pager);
        // Finishing and settling return control to the host, so the next opened() call sees only
        // its own start.
        screen.finish();
        device.settle();
        return tabs == null ? name : name + " " + tabs.getCurrentItem();
    }

    /**
     * Runs a real LoginRequest synchronously with execute() and stores its authorizations as the
     * session, so the user is logged in when this returns.
     */
    private void login() throws Exception {
        MobileShopSession.loginWithAuthorization(host, "anna",
                LoginRequest.create(host, new LoginCredentials("anna", "geheim123")).execute().getAuthorizations(), true);
    }

    /**
     * The origin becomes the TMS reference and the destination the TMS path, which the failure
     * callback reports.
     */
    private static RenteRoMobileShopRelationData relation(final String origin, final String destination) {
        return new RenteRoMobileShopRelationData() {
            @Override
            public String getTMSPath() {
                return destination;
            }

            @Override
            public String getTMSReference() {
                return origin;
            }
        };
    }

    @Test
    public void productsAreSyncedAndTheListenersHearIt() throws Exception {
        // With the server down the first sync fails, which the events later show as "products
        // failed 0".
        server.stop();
        assertTrue(RenteroLibrary.syncProducts(host, true));
        device.settle();
        // A failed sync leaves the first-sync flag set.
        assertTrue(RenteroLibrary.isFirstProductSync(host));

        // Points the live backend at a newly started server with the device's API key, so the
        // second sync can reach it.
        RenteroLibrary.updateBackend(host, "gvh-live", device.start().getUrl(), Device.API_KEY);
        assertTrue(RenteroLibrary.syncProducts(host, true));
        device.settle();
        assertEquals(Arrays.asList("products failed 0", "products synced"), events);
        assertTrue(RenteroLibrary.hasSyncedProducts());
        assertFalse(RenteroLibrary.isFirstProductSync(host));
        // The recorded sync time, in milliseconds, must lie within one minute of now.
        assertTrue(Math.abs(RenteroLibrary.getLastProductSyncDate(host) - System.currentTimeMillis()) < 60000);
        // Category names come from the synced products.
        assertTrue(RenteroLibrary.getProductCategories(host).containsValue("Tagestickets"));
    }

    @Test
    public void ticketsAreSyncedAndAFailedTemplateIsLoadedAgainOnRequest() throws Exception {
        // Ticket sync needs a session, so the test logs in first.
        login();
        // as at the app's start, which earlier tests of this process have passed
        ReflectionHelpers.setStaticField(LibraryManager.class, "ticketSyncFinished", false);
        assertFalse(RenteroLibrary.hasSyncedTickets());
        // The sync's outcome arrives only during settle(), as the last event; login's own event
        // comes earlier, so only the last entry is checked.
        assertTrue(RenteroLibrary.syncTickets(host, true, false));
        device.settle();
        assertEquals("tickets synced true", events.get(events.size() - 1));
        assertTrue(RenteroLibrary.hasSyncedTickets());
        assertFalse(RenteroLibrary.isFirstTicketSync(host));
        List<BaseTicketMeta> tickets = RenteroLibrary.getTickets(host);
        assertEquals(2, tickets.size());
        // The two tickets may arrive in either order, so the one with purchase id P-1002 is
        // picked; right after the sync it has no template.
        BaseTicketMeta ticket = tickets.get(0).getPurchaseId().equals("P-1002") ? tickets.get(0) : tickets.get(1);
        assertFalse(ticket.hasTemplate());

        // the multi-ride ticket is still valid, so its template is loaded
        events.clear();
        // Pressing the positive button loads the template again; its download events arrive during
        // settle().
        AlertDialog dialog = RenteroLibrary.buildDownloadFailedTicketDialog(host, ticket).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals(Arrays.asList("template P-1002", "templates done"), events);

        // showTicket's code is not kept; passing LIBRARY_REQUEST_CODE to opened() only satisfies
        // its own check.
        RenteroLibrary.showTicket(host, "P-1002");
        assertEquals("RenteroTicketActivity", opened(RenteroLibrary.LIBRARY_REQUEST_CODE));
        // The expired tab must leave the ticket list's pager at item 1.
        assertEquals("RenteroActivity TicketListFragment2 1", opened(RenteroLibrary.showTicketListScreen(host, TicketListTabId.EXPIRED)));
    }

    @Test
    public void loginGatesTheAccountScreensAndTheAccessToken() throws Exception {
        // Records "token" or "failed <code>" in call order, never the token itself.
        final List<String> tokens = new ArrayList<>();
        RenteroLibraryAccessTokenCallback callback = new RenteroLibraryAccessTokenCallback() {
            @Override
            public void onAccessTokenAvailable(String token) {
                tokens.add("token");
            }

            @Override
            public void onAccessTokenRequestFailed(int statusCode) {
                tokens.add("failed " + statusCode);
            }
        };
        assertFalse(RenteroLibrary.isUserLoggedIn(host));
        // Requested while logged out; its outcome must be the first entry, "failed -2".
        RenteroLibrary.requestAccessToken(host, "bikesharing", callback);
        // Both account screens must refuse while logged out: gate 0 tries the personal data, gate
        // 1 the login data, each throwing IllegalStateException and starting no activity.
        for (int gate = 0; gate < 2; gate++) {
            try {
                if (gate == 0) {
                    RenteroLibrary.showPersonalData(host, false);
                } else {
                    RenteroLibrary.showLoginData(host, true);
                }
                // Reached only when the call did not throw.
                fail();
            } catch (IllegalStateException expected) {
                assertNull(device.follow());
            }
        }
        // The login screen itself opens while logged out.
        assertEquals("RenteroActivity LoginFragment", opened(RenteroLibrary.showLoginScreen(host)));

        // Cleared so that only the login's event is compared.
        events.clear();
        login();
        assertEquals(Arrays.asList("logged in"), events);
        assertTrue(RenteroLibrary.isUserLoggedIn(host));
        assertEquals("anna", RenteroLibrary.getCurrentUser(host));
        // Once logged in, showLoginScreen with true must throw IllegalStateException and start
        // nothing.
        try {
            RenteroLibrary.showLoginScreen(host, true);
            fail();
        } catch (IllegalStateException expected) {
            assertNull(device.follow());
        }
        assertEquals("RenteroActivity CustomerDataFragment", opened(RenteroLibrary.showPersonalData(host, false)));
        assertEquals("RenteroActivity PasswordChangeFragment", opened(RenteroLibrary.showLoginData(host, true)));
        // After login the first scope yields a token and the second fails with status 404; both
        // results arrive during settle().
        RenteroLibrary.requestAccessToken(host, "bikesharing", callback);
        RenteroLibrary.requestAccessToken(host, "carsharing", callback);
        device.settle();
        assertEquals(Arrays.asList("failed -2", "token", "failed 404"), tokens);

        // Logging out must be the last event heard and end the session.
        RenteroLibrary.logoutCurrentUser(host);
        device.settle();
        assertEquals("logged out", events.get(events.size() - 1));
        assertFalse(RenteroLibrary.isUserLoggedIn(host));
    }

    @Test
    public void backendsAreChosenAndUpdatedByTheirKeys() {
        // The keys come in this fixed order, as the list's toString shows.
        assertEquals("[gvh-live, gvh-qs, gvh-qs-shop]", RenteroLibrary.getBackendKeys().toString());
        RenteroLibrary.setBackend(host, "gvh-qs");
        assertEquals("gvh-qs", BackendConfig.getCurrentBackend().getKey());
        // An unknown key throws IllegalArgumentException and leaves the current backend unchanged.
        try {
            RenteroLibrary.setBackend(host, "gvh-test");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("gvh-qs", BackendConfig.getCurrentBackend().getKey());
        }
        // updateBackend changes the server address of the current backend at once.
        RenteroLibrary.updateBackend(host, "gvh-qs", "http://127.0.0.1:1/qs", "qs-key");
        assertEquals("http://127.0.0.1:1/qs", BackendConfig.getCurrentBackend().getServerUrl());
        RenteroLibrary.updateBackend(host, "gvh-qs", null, null);
        RenteroLibrary.setBackend(host, "gvh-live");
        // Updating an unknown key throws IllegalArgumentException as well.
        try {
            RenteroLibrary.updateBackend(host, "gvh-test", "http://127.0.0.1:1/test", "key");
            fail();
        } catch (IllegalArgumentException expected) {
            // unknown backend
        }
    }

    @Test
    public void hostLocationIsHandedBackAsTheResult() {
        // setLocationResult ends the host with RESULT_OK and puts the location into the result
        // intent under EXTRA_LOCATION.
        RenteroLibrary.setLocationResult(host, new RenteroMobileShopLocation("25000011", "Kröpcke"));
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        // Converting the extra back must keep the name given above.
        LocationItem location = RenteroLibraryBaseProduct.convertMobileShopLocationToBaseLocation(
                (MobileShopLocation) result.getParcelableExtra(RenteroLibrary.EXTRA_LOCATION));
        assertEquals("Kröpcke", location.getName());
    }

    @Test
    public void hostProductsAreCheckedResolvedAndShown() throws Exception {
        // A dynamic proxy implements the product interface: getTMSIdentifier returns
        // "einzelticket", int getters return 1 and all other methods return null.
        RenteRoMobileShopSimpleProductData simple = (RenteRoMobileShopSimpleProductData) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RenteRoMobileShopSimpleProductData.class},
                (proxy, method, args) -> method.getName().equals("getTMSIdentifier") ? "einzelticket"
                        : method.getReturnType() == int.class ? 1 : null);
        // Before a product sync the product cannot be bought; once the products are synced it can.
        assertFalse(RenteroLibrary.purchaseableProduct(host, simple));
        RenteroLibrary.syncProducts(host, true);
        device.settle();
        assertTrue(RenteroLibrary.purchaseableProduct(host, simple));
        assertEquals("RenteroActivity ProductFragment", opened(RenteroLibrary.showProduct(host, simple)));

        final List<RenteRoMobileShopRelationProduct> loaded = new ArrayList<>();
        RenteroLibraryRelationProductRequestCallback callback = new RenteroLibraryRelationProductRequestCallback() {
            @Override
            public void onRelationProductLoaded(RenteRoMobileShopRelationData data, RenteRoMobileShopRelationProduct product) {
                loaded.add(product);
            }

            @Override
            public void onRelationProductDownloadFailed(RenteRoMobileShopRelationData data, CharSequence errorMessage) {
                events.add("relation failed " + data.getTMSPath());
            }
        };
        // Same origin, two destinations: the first relation loads one product, the second fails
        // and its path is recorded in the events.
        RenteroLibrary.loadRelationProduct(host, relation("de:03241:31", "de:03241:1"), callback);
        RenteroLibrary.loadRelationProduct(host, relation("de:03241:31", "de:03241:99"), callback);
        device.settle();
        assertEquals(1, loaded.size());
        assertTrue(events.contains("relation failed de:03241:99"));
        // Both a loaded relation product and a bare relation must open the product screen.
        assertEquals("RenteroActivity ProductFragment", opened(RenteroLibrary.showProduct(host, loaded.get(0), true)));
        assertEquals("RenteroActivity ProductFragment", opened(RenteroLibrary.showProduct(host, relation("de:03241:31", "de:03241:1"))));
    }

    @Test
    public void eachScreenOpensInTheShop() throws Exception {
        // Each call starts the shop activity with the named fragment; opened() finishes each
        // screen before the next call.
        assertEquals("RenteroActivity DashboardFragment", opened(RenteroLibrary.showDashboard(host)));
        assertEquals("RenteroActivity ProductListPagerFragment", opened(RenteroLibrary.showProductListScreen(host, true)));
        assertEquals("RenteroActivity ProductListPagerFragment", opened(RenteroLibrary.showProductListScreenByCategoryId(host, false, 2)));
        assertEquals("RenteroActivity InfoOptionFragment", opened(RenteroLibrary.showInfoScreen(host)));
    }

    /**
     * Turns each callback into a short event string; the ticket meta and download-start callbacks
     * record nothing.
     */
    private final class Listeners implements RenteroLibraryProductSyncEventListener, RenteroLibraryTicketSyncEventListener2,
            RenteroLibraryTicketDownloadEventListener, RenteroLibraryLoginEventListener {

        @Override
        public void onProductSyncFinished() {
            events.add("products synced");
        }

        @Override
        public void onProductSyncFailed(int statusCode) {
            events.add("products failed " + statusCode);
        }

        @Override
        public void onTicketSyncFinished(boolean changed) {
            events.add("tickets synced " + changed);
        }

        @Override
        public void onTicketSyncFailed(HttpResponseStatus status) {
            // The status must not be null here, or getStatusCode() throws.
            events.add("tickets failed " + status.getStatusCode());
        }

        @Override
        public void onTicketMetaDownloadStarted(int ticketCount) {
        }

        @Override
        public void onTicketMetaDownloadFinished(List<String> ticketIds) {
        }

        @Override
        public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> ticketIds) {
        }

        @Override
        public void onTicketMetaDownloadStopped() {
        }

        @Override
        public void onTicketDownloadStarted(String ticketId) {
        }

        @Override
        public void onTicketDownloadFinished(String ticketId) {
            events.add("template " + ticketId);
        }

        @Override
        public void onTicketDownloadFailed(String ticketId, int statusCode) {
            events.add("template failed " + ticketId);
        }

        @Override
        public void onAllTicketDownloadsFinished() {
            events.add("templates done");
        }

        @Override
        public void onUserLoggedIn() {
            events.add("logged in");
        }

        @Override
        public void onUserLoggedOut() {
            events.add("logged out");
        }
    }
}
