/*
 * Drives ManifestSyncService end to end under Robolectric. Each test opens the test database and
 * starts a StandInServer, then points the BackendConfig singleton at that server's URL and key. It
 * starts the sync through the static start method and runs the queued Intent with
 * Robolectric.buildIntentService. Result codes and bundles sent to the shared ResultReceiver are
 * collected in arrival order and checked, along with the catalogue, messages and sync time the run
 * wrote. The first test also runs the ResourceService found queued after the sync, and the second
 * stops the server before starting.
 */
package de.rendavia.mticket.services.sync.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import de.rendavia.mticket.SimpleProductResolver;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.dao.general.MessageQuery;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.storage.resource.ResourceRepository;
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
 * The manifest sync as the library starts it, against the stand-in backend: catalogue, presets,
 * messages and resource files.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestSyncServiceTest {

    /**
     * The same key goes to StandInServer.start and to BackendConfig, so the library and the server
     * use one key.
     */
    private static final String API_KEY = "test-api-key";

    private Application context;
    private DatabaseProvider provider;
    private StandInServer server;
    /**
     * Filled by receiver in the order results arrive, so codes.get(i) and results.get(i) belong to
     * the same result.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Bundle> results = new ArrayList<>();
    /**
     * With a null Handler, ResultReceiver calls onReceiveResult directly on the sending thread.
     * The lists are therefore filled inside handleIntent, without idling any looper.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            codes.add(resultCode);
            results.add(resultData);
        }
    };

    @Before
    public void setUp() throws Exception {
        provider = TestDatabase.open();
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(API_KEY);
        BackendConfig.getInstance().setUrl(server.getUrl());
        BackendConfig.getInstance().setApiKey(API_KEY);
        // ServerTime is given the current wall-clock time before any service runs.
        ServerTime.setServerTime(context, System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        server.stop();
        // The BackendConfig singleton is reached statically, so its URL and key are cleared to
        // keep this test's server address from being read later.
        BackendConfig.getInstance().setUrl(null);
        BackendConfig.getInstance().setApiKey(null);
    }

    /**
     * Runs the service the app started last, as Android would.
     */
    private <T extends android.app.IntentService> void runStartedService(Class<T> serviceClass) {
        // Takes a queued start intent off Robolectric's list. The class check fails the test if a
        // different service is found there.
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent once on the calling thread, so the service's work and
        // its receiver calls are finished when this returns.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
    }

    @Test
    public void syncFillsCatalogueAndMessagesThenOnlyAsksForChanges() {
        // The third argument is false, so this start is not forced. With nothing synced yet it
        // still queues the service and returns true.
        assertTrue(ManifestSyncService.start(context, receiver, false, "de"));
        runStartedService(ManifestSyncService.class);

        // Exactly two results arrive: 1 first, then 20. The second run below expects 22 where this
        // one got 20.
        assertEquals(Arrays.asList(1, 20), codes);
        // Here ManifestCleaner is used only to read back the synced catalogue.
        ManifestCleaner catalogue = new ManifestCleaner(context, provider);
        assertEquals("Einzelticket Erwachsene Zone A", catalogue.getProductById(101).getName());
        assertFalse(catalogue.getTopSellers(-98).isEmpty());
        assertFalse(catalogue.getProductsForCategory(1).isEmpty());
        assertTrue(new SimpleProductResolver(context, "einzelticket").isLocalProduct());
        // The server's messages are stored: query(null) yields two of them.
        assertEquals(2, new MessageQuery(context, provider).query(null).size());
        long lastSync = ServerTime.getLastProductSyncTime(context);
        // The recorded sync time is compared with SystemClock.uptimeMillis, not wall-clock time.
        // So it must be positive and not later than the current uptime.
        assertTrue(lastSync > 0 && lastSync <= SystemClock.uptimeMillis());

        // the resource files of the manifest are loaded and announced
        final List<String> loaded = new ArrayList<>();
        // A one-element array lets the anonymous receiver write the flag, since a captured local
        // must be effectively final.
        final boolean[] success = new boolean[1];
        BroadcastReceiver resources = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The filter admits only these two actions, so any intent that is not
                // ACTION_FILE_LOADED is ACTION_FINISHED.
                if (ResourceService.ACTION_FILE_LOADED.equals(intent.getAction())) {
                    loaded.add(intent.getStringExtra(ResourceService.RESULT_PATH));
                } else {
                    success[0] = intent.getBooleanExtra(ResourceService.RESULT_SUCCESS, false);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ResourceService.ACTION_FILE_LOADED);
        filter.addAction(ResourceService.ACTION_FINISHED);
        // Registered before the resource service runs, so none of its broadcasts are missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(resources, filter);
        runStartedService(ResourceService.class);
        // LocalBroadcastManager hands broadcasts to a Handler on the main looper, so the looper is
        // idled before the lists are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ResourceService.isWorking());
        assertEquals(3, loaded.size());
        assertTrue(success[0]);
        // Reading logo_sepa through a repository built with the current backend key shows the file
        // was stored for that backend.
        assertNotNull(new ResourceRepository(context, provider, BackendConfig.getInstance().getBackendKey())
                .getResourceStream("logo_sepa"));

        // within the cache time only a forced sync starts; nothing changed, so nothing is replaced
        codes.clear();
        // Because this start queues nothing, the service found next below is the forced one.
        assertFalse(ManifestSyncService.start(context, receiver, false, "de"));
        assertTrue(ManifestSyncService.start(context, receiver, true, "de"));
        runStartedService(ManifestSyncService.class);
        // The first code is 1 again, but the second is 22 where the first run got 20.
        assertEquals(Arrays.asList(1, 22), codes);
        assertEquals("Einzelticket Erwachsene Zone A", catalogue.getProductById(101).getName());
        assertTrue(new SimpleProductResolver(context, "einzelticket").isLocalProduct());
        assertFalse(ResourceService.isWorking());
        // The second run queued no ResourceService, and no other service is left waiting.
        assertEquals(null, shadowOf(context).getNextStartedService());
    }

    @Test
    public void unreachableBackendFailsBothParts() {
        // Stopped before the start, so the sync's requests cannot reach the server.
        server.stop();
        assertTrue(ManifestSyncService.start(context, receiver, true, "de"));
        runStartedService(ManifestSyncService.class);

        // Two results again, -1 and 21. The first one's bundle carries the HttpResponseStatus
        // under http_response_status.
        assertEquals(Arrays.asList(-1, 21), codes);
        HttpResponseStatus status = results.get(0).getParcelable("http_response_status");
        // A code below 100 is outside the HTTP status range, which shows the failure came before
        // any response.
        assertTrue(status.getStatusCode() < 100);
        // After the failure the product sync time is still not above zero.
        assertFalse(ServerTime.getLastProductSyncTime(context) > 0);
    }
}
