/*
 * Shows the station-geolocation option as a checkbox whose checked state needs both a stored
 * preference and the coarse location runtime permission. update() recomputes that state,
 * getCheckboxState() reports it, and onAction() toggles it. Switching it on may first ask for the
 * permission through a three-button dialog. Once it is on, a second dialog offers the system
 * location settings when no location provider is enabled.
 */
package de.rendavia.mticket.options.items;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import de.rendavia.mticket.buyticket.credit.AppSettingsIntents;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rentero.mobile.android.R;

public class GeolocationOptionItem extends BaseOptionItem {

    private static final String TAG = GeolocationOptionItem.class.getSimpleName();

    /**
     * Fragment given at construction; the permission dialog uses it to open app settings or
     * request the permission, while onAction() refreshes the fragment passed to it.
     */
    private final BaseOptionFragment mFragment;
    /**
     * Cached result of the last update() call; onAction() and getCheckboxState() read it and never
     * recompute it.
     */
    private boolean mChecked;

    public GeolocationOptionItem(final Context context, final BaseOptionFragment fragment) {
        super(context, context.getString(R.string.rentero_option_gps_location), context.getString(R.string.rentero_option_gps_location_description));
        mFragment = fragment;
    }

    @Override
    public void onAction(final BaseOptionFragment fragment) {
        // When checked, a tap only clears the preference; the permission stays granted, but
        // update() then yields false because the preference is false.
        if (mChecked) {
            MobileShopPrefs.putBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, false);
            fragment.refreshList();
        } else {
            // Runtime permissions exist only from API 23 (M) on; below that the permission is
            // granted at install, so the preference is set directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkLocationPermsission()) {
                showPermissionDialog();
            } else {
                MobileShopPrefs.putBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
                fragment.refreshList();
                // Runs after the preference is stored, so the option stays on even if the user
                // dismisses the GPS dialog.
                checkGpsEnabled();
            }
        }
    }

    private boolean checkLocationPermsission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkGpsEnabled() {
        if (!isProviderEnabled()) {
            showGpsDialog();
        }
    }

    private boolean isProviderEnabled() {
        LocationManager mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Location counts as available if either GPS or network is enabled, so the settings dialog
        // appears only when both are off.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void showPermissionDialog() {

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Any button except Cancel stores true before the permission is actually granted;
                // update() still reports unchecked until the permission check also passes.
                boolean allowTicketAuthFlag = which != DialogInterface.BUTTON_NEGATIVE;
                if (allowTicketAuthFlag) {
                    MobileShopPrefs.putBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
                }

                switch (which) {

                    case DialogInterface.BUTTON_NEUTRAL:
                        mFragment.startActivity(AppSettingsIntents.create(getContext()));
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The grant result is delivered to the fragment, not to this item, so the
                        // checkbox changes only after a later update().
                        mFragment.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                        break;
                }
            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.rentero_title_need_permission_location)
                .setMessage(R.string.rentero_msg_permission_required_findlocationstation)
                .setNegativeButton(R.string.dialog_cancel, dialogListener)
                .setNeutralButton(R.string.dialog_settings, dialogListener)
                .setPositiveButton(R.string.dialog_set, dialogListener)
                .show();
    }

    private void showGpsDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_gps_disabled_title)
                .setMessage(R.string.dialog_gps_disabled_msg)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_settings, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getContext().startActivity(myIntent);

                    }
                })
                .show();

    }

    @Override
    public void update() {
        // The preference defaults to true when never written, so a fresh install shows the option
        // checked as soon as the permission is granted.
        mChecked = (MobileShopPrefs.getBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true) && checkLocationPermsission());
    }

    @Override
    public int getCheckboxState() {
        // Maps the cached flag to the two state codes, 2 when mChecked is true and 1 otherwise.
        return mChecked ? 2 : 1;
    }
}
