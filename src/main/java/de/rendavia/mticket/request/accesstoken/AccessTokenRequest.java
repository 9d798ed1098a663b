/*
 * Posts the access token parameters, serialised with the shared Gson, to the account/access-token
 * path with the parent's signed authentication, and maps the JSON answer onto AccessTokenData.
 */
package de.rendavia.mticket.request.accesstoken;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.accesstoken.AccessTokenData;
import de.rendavia.mticket.model.accesstoken.AccessTokenParams;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Gets the logged-in customer an access token for a partner product.
 */
public class AccessTokenRequest extends SignedJsonRequest<AccessTokenData> {

    public AccessTokenRequest(Context context, AccessTokenParams params) {
        // The body string is built once here, so changes made to params after construction are not
        // sent.
        super(context, getBackendUrl("account/access-token"), GsonHolder.getGson().toJson(params));
    }

    @Override
    protected AccessTokenData parseResult(RawResponse response) {
        return parseJson(response, AccessTokenData.class);
    }
}
