package de.rendavia.mticket.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Window settings shared by the library's activities.
 */
public final class ActivityConfigurator {

    private ActivityConfigurator() {
    }

    /**
     * The library's screens are laid out for portrait, as the ticket screen is.
     */
    public static void configure(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
