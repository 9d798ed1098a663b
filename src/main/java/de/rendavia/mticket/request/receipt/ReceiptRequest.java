package de.rendavia.mticket.request.receipt;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.order.OrderRequest;
import de.rendavia.mticket.model.order.ReceiptContainer;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

/**
 * Asks for the receipt of purchases, each named by purchase id and customer code: sent to the
 * e-mail address if there is one, else as the URL of the receipt document.
 */
public class ReceiptRequest extends SessionOrAnonymousRequest<ReceiptContainer> {

    public ReceiptRequest(Context context, OrderRequest order) {
        super(context, getBackendUrl("order/receipt"), GsonHolder.getGson().toJson(order));
    }

    @Override
    protected ReceiptContainer parseResult(RawResponse response) {
        return parseJson(response, ReceiptContainer.class);
    }
}
