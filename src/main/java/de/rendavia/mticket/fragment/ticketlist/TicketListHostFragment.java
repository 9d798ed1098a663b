package de.rendavia.mticket.fragment.ticketlist;

/**
 * The ticket list opened from a product to show the tickets already bought, under a tag of its
 * own so that it stacks on the product instead of replacing the root ticket list.
 */
public class TicketListHostFragment extends TicketListFragment2 {
    public static final String TAG = "i";
}
