package de.rendavia.mticket.request.customer;

import android.content.Context;

import de.rendavia.mticket.model.customer.PriceInfo;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

/**
 * Loads the customer data form: filled with the customer's data when logged in, the empty
 * registration form otherwise.
 */
public class CustomerDataLoadRequest extends SessionOrAnonymousRequest<PriceInfo> {

    public CustomerDataLoadRequest(Context context) {
        super(context, getBackendUrl("account/customer"));
    }

    @Override
    protected PriceInfo parseResult(RawResponse response) {
        return parseJson(response, PriceInfo.class);
    }
}
