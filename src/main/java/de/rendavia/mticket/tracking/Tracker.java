package de.rendavia.mticket.tracking;

import android.support.annotation.NonNull;

import java.math.BigDecimal;

/**
 * Base tracker for tracking some arbitrary events.
 */
public abstract class Tracker {

    /**
     * Fixed at construction; subclasses can read it only through getTag.
     */
    private final String mTag;

    public Tracker(final String tag) {
        this.mTag = tag;
    }


    public abstract void trackSaleEvent(@NonNull String transactionId, @NonNull final BigDecimal amount);

    public abstract void trackListItemEvent(final String id, final String name);

    public abstract void trackButtonEvent(@NonNull final String id);

    /**
     * Get the tracker tag.
     * @return tracker tag
     */
    public final String getTag() {
        return this.mTag;
    }
}
