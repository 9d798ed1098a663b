/*
 * Requests the entitlement form from the account/entitlement path, built from the URL alone, and
 * parses the JSON answer into an ExternalEntitlement, keeping the parent's signed authentication
 * unchanged.
 */
package de.rendavia.mticket.request.externalentitlement;

import android.content.Context;

import de.rendavia.mticket.model.externalentitlement.ExternalEntitlement;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Loads the form that links an entitlement held elsewhere to the customer.
 */
public class FetchFieldsRequest extends SignedJsonRequest<ExternalEntitlement> {

    public FetchFieldsRequest(Context context) {
        super(context, getBackendUrl("account/entitlement"));
    }

    @Override
    protected ExternalEntitlement parseResult(RawResponse response) {
        return parseJson(response, ExternalEntitlement.class);
    }
}
