package de.rendavia.mticket.monitor;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reports ticket inspections to its {@link TicketInspectionListener}s.
 */
public class ChangeObserver {

    private final Set<TicketInspectionListener> mListeners = new CopyOnWriteArraySet<>();

    public void unregister(Context context, TicketInspectionListener listener) {
        mListeners.remove(listener);
    }
}
