package de.rendavia.mticket.request.ticket;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.sync.TicketMetaRequest;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;
import de.rendavia.mticket.ticketstorage.TicketStorageHelper;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads tickets by purchase id, with their metas and, if asked for, their templates, and
 * stores them on the device (see {@link TicketStorageHelper#storeTickets}).
 */
public class RequestExecutor extends SessionOrAnonymousRequest<List<Ticket>> {

    private static final Type TICKET_LIST = new TypeToken<List<Ticket>>() {
    }.getType();

    private RequestExecutor(Context context, TicketMetaRequest request) {
        super(context, getBackendUrl("tickets/meta"), GsonHolder.getGson().toJson(request));
    }

    public static RequestExecutor create(Context context, TicketMetaRequest request) {
        return new RequestExecutor(context, request);
    }

    /**
     * Stores the tickets under their purchase ids before they are handed back.
     */
    @Override
    protected List<Ticket> parseResult(RawResponse response) {
        List<Ticket> tickets = parseJson(response, TICKET_LIST);
        Map<String, Ticket> byPurchaseId = new LinkedHashMap<>();
        for (Ticket ticket : tickets) {
            byPurchaseId.put(ticket.getPurchaseId(), ticket);
        }
        TicketStorageHelper.storeTickets(getContext(), byPurchaseId);
        return tickets;
    }
}
