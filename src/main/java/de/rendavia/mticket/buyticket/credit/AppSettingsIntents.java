package de.rendavia.mticket.buyticket.credit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Intents into the system settings of this app, where the user grants a permission he refused.
 */
public final class AppSettingsIntents {

    private AppSettingsIntents() {
    }

    /**
     * @return an intent that opens the app details page of the system settings
     */
    public static Intent create(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
    }
}
