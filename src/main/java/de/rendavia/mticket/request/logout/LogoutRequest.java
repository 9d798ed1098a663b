package de.rendavia.mticket.request.logout;

import android.content.Context;

import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Ends the session on the server. It has no result.
 */
public class LogoutRequest extends SignedJsonRequest<Void> {

    public LogoutRequest(Context context) {
        super(context, getBackendUrl("auth/logout"));
        // The caller logs out in any case; a 401 must not start another logout.
        setAuthRetryEnabled(false);
    }
}
