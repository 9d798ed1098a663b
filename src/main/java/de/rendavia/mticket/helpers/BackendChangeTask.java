/*
 * Switches the app to another backend on a background thread while a blocking progress dialog is
 * shown. onPreExecute opens the dialog. doInBackground compares the requested backend with the
 * current one and, only when they differ, stops the widget service, waits for the sync services to
 * finish, wipes manifest, message and session data, and then activates the new backend; it returns
 * whether that wipe happened. onPostExecute closes the dialog, refreshes the product widget and
 * recreates the activity only after a wipe. The activity passed to the constructor is used on both
 * threads.
 */
package de.rendavia.mticket.helpers;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.SystemClock;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.googlepay.GooglePayHelper;
import de.rendavia.mticket.dao.general.MessageQuery;
import de.rendavia.mticket.dao.general.MessageRecordStore;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.services.widget.AppWidgetUpdateService;
import de.rendavia.mticket.services.widget.ProductsAppWidgetProvider;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.android.R;

public class BackendChangeTask extends AsyncTask<Backend, Void, Object> {
    private static final String TAG = "a";
    private RenteroActivity activity;
    private ProgressDialog progressDialog;

    public BackendChangeTask(RenteroActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        LogCat.w(TAG, "Starting " + TAG);

        // show progress dialog
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setTitle(R.string.dialog_progress_wait_title);
        progressDialog.setMessage(activity.getString(R.string.progress_backend_change));
        // The user cannot dismiss the dialog, so it stays open until onPostExecute closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Backend[] params) {
        boolean clearApp = false;

        Backend[] newBackends = (Backend[]) params;
        // Only the first argument is read; a null backend skips all work and the task returns
        // false.
        if (newBackends[0] != null) {
            // If the requested backend equals the current one, no data is cleared, but it is still
            // set and applied below.
            if (!newBackends[0].equals(BackendConfig.getCurrentBackend())) {
                clearApp = true;

                // remove selected category
                MobileShopPrefs.remove(this.activity, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID);

                // stop AppWidget service
                AppWidgetUpdateService.stop(this.activity);

                // wait for stop of sync Services
                while (ManifestSyncService.isRunning(this.activity)) {
                    // Each of these loops polls every 250 ms with no timeout, so the clean-up
                    // below starts only once the service reports it is no longer running.
                    LogCat.i(TAG, ManifestSyncService.TAG + " is still running");
                    SystemClock.sleep(250);
                }
                while (TicketSyncService.isRunning(this.activity)) {
                    LogCat.i(TAG, TicketSyncService.TAG + " is still running");
                    SystemClock.sleep(250);
                }
                while (TicketDownloadService.isRunning(this.activity)) {
                    LogCat.i(TAG, TicketDownloadService.TAG + " is running");
                    SystemClock.sleep(250);
                }

                DatabaseProvider db = DatabaseProvider.getInstance(this.activity);

                // remove manifest
                new ManifestCleaner(activity, db).clean();

                // reset sync dates
                PreferenceUtils.remove(activity, MobileShopPrefKey.LAST_MANIFEST_SYNC);
                PreferenceUtils.remove(activity, MobileShopPrefKey.PRODUCT_HASH);
                PreferenceUtils.remove(activity, MobileShopPrefKey.PRODUCT_PRESETS_HASH);

                // remove messages
                new MessageQuery(this.activity, db).clearAll();
                new MessageRecordStore(this.activity, db).clearAll();
                PreferenceUtils.remove(this.activity, MobileShopPrefKey.MESSAGES_HASH);

                // logout of old backend
                if (MobileShopSession.isLoggedIn(this.activity)) {
                    // The remote logout is attempted only when a session exists, and it runs while
                    // the old backend is still active, before setBackend below.
                    MobileShopSession.logoutRemote(this.activity);
                }

                // clear Google pay credentials
                GooglePayHelper.reset();

            }

            // activate new backend
            BackendConfig.setBackend(this.activity, newBackends[0]);
            BackendConfig.applyChanges(this.activity);
        }

        // Autoboxed to Boolean; onPostExecute casts it back.
        return clearApp;
    }

    @Override
    protected void onPostExecute(Object result) {
        final Boolean cleared = (Boolean) result;

        // dismiss progress dialog
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        // update AppWidget
        ProductsAppWidgetProvider.updateProducts(this.activity, false);

        // recreate activities and clear stack
        if (cleared) {

            LogCat.w(TAG, "recreateActivity now");
            // Saving is suppressed just before the activity is recreated, and recreation happens
            // only when data was wiped, for example after a switch to a different backend.
            activity.getEosFragmentManager().setSuppressSave(true);

            activity.recreateActivity();
        }
    }
}
