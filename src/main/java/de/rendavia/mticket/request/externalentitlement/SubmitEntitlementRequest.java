package de.rendavia.mticket.request.externalentitlement;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.passwordchange.PasswordChangeResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Links the entitlement the form's values name to the customer; an unknown one comes back as a
 * form error.
 */
public class SubmitEntitlementRequest extends SignedJsonRequest<PasswordChangeResponse> {

    public SubmitEntitlementRequest(Context context, JsonObject values) {
        super(context, getBackendUrl("account/entitlement/save"), values.toString());
    }

    @Override
    protected PasswordChangeResponse parseResult(RawResponse response) {
        return parseJson(response, PasswordChangeResponse.class);
    }
}
