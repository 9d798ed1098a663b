package de.rendavia.mticket.model.sync;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.List;

/**
 * Request body of the ticket sync: the metas of all tickets stored on the device.
 */
public class TicketSyncPayload {

    private List<BaseTicketMeta> tickets;

    public TicketSyncPayload(List<BaseTicketMeta> tickets) {
        this.tickets = tickets;
    }
}
