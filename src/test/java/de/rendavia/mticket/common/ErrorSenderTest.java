/*
 * Checks both ways an error report can go: sent straight to the server, or stored in the local
 * database when the server is gone. The test fixes the ANDROID_ID, initializes BackendConfig and
 * starts a server for the test API key. It points the config's URL and key at that server, and
 * tearDown clears both so later tests start without them. Each outcome is polled up to 200 times
 * at 50 ms, about ten seconds at most, instead of being asserted right after sendReport.
 */
package de.rendavia.mticket.common;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rentero.mobile.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorSenderTest {

    @After
    public void tearDown() {
        BackendConfig.getInstance().setUrl(null);
        BackendConfig.getInstance().setApiKey(null);
    }

    @Test
    public void reportIsSentOrQueuedWhenTheServerCannotBeReached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        BackendConfig.init(context);
        StandInServer server = StandInServer.start("test-api-key");
        BackendConfig.getInstance().setUrl(server.getUrl());
        BackendConfig.getInstance().setApiKey("test-api-key");
        // ServerTime is set to the device clock, so the server offset is near zero before any
        // report is created.
        ServerTime.setServerTime(context, System.currentTimeMillis());

        ErrorSender.sendReport(context, ErrorSender.createReport("P-1001", "sent"));
        for (int i = 0; i < 200 && !server.data().has("log"); i++) {
            Thread.sleep(50);
        }
        // The server's stored log is turned into one string, so the check finds the JSON fragment
        // of the message field anywhere in it.
        assertTrue(String.valueOf(server.data().get("log")).contains("\"message\":\"sent\""));

        // Once the server is stopped, the second report must show up as a row of log_messages. The
        // loop opens a fresh cursor on each try and closes it before the next one.
        server.stop();
        ErrorSender.sendReport(context, ErrorSender.createReport("P-1001", "queued"));
        boolean queued = false;
        for (int i = 0; i < 200 && !queued; i++) {
            Thread.sleep(50);
            Cursor cursor = DatabaseProvider.getInstance(context).getReadableDatabase()
                    .rawQuery("SELECT * FROM log_messages WHERE message = 'queued'", null);
            queued = cursor.moveToFirst();
            cursor.close();
        }
        assertTrue(queued);
    }
}
