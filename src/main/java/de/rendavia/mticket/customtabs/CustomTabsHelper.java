package de.rendavia.mticket.customtabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rentero.mobile.android.R;

public class CustomTabsHelper {
	private static final String TAG = "a";

	public static final int notAvailableMessage = R.string.rentero_customtabs_not_available;

	private CustomTabsHelper() {
		// use static chrome tabs utilities
	}

	/**
	 * Determines if CustomTabs are supported on the current system.
	 * 
	 * @param context activity from which the support is checked
	 * @return result of the check
	 */
	public static int getCustomTabsSupport (final Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// Android version too old
			return 2;
		} else {
			Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
			// resolveService returns null when no installed app handles the Custom Tabs service
			// action.
			if (context.getPackageManager().resolveService(serviceIntent, 0) != null) {
				// supported
				return 0;
			} else {
				// no custom tabs service installed
				return 3;
			}
		}
	}

	/**
	 * Opens a webpage in browser/custom tab activity
	 * @param activity activity to start the new activity from.
	 * @param url url of the page that should be opened.
	 */
	public static void openBrowser(final Activity activity, final Uri url) {
		boolean customTabIteractionStarted = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			// The toolbar takes its color from the activity theme's primary color attribute.
			builder.setToolbarColor(ViewUtils.getThemeColor(activity, R.attr.rentero_primary_color));
			try {
				builder.build().launchUrl(activity, url);
				customTabIteractionStarted = true;
			} catch (ActivityNotFoundException e) {
				// If no activity can handle the URL, the flag stays false and the error dialog
				// below is shown.
				LogCat.stackTrace(TAG, e);
			}
		} else {
			LogCat.e(TAG, "startBrowser: not available on this system");
		}

		// This covers both an Android version that is too old and a failed launch. In both cases
		// the user sees one error dialog.
		if (!customTabIteractionStarted) {
			ErrorDialog.createErrorBuilder(activity)
					.setMessage(R.string.rentero_customtabs_activity_start_failed)
					.show();
		}
	}
}
