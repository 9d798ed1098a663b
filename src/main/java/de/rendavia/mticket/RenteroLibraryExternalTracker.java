package de.rendavia.mticket;

import de.rendavia.mticket.tracking.Tracker;

import java.math.BigDecimal;

/**
 * Class for tracking actions in host app. Just add your own methods for the actions. See methods in
 * {@link Tracker}.
 */
public abstract class RenteroLibraryExternalTracker extends Tracker {

    /**
     * Every external tracker is registered under this fixed name, whatever the subclass.
     */
    public RenteroLibraryExternalTracker() {
        super("external.custom");
    }

    /**
     * These overrides are empty, so sale, button and list item events do nothing unless a subclass
     * overrides them.
     */
    @Override
    public void trackSaleEvent(final String category,final BigDecimal value) {

    }

    @Override
    public void trackButtonEvent(final String eventName) {

    }

    @Override
    public void trackListItemEvent(final String eventName, final String itemName) {

    }

}
