/*
 * Holds the child views of one ticket list row. createViewHolder fills it once, and every
 * bindTicket call reads it so views are not looked up again.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TicketRowHolder {
    public View rootView;
    public TextView ticketName;
    public TextView validity;
    public TextView ticketNumber;
    public TextView description;
    public TextView status;
    public ViewGroup statusBackground;
    public View arrow;
    public View progressBar;
    public View imageButton;
    public ViewGroup statusIconArea;
    public View row;
    public TicketBackground background;
}
