/*
 * Shows diagnostic text about the app build, backend, device, server time offset, cart and
 * manifest sync times and locales, and lets the user send it by mail. buildVersionInfo assembles
 * the text once in onCreateView and keeps it in versionInfo. The mail from onClick therefore holds
 * exactly what the screen shows. Building the text also resets the backend cart cache through
 * getCartLastChangeText.
 */
package de.rendavia.mticket.fragment.debug;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.os.ConfigurationCompat;
import android.support.v4.os.LocaleListCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.events.DeviceInfo;
import de.rendavia.mticket.helpers.VersionInfo;
import de.rendavia.mticket.listener.ListenerRegistry;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rentero.mobile.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This fragment is used to display information about the current appInstance.
 */
public class AppInfoFragment extends BaseFragment implements View.OnClickListener, ListenerRegistry.Listener {

    private static final String TAG = AppInfoFragment.class.getSimpleName();
    private TextView versionView;
    private Button sendButton;
    /**
     * Filled in onCreateView before the send button exists, and mailed unchanged by onClick.
     */
    private String versionInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View viewAppInfo = inflater.inflate(R.layout.fragment_app_info, container, false);
        versionView = viewAppInfo.findViewById(R.id.rentero_app_info_version);
        sendButton = viewAppInfo.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        versionInfo = buildVersionInfo();
        versionView.setText(versionInfo);

        return viewAppInfo;
    }

    private String buildVersionInfo(){
        Backend backend = BackendConfig.getBackend();
        final StringBuilder appInfo = new StringBuilder();
        appInfo.append(VersionInfo.getAppName(getActivity()))
                .append(" ")
                .append(VersionInfo.getVersionName(getActivity()))
                .append("\n");

        appInfo.append("Revision ")
                .append(getActivity().getString(R.string.rentero_revision_mticket))
                .append(" - ")
                .append(getActivity().getString(R.string.rentero_commithash_mticket))
                .append("\n");

        // The build date resource is parsed with this pattern; if parsing fails, the epoch
        // (Date(0)) is shown instead.
        final SimpleDateFormat desiredFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault());
        Date buildDate;

        try {
            buildDate = desiredFormat.parse(getActivity().getString(R.string.rentero_build_date));
        } catch (ParseException e) {
            buildDate = new Date(0L);
            LogCat.e(TAG, "onCreateView Date ParseException" + e.getMessage());
        }

        // Formats the parsed date again in the device locale, with a medium date and a short time.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        appInfo.append(dateFormat.format(buildDate))
                .append("\n\n")
                .append(backend.getServerUrl())
                .append("\n")
                .append(backend.getTenantName())
                .append(" ")
                .append(Backend.getBuildFlavor())
                .append("\n\n")
                .append(Backend.getApiVersion())
                .append(" ")
                .append(Backend.getBuildType())
                .append("\n")
                .append(Backend.getCommitInfo())
                .append("\n")
                .append(DeviceInfo.getDeviceInfo(getContext()))
                .append("\n\n");

        appInfo.append("ServerTimeOffset: ");
        // The absolute offset is split per unit with modulo: 90061000 ms gives 01d:01h:01m:01s.
        // The fixed locale keeps the digit formatting independent of the device language.
        final long serverTimeOffsetFromAppStart = ServerTime.getServerTimeOffset(getContext());
        long absOffset = Math.abs(serverTimeOffsetFromAppStart);
        String offset = String.format(Locale.GERMANY,
                "%02dd:%02dh:%02dm:%02ds",
                TimeUnit.MILLISECONDS.toDays(absOffset),
                TimeUnit.MILLISECONDS.toHours(absOffset) % TimeUnit.DAYS.toHours(1),
                TimeUnit.MILLISECONDS.toMinutes(absOffset) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(absOffset) % TimeUnit.MINUTES.toSeconds(1)
        );

        // The sign comes from the original value: positive gets "+", while zero and negative get
        // "-", so no offset shows as -00d:00h:00m:00s.
        appInfo.append(serverTimeOffsetFromAppStart > 0 ? "+" + offset : "-" + offset)
                .append("\n");

        appInfo.append("\n");
        appInfo.append("CartLastChangeDate: ").append(getCartLastChangeText()).append("\n");
        appInfo.append("LastManifestSync: ").append(getManifestSyncText()).append("\n");
        BackendConfig.getBackend();
        Backend.getETAGInfo();
        appInfo.append("").append("\n\n");
        appInfo.append("Locales in Preferences: ")
                .append(LocaleListCompat.getDefault().toLanguageTags()).append("\n");
        appInfo.append("Locales in Configuration: ")
                .append(ConfigurationCompat.getLocales(getResources().getConfiguration()).toLanguageTags()).append("\n");
        // Locale.toLanguageTag exists from API 21 on; older devices show only the language code.
        appInfo.append("Default Locale: ")
                .append((Build.VERSION.SDK_INT >= 21) ? getResources().getConfiguration().locale.toLanguageTag() : getResources().getConfiguration().locale.getLanguage());

        return appInfo.toString();
    }

    @Override
    public void onClick(View v) {
        // The message/rfc822 type offers apps that accept that type, typically mail clients, and
        // the send button text is the chooser title.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, VersionInfo.getAppName(getActivity()) + " Version");
        emailIntent.putExtra(Intent.EXTRA_TEXT, versionInfo);
        emailIntent.setType("message/rfc822");

        startActivity(Intent.createChooser(emailIntent, getString(R.string.btn_send)));
    }

    private String getCartLastChangeText() {
        final SimpleDateFormat desiredFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String lastChangeStr = "-";

        try {
            // A missing value reads as 0 and keeps "-". Any exception while reading also keeps "-"
            // and is only logged.
            long lastChangeMs = PreferenceUtils.getLong(getContext(), MobileShopPrefKey.CART_LAST_CHANGE_DATE, 0);
            if (lastChangeMs > 0) {
                lastChangeStr = desiredFormat.format(new Date(lastChangeMs));
            }
        } catch (Exception e) {
            LogCat.e(TAG, "onCreateView Date ParseException" + e.getMessage());
        }

        // Resets the backend's cart cache each time the info text is built.
        BackendConfig.getBackend();
        Backend.resetCartCache();
        // The bracketed suffix comes from a fixed 86400000 ms: 24 hours and 1440 - 1440 = 0
        // minutes, so it always reads " (24h:00m)".
        long absOffset = Math.abs(86400000L);
        lastChangeStr += " (" + String.format(Locale.GERMANY,
                "%02dh:%02dm",
                TimeUnit.MILLISECONDS.toHours(absOffset),
                TimeUnit.MILLISECONDS.toMinutes(absOffset) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(absOffset))
        ) + ")";

        return lastChangeStr;
    }

    private String getManifestSyncText() {
        final SimpleDateFormat desiredFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String lastChangeStr = "-";

        try {
            // Adds currentTimeMillis minus uptimeMillis, the wall-clock time at which the uptime
            // clock read zero, which turns a value on the SystemClock.uptimeMillis scale into a
            // date. A result of 0 or less keeps "-".
            long absTimeMs = ServerTime.getManifestSyncTime(getContext()) + System.currentTimeMillis() - SystemClock.uptimeMillis();
            if (absTimeMs > 0) {
                lastChangeStr = desiredFormat.format(new Date(absTimeMs));
            }
        } catch (Exception e) {
            LogCat.e(TAG, "onCreateView Date ParseException" + e.getMessage());
        }

        // A fixed 1200000 ms gives 0 hours and 20 minutes, so the suffix always reads "
        // (00h:20m)".
        long absOffset = Math.abs(1200000L);
        lastChangeStr += " (" + String.format(Locale.GERMANY,
                "%02dh:%02dm",
                TimeUnit.MILLISECONDS.toHours(absOffset),
                TimeUnit.MILLISECONDS.toMinutes(absOffset) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(absOffset))
        ) + ")";

        return lastChangeStr;
    }

    @Override
    public void onStop() {
        ListenerRegistry.getInstance(getContext()).removeListener(this);
        super.onStop();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

}
