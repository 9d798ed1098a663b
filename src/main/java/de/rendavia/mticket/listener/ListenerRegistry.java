package de.rendavia.mticket.listener;

import android.content.Context;

import de.rendavia.mticket.helpers.DeviceIdentifier;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Simple central repository for listeners.
 */
public class ListenerRegistry {
    private static final String UMARK_FAILED = "✘"; //\u2718

    private static final String TAG = "a";
    private static ListenerRegistry instance;
    private String deviceId;
    private String cachedDeviceId;
    /**
     * A copy-on-write list lets listeners be removed while another loop is iterating over it
     * without disturbing that loop.
     */
    private CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean active;

    private ListenerRegistry(Context context) {
        this.deviceId = DeviceIdentifier.getHashedDeviceId(context);
        // Both ids start out as the same hashed device id.
        this.cachedDeviceId = this.deviceId;
        this.active = true;
    }

    /**
     * Get the shared registry instance, creating it if necessary
     * @param context application context
     */
    public static ListenerRegistry getInstance(Context context) {
        // The context from the first call creates the instance; later calls ignore their context.
        if (instance == null) {
            instance = new ListenerRegistry(context);
        }
        return instance;
    }

    /**
     * Remove an existing listener
     *
     * @param listener listener instance
     * @return true, if listener was removed
     * @throws IllegalArgumentException if listener is null
     */
    public final boolean removeListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        // Returns false when the listener was never registered; nothing is thrown in that case.
        return this.listeners.remove(listener);
    }

    public static String getFailureMark() {
        return ListenerRegistry.UMARK_FAILED;
    }

    /**
     * Marker interface for listeners.
     */
    public interface Listener {
        // marker interface
    }
}
