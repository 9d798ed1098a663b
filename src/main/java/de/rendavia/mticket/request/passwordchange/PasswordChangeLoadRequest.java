/*
 * Requests the password change form from the account/password path with the parent's signed
 * authentication and parses the answer into a PasswordChangeFormResponse.
 */
package de.rendavia.mticket.request.passwordchange;

import android.content.Context;

import de.rendavia.mticket.model.passwordchange.PasswordChangeFormResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Loads the form that changes the customer's password.
 */
public class PasswordChangeLoadRequest extends SignedJsonRequest<PasswordChangeFormResponse> {

    public PasswordChangeLoadRequest(Context context) {
        super(context, getBackendUrl("account/password"));
    }

    @Override
    protected PasswordChangeFormResponse parseResult(RawResponse response) {
        // The answer is mapped onto the form type, not onto PasswordChangeResponse, which the save
        // request returns.
        return parseJson(response, PasswordChangeFormResponse.class);
    }
}
