package de.rendavia.mticket.fragment.ticketlist;

/**
 * This class represents an abstraction of a simple label in the ticket list
 */
public final class TicketListLabel {

    /**
     * Text to be shown as label
     */
    public CharSequence title;

    /**
     * ID of a string resource that can be used as label
     */
    public int titleRes;

    /**
     * Theme attribute of the colour that marks the status
     */
    public int icon;

}
