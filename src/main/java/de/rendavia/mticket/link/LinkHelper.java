package de.rendavia.mticket.link;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import de.rendavia.mticket.common.LogCat;

/**
 * Opens links outside the app, and stands in for the PayPal Magnes SDK (device data collection for
 * payments) that the app does not contain: Magnes is reported as not available, it gives no GUID
 * and tracks nothing.
 */
public final class LinkHelper {

    private static final String TAG = LinkHelper.class.getSimpleName();
    /**
     * The AvailabilityChecker code for a feature that is not available.
     */
    private static final int NOT_AVAILABLE = 3;

    private LinkHelper() {
    }

    /**
     * Opens the URL in the app that handles it, usually the browser.
     */
    public static void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogCat.w(TAG, "openLink: no app for " + url);
        }
    }

    /**
     * Shows the server's note on the page about to be opened.
     */
    public static void show(Context context, CharSequence info) {
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    public static int getMagnesAvailability() {
        return NOT_AVAILABLE;
    }

    public static void requestMagnesGuid(Context context, Runnable onReady) {
        LogCat.i(TAG, "requestMagnesGuid: Magnes is not available");
    }

    /**
     * @return null: there is no Magnes GUID
     */
    public static String getMagnesGuid() {
        return null;
    }

    public static void resumeTracking() {
    }

    public static void pauseTracking() {
    }

    public static void releaseTracking() {
    }
}
