package de.rendavia.mticket.fragment.ticketlist;

/**
 * The tabs of the ticket list. Their int values are kept in the preferences and in the library
 * intent, so they must not change.
 */
public enum TicketListTabId {
    VALID(0),
    EXPIRED(1),
    CREDIT(2);

    private final int value;

    TicketListTabId(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * @return the tab with the given int value, or null if there is none
     */
    public static TicketListTabId fromInt(int value) {
        for (TicketListTabId tab : values()) {
            if (tab.value == value) {
                return tab;
            }
        }
        return null;
    }
}
