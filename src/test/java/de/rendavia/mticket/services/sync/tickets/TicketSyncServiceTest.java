/*
 * Runs the ticket sync and the template download that follows it under Robolectric, recording the
 * library's listener callbacks as short strings in events. setUp logs a user in against a
 * StandInServer with a real LoginRequest and stores the returned authorizations in
 * MobileShopSession. It then registers both listeners with LibraryManager. tearDown removes the
 * listeners and logs out, so neither reaches a later test. The test checks the order and text of
 * the recorded events and the ticket metadata found in TicketRepository.
 */
package de.rendavia.mticket.services.sync.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.login.LoginCredentials;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ticket sync as the library starts it, followed by the download of the new tickets'
 * templates, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketSyncServiceTest {

    private static final String API_KEY = "test-api-key";

    private Application context;
    private DatabaseProvider provider;
    private StandInServer server;
    /**
     * Both listeners write to this one list, so the relative order of sync and download callbacks
     * can be checked. Entries are compared as exact strings, so changing a format here means
     * changing the assertions.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each callback appends a line carrying its argument: the changed flag, a count, a status
     * code, or the ticket id list in List.toString form such as [P-1001, P-1002].
     */
    private final RenteroLibraryTicketSyncEventListener2 syncListener = new RenteroLibraryTicketSyncEventListener2() {
        @Override
        public void onTicketSyncFinished(boolean changed) {
            events.add("synced " + changed);
        }

        @Override
        public void onTicketSyncFailed(HttpResponseStatus status) {
            events.add("sync failed " + status.getStatusCode());
        }

        @Override
        public void onTicketMetaDownloadStarted(int ticketCount) {
            events.add("metas " + ticketCount);
        }

        @Override
        public void onTicketMetaDownloadFinished(List<String> ticketIds) {
            events.add("metas loaded " + ticketIds);
        }

        @Override
        public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> ticketIds) {
            events.add("metas failed " + ticketIds);
        }

        @Override
        public void onTicketMetaDownloadStopped() {
            events.add("metas done");
        }
    };

    /**
     * onTicketDownloadStarted records nothing, so download entries in events are only finished,
     * failed and all-done lines.
     */
    private final RenteroLibraryTicketDownloadEventListener downloadListener = new RenteroLibraryTicketDownloadEventListener() {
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
    };

    @Before
    public void setUp() throws Exception {
        provider = TestDatabase.open();
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(API_KEY);
        BackendConfig.getInstance().setUrl(server.getUrl());
        BackendConfig.getInstance().setApiKey(API_KEY);
        ServerTime.setServerTime(context, System.currentTimeMillis());
        // execute returns the LoginResponse directly, so the authorizations are ready for the next
        // line.
        LoginResponse login = LoginRequest.create(context, new LoginCredentials("anna", "geheim123")).execute();
        // Stores the session built from the login's authorizations; the ticket sync below runs for
        // this logged-in user.
        MobileShopSession.loginWithAuthorization(context, "anna", login.getAuthorizations(), true);
        LibraryManager.addTicketSyncListener(syncListener);
        LibraryManager.addTicketDownloadListener(downloadListener);
    }

    @After
    public void tearDown() {
        // Listeners are removed and the session is ended before the server stops.
        LibraryManager.removeTicketSyncListener(syncListener);
        LibraryManager.removeTicketDownloadListener(downloadListener);
        MobileShopSession.logout(context);
        server.stop();
        BackendConfig.getInstance().setUrl(null);
        BackendConfig.getInstance().setApiKey(null);
    }

    /**
     * Runs the service the app started next, as Android would, and delivers its results.
     */
    private <T extends IntentService> void runStartedService(Class<T> serviceClass) {
        Intent intent = shadowOf(context).getNextStartedService();
        // Fails unless the next queued start intent belongs to serviceClass.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
        // Idling the main looper runs whatever the service posted there, so callbacks posted to
        // the main thread are in events when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncStoresTheUsersTicketsAndTheirTemplatesFollow() {
        // All three flags are true. syncTickets returns true here, and TicketSyncService is
        // expected next in the queue.
        assertTrue(LibraryManager.syncTickets(context, true, true, true));
        runStartedService(TicketSyncService.class);

        // The first event is the meta download start with a count of 2, matching the two tickets
        // listed on the next line.
        assertEquals("metas 2", events.get(0));
        assertTrue(events.contains("metas loaded [P-1001, P-1002]"));
        // The meta download has stopped before the sync reports that something changed.
        assertTrue(events.indexOf("metas done") < events.indexOf("synced true"));
        TicketRepository tickets = new TicketRepository(context, provider);
        assertNotNull(tickets.getTicketMeta("P-1001"));
        assertNotNull(tickets.getTicketMeta("P-1002"));
        long lastSync = ServerTime.getLastSyncTime(context);
        // The last sync time lies above zero and not after the current SystemClock.uptimeMillis.
        assertTrue(lastSync > 0 && lastSync <= SystemClock.uptimeMillis());

        // the sync asked for the templates of the new tickets; the single ticket of three days
        // ago has expired, so only the multi-ride ticket gets its template
        events.clear();
        // The download service was queued by the sync. Its run must give exactly one template
        // entry and the all-done entry, so there is not even a failed entry for P-1001.
        runStartedService(TicketDownloadService.class);
        assertEquals(Arrays.asList("template P-1002", "templates done"), events);
        assertTrue(tickets.getTicketMeta("P-1002").hasTemplate());
        assertFalse(tickets.getTicketMeta("P-1001").hasTemplate());
    }
}
