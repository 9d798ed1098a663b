package de.rendavia.mticket.backend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rentero.mobile.android.BackendRegistry;

/**
 * Holds the current backend, one of those that {@link BackendRegistry} lists. The user's choice is
 * stored under {@link MobileShopPrefKey#ACTIVE_BACKEND}; without one, the first backend of the
 * registry is used. Every getter of the current backend returns the same object.
 */
public final class BackendConfig {

    private static Context sContext;
    private static Backend sCurrent;

    private BackendConfig() {
    }

    /**
     * Keeps the application context and loads the stored choice.
     */
    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        sCurrent = null;
        getInstance();
    }

    public static synchronized Backend getInstance() {
        if (sCurrent == null) {
            String key = sContext == null ? null
                    : MobileShopPrefs.getString(sContext, MobileShopPrefKey.ACTIVE_BACKEND, null);
            Backend stored = getBackend(key);
            sCurrent = stored != null ? stored : getBackends().get(0);
        }
        return sCurrent;
    }

    public static Backend getBackend() {
        return getInstance();
    }

    public static Backend getCurrentBackend() {
        return getInstance();
    }

    public static Backend getCurrent() {
        return getInstance();
    }

    /**
     * @return the backend with this key, or null if there is none
     */
    public static Backend getBackend(String key) {
        for (Backend backend : BackendRegistry.backends) {
            if (backend.getKey() != null && backend.getKey().equals(key)) {
                return backend;
            }
        }
        return null;
    }

    public static List<Backend> getBackends() {
        return Collections.unmodifiableList(Arrays.asList(BackendRegistry.backends));
    }

    public static Set<String> getBackendKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (Backend backend : BackendRegistry.backends) {
            keys.add(backend.getKey());
        }
        return keys;
    }

    public static boolean isValidBackendKey(String key) {
        return getBackend(key) != null;
    }

    /**
     * Stores the backend as the user's choice. It becomes current with {@link #applyChanges}.
     */
    public static void setBackend(Context context, Backend backend) {
        MobileShopPrefs.putString(context, MobileShopPrefKey.ACTIVE_BACKEND, backend.getKey());
    }

    /**
     * Makes the stored choice the current backend.
     */
    public static synchronized void applyChanges(Context context) {
        sContext = context.getApplicationContext();
        sCurrent = null;
        getInstance();
    }

    /**
     * Stores the backend as the user's choice and makes it current.
     */
    public static void persistBackend(Context context, Backend backend) {
        setBackend(context, backend);
        applyChanges(context);
    }

    /**
     * Drops the loaded backend; the next access reads the stored choice again.
     */
    public static synchronized void reset() {
        sCurrent = null;
    }

    public static void clearCache() {
        getInstance().clearCache();
    }

    /**
     * A single-choice list of the backends' names with the current one checked. The listener gets
     * the index into {@link #getBackends()}.
     */
    public static AlertDialog createBackendChoiceDialog(Activity activity, String title,
                                                        DialogInterface.OnClickListener listener) {
        List<Backend> backends = getBackends();
        String[] names = new String[backends.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = backends.get(i).getBackendName();
        }
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(names, backends.indexOf(getInstance()), listener)
                .create();
    }
}
