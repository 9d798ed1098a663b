package de.rendavia.mticket.tracking;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;

import java.util.Map;

/**
 * The tracking registry implementation, provide access to the dispatcher for various trackers.
 */
public class TrackerRegistry {

    private static final String TAG = "c";

    private static TrackerRegistry instance;
    private final Map<String, Tracker> trackers;
    private final Context context;

    /**
     * Initialize the registry.
     * @param context application context
     */
    public static synchronized void init(final Context context) {
        // Only the first call creates the registry; later calls, with any context, have no effect.
        if (instance == null) {
            instance = new TrackerRegistry(context);
        }
    }

    /**
     * Get the current tracker from the registry.
     * @return tracker
     */
    public static Tracker getTracker() {
        // instance stays null until init has run, so init must be called before this.
        return instance.resolveTracker();
    }

    /**
     * Construct a new registry instance
     * @param context application base context
     */
    private TrackerRegistry(final Context context) {
        // ArrayMap is not thread-safe; every access goes through the synchronized resolveTracker.
        this.trackers = new ArrayMap<>();
        this.context = context;
    }


    /**
     * Get the tracker for the current backend configuration.
     *
     * @return tracker
     */
    @NonNull
    private synchronized Tracker resolveTracker() {
        // retrieve the current backend
        Backend backend = BackendConfig.getBackend();

        // resolve tracker for the backend, use the shared default tracker if none is registered yet
        Tracker tracker = this.trackers.get(backend.getKey());
        // The default is stored under the backend key, so later lookups for that backend return
        // the same NoOpTracker directly.
        if (tracker == null) {
            tracker = NoOpTracker.INSTANCE;
            this.trackers.put(backend.getKey(), tracker);
        }

        return tracker;
    }
}
