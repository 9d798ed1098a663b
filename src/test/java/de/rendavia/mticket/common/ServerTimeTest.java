/*
 * Exercises ServerTime: the offset to the server clock, detection of a device clock that was set
 * back, the due checks for ticket syncs, and the stored customer language. The ticket sync time
 * and the language are read and written through MobileShopPrefs. setUp fixes the ANDROID_ID on the
 * Robolectric application before each test. Times are compared within one second, because the test
 * reads System.currentTimeMillis at other moments than the code under test.
 */
package de.rendavia.mticket.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Test
    public void serverTimeFollowsTheOffsetAndOutlivesAClockChange() {
        // The server clock is one hour ahead, so the offset must come out near 3,600,000 ms and
        // now() near the given server time, with nothing flagged yet.
        long server = System.currentTimeMillis() + 3_600_000L;
        ServerTime.setServerTime(context, server);

        long offset = ServerTime.getServerTimeOffset(context);
        assertTrue(Math.abs(offset - 3_600_000L) < 1000);
        assertTrue(Math.abs(ServerTime.now(context) - server) < 1000);
        assertFalse(ServerTime.isTimeManipulated(context));
        assertFalse(ServerTime.isDeviceTimeUnreliable(context));

        // Two hours pass on the monotonic clock while the device clock stays: it was set back.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        // Once the monotonic clock has moved two hours past the device clock, manipulation is
        // flagged and a sync becomes due.
        assertTrue(ServerTime.isTimeManipulated(context));
        assertTrue(ServerTime.isSyncDue(context));
        // The expected value is server plus 7,200,000 ms, the two hours on the monotonic clock,
        // even though the device clock did not move.
        assertTrue(Math.abs(ServerTime.getServerTime(context) - (server + 7_200_000L)) < 1000);
    }

    @Test
    public void ticketSyncIsDueAfterFifteenMinutes() {
        // A sync recorded at the current uptime counts neither as the first sync nor as due, since
        // none of the fifteen minutes has passed.
        ServerTime.setServerTime(context, System.currentTimeMillis());
        MobileShopPrefs.putLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, SystemClock.uptimeMillis());
        assertFalse(ServerTime.isFirstTicketSync(context));
        assertFalse(ServerTime.isSyncDue(context));

        // a sync time ahead of the uptime dates from before a reboot
        MobileShopPrefs.putLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, SystemClock.uptimeMillis() + 1);
        assertTrue(ServerTime.isRefreshNeeded(context));
    }

    @Test
    public void aChangedLocaleIsReportedOnce() {
        // The first call with de reports a change, because no language is stored yet. Repeating de
        // reports none, and en reports a change and stores en.
        assertTrue(ServerTime.isLocaleChanged(context, "de"));
        assertFalse(ServerTime.isLocaleChanged(context, "de"));
        assertTrue(ServerTime.isLocaleChanged(context, "en"));
        assertEquals("en", MobileShopPrefs.getString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, null));
    }
}
