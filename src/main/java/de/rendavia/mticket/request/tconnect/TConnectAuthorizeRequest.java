/*
 * Sends the login data as JSON to the auth/tconnect path as a signed request and parses the answer
 * into a TConnectAuthorizeResponse. applyAuthentication is overridden so that the request carries
 * only the device identifier.
 */
package de.rendavia.mticket.request.tconnect;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.tconnect.TConnectAuthorizeRequestData;
import de.rendavia.mticket.model.tconnect.TConnectAuthorizeResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Exchanges the token of a T-Connect login for an access token of the backend.
 */
public class TConnectAuthorizeRequest extends SignedJsonRequest<TConnectAuthorizeResponse> {

    /**
     * Auth retry is switched off for this request, as it is for the error report upload.
     */
    public TConnectAuthorizeRequest(Context context, TConnectAuthorizeRequestData data) {
        super(context, getBackendUrl("auth/tconnect"), GsonHolder.getGson().toJson(data));
        setAuthRetryEnabled(false);
    }

    /**
     * No session token is added because the backend access token is what this exchange produces.
     * addDeviceIdentifier may throw BackendException, which ends the request.
     */
    @Override
    protected void applyAuthentication() throws BackendException {
        addDeviceIdentifier();
    }

    @Override
    protected TConnectAuthorizeResponse parseResult(RawResponse response) {
        return parseJson(response, TConnectAuthorizeResponse.class);
    }
}
