package de.rendavia.mticket.request.customer;

import android.content.Context;

import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.customer.PriceInfo;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;

/**
 * Loads the customer data form: filled with the customer's data when logged in, the empty
 * registration form otherwise.
 */
public class CustomerDataLoadRequest extends SignedJsonRequest<PriceInfo> {

    public CustomerDataLoadRequest(Context context) {
        super(context, getBackendUrl("account/customer"));
    }

    /**
     * Without a session the request goes out anonymously, for the registration.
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
    protected PriceInfo parseResult(RawResponse response) {
        return parseJson(response, PriceInfo.class);
    }
}
