package de.rendavia.mticket.request.receipt;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.order.OrderRequest;
import de.rendavia.mticket.model.order.ReceiptContainer;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;

/**
 * Asks for the receipt of purchases, each named by purchase id and customer code: sent to the
 * e-mail address if there is one, else as the URL of the receipt document.
 */
public class ReceiptRequest extends SignedJsonRequest<ReceiptContainer> {

    public ReceiptRequest(Context context, OrderRequest order) {
        super(context, getBackendUrl("order/receipt"), GsonHolder.getGson().toJson(order));
    }

    /**
     * A receipt is also given without a session.
     */
    @Override
    protected void applyAuthentication() throws BackendException {
        if (MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.NONE) {
            addAnonymousHeader();
        } else {
            super.applyAuthentication();
        }
    }

    @Override
    protected ReceiptContainer parseResult(RawResponse response) {
        return parseJson(response, ReceiptContainer.class);
    }
}
