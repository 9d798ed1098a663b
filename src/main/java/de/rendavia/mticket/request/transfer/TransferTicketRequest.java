/*
 * Serializes a TransferTicketBody as JSON for the tickets/transfer path and parses the answer into
 * a TransferTicketResult.
 */
package de.rendavia.mticket.request.transfer;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.ticket.TransferTicketBody;
import de.rendavia.mticket.model.ticket.TransferTicketResult;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

/**
 * Binds the ticket of a purchase to this device, {"purchaseId"}; the device it was on loses it.
 */
public class TransferTicketRequest extends SessionOrAnonymousRequest<TransferTicketResult> {

    private TransferTicketRequest(Context context, TransferTicketBody body) {
        super(context, getBackendUrl("tickets/transfer"), GsonHolder.getGson().toJson(body));
    }

    /**
     * Factory that only forwards to the private constructor, the same pattern as SyncRequest and
     * RequestExecutor.
     */
    public static TransferTicketRequest create(Context context, TransferTicketBody body) {
        return new TransferTicketRequest(context, body);
    }

    @Override
    protected TransferTicketResult parseResult(RawResponse response) {
        // The whole answer body maps onto TransferTicketResult.
        return parseJson(response, TransferTicketResult.class);
    }
}
