package de.rendavia.mticket.common;

import android.location.LocationManager;

import java.util.List;

public final class LocationProviderUtils {

    private LocationProviderUtils() {
    }

    public static boolean hasEnabledProvider(LocationManager manager, List<String> providers) {
        for (String provider : providers) {
            if (manager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like {@link #hasEnabledProvider}, but the passive provider does not count: it delivers no
     * location of its own.
     */
    public static boolean hasUsableProvider(LocationManager manager, List<String> providers) {
        for (String provider : providers) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && manager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }
}
