package de.rendavia.mticket.request.buy;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.buy.BuyInfoResponse;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

/**
 * Orders the priced cart and pays it with the chosen payment. The answer is the purchase result,
 * or what the purchase still needs (a page of the payment provider, the payment's parameters,
 * field errors, customer data).
 */
public class BuyRequest extends SessionOrAnonymousRequest<BuyInfoResponse> {

    private boolean showProgress = true;

    public BuyRequest(Context context, BuyRequestBody body) {
        super(context, getBackendUrl("order/buy"), GsonHolder.getGson().toJson(body, BuyRequestBody.class));
    }

    /**
     * @param showProgress false where the screen shows the purchase's progress itself
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    @Override
    protected BuyInfoResponse parseResult(RawResponse response) {
        return parseJson(response, BuyInfoResponse.class);
    }
}
