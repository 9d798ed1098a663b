package de.rendavia.mticket.model.sync;

import de.rendavia.mticket.model.ticket.TicketIdentifier;

import java.util.List;

/**
 * Request body for tickets: several by purchase id, or one by plain id or structured identifier,
 * with or without their templates.
 */
public class TicketMetaRequest {

    private List<String> ticketIds;
    private String ticketId;
    private TicketIdentifier ticketIdentifier;
    private boolean includeTemplates;

    public final void setTicketIds(List<String> ticketIds) {
        this.ticketIds = ticketIds;
    }

    public final void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public final void setTicketIdentifier(TicketIdentifier ticketIdentifier) {
        this.ticketIdentifier = ticketIdentifier;
    }

    public final void setIncludeTemplates(boolean includeTemplates) {
        this.includeTemplates = includeTemplates;
    }
}
