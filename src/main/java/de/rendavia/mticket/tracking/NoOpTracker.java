package de.rendavia.mticket.tracking;

import android.support.annotation.NonNull;

import java.math.BigDecimal;

/**
 * The shared default tracker for backends without a tracker of their own: it tracks nothing.
 */
final class NoOpTracker extends Tracker {

    static final NoOpTracker INSTANCE = new NoOpTracker();

    private NoOpTracker() {
        super("noop");
    }

    @Override
    public void trackSaleEvent(@NonNull String transactionId, @NonNull BigDecimal amount) {
    }

    @Override
    public void trackListItemEvent(String id, String name) {
    }

    @Override
    public void trackButtonEvent(@NonNull String id) {
    }
}
