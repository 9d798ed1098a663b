package de.rendavia.mticket.request.customer;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.customer.LoginResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

/**
 * Saves the customer data form, or registers a new customer without a session. The body holds
 * the values by the fields' group and name, e.g. {"customer":{"city":"Hannover"}}.
 */
public class CustomerDataSubmitRequest extends SessionOrAnonymousRequest<LoginResponse> {

    public CustomerDataSubmitRequest(Context context, JsonObject values) {
        super(context, getBackendUrl("account/customer/save"), values.toString());
    }

    @Override
    protected LoginResponse parseResult(RawResponse response) {
        return parseJson(response, LoginResponse.class);
    }
}
