package de.rendavia.mticket.common;

import android.content.Context;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;

/**
 * The backend's clock as seen from the device, and the times of the last syncs.
 * <p>
 * Each server time received ({@link #setServerTime}) stores the offset between server and device
 * clock under {@link MobileShopPrefKey#SERVER_TIME_OFFSET} and anchors the server time to the
 * device's monotonic clock for the rest of the process, so that a change of the device clock
 * neither moves the server time nor goes unnoticed. The last sync times are uptime readings
 * ({@link SystemClock#uptimeMillis()}), as the sync services store them.
 */
public final class ServerTime {

    /**
     * A device clock moved by more than this against the monotonic clock counts as manipulated.
     */
    private static final long MANIPULATION_TOLERANCE_MS = 60 * 1000L;
    /**
     * Minimum time between two ticket syncs unless a sync is forced.
     */
    private static final long TICKET_SYNC_INTERVAL_MS = 15 * 60 * 1000L;

    private static final Set<Object> listeners = new CopyOnWriteArraySet<>();
    /**
     * Server time and elapsed realtime at the last server time received in this process; 0 for
     * none yet.
     */
    private static long sServerTimeAtSync;
    private static long sElapsedAtSync;

    private ServerTime() {
    }

    /**
     * Records a time read from the server, e.g. from a response's date header.
     */
    public static synchronized void setServerTime(Context context, long serverTime) {
        sServerTimeAtSync = serverTime;
        sElapsedAtSync = SystemClock.elapsedRealtime();
        MobileShopPrefs.putLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET,
                serverTime - System.currentTimeMillis());
    }

    /**
     * @return server time minus device time in milliseconds, 0 while none is known
     */
    public static long getServerTimeOffset(Context context) {
        return MobileShopPrefs.getLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, 0L);
    }

    public static long getOffset(Context context) {
        return getServerTimeOffset(context);
    }

    public static long getOffsetMillis(Context context) {
        return getServerTimeOffset(context);
    }

    /**
     * @return the current server time in epoch milliseconds
     */
    public static synchronized long getServerTime(Context context) {
        if (sElapsedAtSync != 0) {
            return sServerTimeAtSync + SystemClock.elapsedRealtime() - sElapsedAtSync;
        }
        return System.currentTimeMillis() + getServerTimeOffset(context);
    }

    public static long getTime(Context context) {
        return getServerTime(context);
    }

    public static long getServerTimeMillis(Context context) {
        return getServerTime(context);
    }

    public static long getCurrentTime(Context context) {
        return getServerTime(context);
    }

    public static long now(Context context) {
        return getServerTime(context);
    }

    /**
     * @return the server time at a sync stored as uptime, e.g. {@link #getLastSyncTime}; 0 for
     * none since boot. For example, offset 0, now 1,000,000,000, uptime 3,600,000 and a sync at
     * uptime 3,000,000 give 999,400,000, ten minutes back.
     */
    public static long uptimeToServerTime(Context context, long syncUptime) {
        long uptime = SystemClock.uptimeMillis();
        return syncUptime > 0 && syncUptime <= uptime
                ? getServerTimeOffset(context) + System.currentTimeMillis() - uptime + syncUptime : 0;
    }

    /**
     * @return a calendar in the backend's time zone, set to the current server time
     */
    public static Calendar getCalendar(Context context) {
        Calendar calendar = Calendar.getInstance(Backend.getTimeZone());
        calendar.setTimeInMillis(getServerTime(context));
        return calendar;
    }

    /**
     * @return true if the device clock was changed since the last server time was received
     */
    public static synchronized boolean isTimeManipulated(Context context) {
        if (sElapsedAtSync == 0) {
            return false;
        }
        long expected = sServerTimeAtSync + SystemClock.elapsedRealtime() - sElapsedAtSync;
        long deviceServerTime = System.currentTimeMillis() + getServerTimeOffset(context);
        return Math.abs(deviceServerTime - expected) > MANIPULATION_TOLERANCE_MS;
    }

    /**
     * @return true while the device clock has not been compared with the server's in this process
     */
    public static synchronized boolean isDeviceTimeUnreliable(Context context) {
        return sElapsedAtSync == 0;
    }

    /**
     * Compares the locale with the one of the last call, kept under
     * {@link MobileShopPrefKey#CUSTOMER_LANGUAGE}, and keeps the new one.
     *
     * @return true if the locale differs from the last one, or if there was none
     */
    public static boolean isLocaleChanged(Context context, String locale) {
        if (locale.equals(MobileShopPrefs.getString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, null))) {
            return false;
        }
        MobileShopPrefs.putString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, locale);
        return true;
    }

    /**
     * @return the uptime of the last ticket sync, 0 for none
     */
    public static long getLastSyncTime(Context context) {
        return MobileShopPrefs.getLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, 0L);
    }

    public static long getLastTicketSyncTime(Context context) {
        return getLastSyncTime(context);
    }

    public static boolean isFirstTicketSync(Context context) {
        return !MobileShopPrefs.hasKey(context, MobileShopPrefKey.LAST_TICKET_SYNC);
    }

    /**
     * @return the uptime of the last product (manifest) sync, 0 for none
     */
    public static long getLastProductSyncTime(Context context) {
        return MobileShopPrefs.getLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, 0L);
    }

    public static long getManifestSyncTime(Context context) {
        return getLastProductSyncTime(context);
    }

    public static boolean isFirstProductSync(Context context) {
        return !MobileShopPrefs.hasKey(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);
    }

    /**
     * A ticket sync is due when the server time is not to be trusted, after a reboot, or when
     * the last sync is older than 15 minutes.
     */
    public static boolean isSyncDue(Context context) {
        if (isTimeManipulated(context) || isDeviceTimeUnreliable(context)) {
            return true;
        }
        long uptime = SystemClock.uptimeMillis();
        long lastSync = getLastSyncTime(context);
        return lastSync > uptime || uptime > lastSync + TICKET_SYNC_INTERVAL_MS;
    }

    public static boolean isRefreshNeeded(Context context) {
        return isSyncDue(context);
    }

    /**
     * @return how an anonymous buyer is remembered ("none", "active_remember", …), kept under
     * {@link MobileShopPrefKey#ANONYMOUS_TYPE}; "none" while unknown
     */
    public static String getRememberMode(Context context) {
        return MobileShopPrefs.getString(context, MobileShopPrefKey.ANONYMOUS_TYPE, "none");
    }

    /**
     * Keeps the screens that show server time while they are attached.
     */
    public static void register(Object listener) {
        listeners.add(listener);
    }

    public static void unregister(Object listener) {
        listeners.remove(listener);
    }

    public static void addListener(Object listener) {
        register(listener);
    }

    public static void removeListener(Object listener) {
        unregister(listener);
    }
}
