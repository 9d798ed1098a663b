package de.rendavia.mticket.model.ticket;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a ticket transfer: the metas and purchase ids of the moved tickets, and a
 * message to show.
 */
public class TransferTicketResult {

    private boolean success;
    private String message;
    private List<BaseTicketMeta> ticketMetas = new ArrayList<BaseTicketMeta>();
    private List<String> ticketIds = new ArrayList<String>();

    public final boolean isSuccess() {
        return success;
    }

    public final boolean hasMessage() {
        return message != null && message.length() > 0;
    }

    public final String getMessage() {
        return message;
    }

    public final List<BaseTicketMeta> getTicketMetas() {
        return ticketMetas;
    }

    public final List<String> getTicketIds() {
        return ticketIds;
    }
}
