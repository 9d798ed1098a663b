/*
 * Keeps result listeners in a copy-on-write set, so each listener is held once.
 */
package de.rendavia.mticket.sync;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reports ticket inspections to its {@link ResultListener}s.
 */
public class SyncManager {

    private final Set<ResultListener> mListeners = new CopyOnWriteArraySet<>();

    public void unregister(Context context, ResultListener listener) {
        // Removing a listener that is absent, or removing one twice, changes nothing.
        mListeners.remove(listener);
    }
}
