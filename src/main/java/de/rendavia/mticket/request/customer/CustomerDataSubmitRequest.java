package de.rendavia.mticket.request.customer;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.customer.LoginResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;

/**
 * Saves the customer data form, or registers a new customer without a session. The body holds
 * the values by the fields' group and name, e.g. {"customer":{"city":"Hannover"}}.
 */
public class CustomerDataSubmitRequest extends SignedJsonRequest<LoginResponse> {

    public CustomerDataSubmitRequest(Context context, JsonObject values) {
        super(context, getBackendUrl("account/customer/save"), values.toString());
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
    protected LoginResponse parseResult(RawResponse response) {
        return parseJson(response, LoginResponse.class);
    }
}
