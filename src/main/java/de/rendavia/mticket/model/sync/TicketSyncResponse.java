package de.rendavia.mticket.model.sync;

import de.rendavia.mticket.model.credit.CreditTicket;
import de.rendavia.mticket.model.resource.ResourceFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a ticket sync: the purchase ids of the user's tickets, the credit tickets, and
 * the template colors file, if there is one.
 */
public class TicketSyncResponse {

    private List<String> ticketIds = new ArrayList<String>();
    private List<CreditTicket> creditTickets = new ArrayList<CreditTicket>();
    private ResourceFile templateColorsFile;

    public final List<String> getTicketIds() {
        return ticketIds;
    }

    public final List<CreditTicket> getCreditTickets() {
        return creditTickets;
    }

    public final ResourceFile getTemplateColorsFile() {
        return templateColorsFile;
    }
}
