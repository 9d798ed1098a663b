/*
 * Posts {"username": ...} to auth/password/forgot and parses the answer into a
 * ForgotPasswordResponse. Authentication is replaced by the device identifier alone, so the
 * request needs no session.
 */
package de.rendavia.mticket.request.forgotpassword;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.forgotpassword.ForgotPasswordResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Asks for a password reset of the username; the answer's message tells the customer what
 * follows.
 */
public class ForgotPasswordRequest extends SignedJsonRequest<ForgotPasswordResponse> {

    public ForgotPasswordRequest(Context context, String username) {
        super(context, getBackendUrl("auth/password/forgot"), body(username));
    }

    /**
     * JsonObject escapes the username, so quotes or backslashes stay inside the string value; e.g.
     * a"b becomes {"username":"a\"b"}.
     */
    private static String body(String username) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        return body.toString();
    }

    @Override
    protected void applyAuthentication() throws BackendException {
        addDeviceIdentifier();
    }

    @Override
    protected ForgotPasswordResponse parseResult(RawResponse response) {
        return parseJson(response, ForgotPasswordResponse.class);
    }
}
