package de.rendavia.mticket.request.passwordchange;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.passwordchange.PasswordChangeResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Saves the password change form. A wrong current password comes back as a form error.
 */
public class PasswordChangeSaveRequest extends SignedJsonRequest<PasswordChangeResponse> {

    public PasswordChangeSaveRequest(Context context, JsonObject values) {
        super(context, getBackendUrl("account/password/save"), values.toString());
    }

    @Override
    protected PasswordChangeResponse parseResult(RawResponse response) {
        return parseJson(response, PasswordChangeResponse.class);
    }
}
