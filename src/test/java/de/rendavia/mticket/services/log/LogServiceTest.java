/*
 * Robolectric test of how queued error reports are uploaded when connectivity returns.
 * connectivityReturns lets ConnectivityChangeReceiver start a service and then runs that intent
 * through LogService synchronously. queue reads the log_messages table directly to see each
 * report's error count and retry date. With the backend down a report stays queued with one error
 * and a future retry date; once the backend is back, a new report is sent while the waiting one is
 * held back.
 */
package de.rendavia.mticket.services.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.ErrorSender;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.receiver.ConnectivityChangeReceiver;
import de.rendavia.mticket.storage.ErrorReportStore;
import de.rentero.mobile.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The upload of queued reports, started when the network returns.
 */
@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    private static final String API_KEY = "test-api-key";

    private Application context;
    private DatabaseProvider provider;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The database is opened before anything saves reports into it.
        provider = TestDatabase.open();
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(API_KEY);
        BackendConfig.getInstance().setUrl(server.getUrl());
        BackendConfig.getInstance().setApiKey(API_KEY);
        ServerTime.setServerTime(context, System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        server.stop();
        BackendConfig.getInstance().setUrl(null);
        BackendConfig.getInstance().setApiKey(null);
    }

    private void connectivityReturns() {
        // Under Robolectric the receiver only records the started service, and nothing runs until
        // the test builds that service itself.
        new ConnectivityChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent intent = shadowOf(context).getNextStartedService();
        // Runs create, handleIntent and destroy in order on this thread, so the upload is finished
        // before queue is read.
        Robolectric.buildIntentService(LogService.class, intent).create().handleIntent().destroy();
    }

    /**
     * @return errorcount and retrydate of each queued report
     */
    private long[][] queue() {
        // Reads the table directly rather than through ErrorReportStore, so the test sees the raw
        // retry bookkeeping.
        Cursor cursor = provider.getReadableDatabase().rawQuery("SELECT errorcount, retrydate FROM log_messages", null);
        try {
            long[][] rows = new long[cursor.getCount()][];
            // moveToNext returns false after the last row, so rows gets exactly getCount entries,
            // and an empty table gives an empty array.
            for (int i = 0; cursor.moveToNext(); i++) {
                rows[i] = new long[]{cursor.getLong(0), cursor.getLong(1)};
            }
            return rows;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void queuedReportsAreSentOnceTheBackendAnswers() throws Exception {
        ErrorReportStore store = new ErrorReportStore(context, provider);
        store.save(ErrorSender.createReport("P-1001", "queued"));

        // With the server stopped the upload fails, so the report stays queued.
        server.stop();
        connectivityReturns();
        long[][] rows = queue();
        assertEquals(1, rows.length);
        assertEquals(1, rows[0][0]);
        // A retry date in the future holds the report back until then.
        assertTrue(rows[0][1] > System.currentTimeMillis());

        // a report waiting for its retry is not sent yet, a new one is
        StandInServer backend = StandInServer.start(API_KEY);
        try {
            BackendConfig.getInstance().setUrl(backend.getUrl());
            store.save(ErrorSender.createReport("P-1002", "new"));
            connectivityReturns();
            String log = String.valueOf(backend.data().get("log"));
            assertTrue(log.contains("\"message\":\"new\"") && log.contains("P-1002"));
            assertTrue(!log.contains("\"message\":\"queued\""));
            // Only the held-back report remains queued, so the new one left the table once it was
            // sent.
            assertEquals(1, queue().length);
        } finally {
            backend.stop();
        }
        // Each connectivityReturns took the service it started, so none is left over.
        assertNull(shadowOf(context).getNextStartedService());
    }
}
