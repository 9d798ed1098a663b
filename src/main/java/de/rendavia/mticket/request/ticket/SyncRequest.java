package de.rendavia.mticket.request.ticket;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.sync.TicketSyncPayload;
import de.rendavia.mticket.model.sync.TicketSyncResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

/**
 * Sends the metas of the tickets on the device, {"tickets":[...]}. The answer names the purchase
 * ids of all the customer's tickets, the credit tickets and the template colours file.
 */
public class SyncRequest extends SessionOrAnonymousRequest<TicketSyncResponse> {

    private SyncRequest(Context context, TicketSyncPayload payload) {
        super(context, getBackendUrl("tickets/sync"), GsonHolder.getGson().toJson(payload));
    }

    public static SyncRequest create(Context context, TicketSyncPayload payload) {
        return new SyncRequest(context, payload);
    }

    @Override
    protected TicketSyncResponse parseResult(RawResponse response) {
        return parseJson(response, TicketSyncResponse.class);
    }
}
