/*
 * Sends a signed request, built from the URL alone, to the account/credit path and parses the JSON
 * answer into a CreditSummary, keeping the parent's authentication unchanged.
 */
package de.rendavia.mticket.request.credit;

import android.content.Context;

import de.rendavia.mticket.model.credit.CreditSummary;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Loads the page of the credit the customer holds.
 */
public class CreditRequest extends SignedJsonRequest<CreditSummary> {

    public CreditRequest(Context context) {
        super(context, getBackendUrl("account/credit"));
    }

    @Override
    protected CreditSummary parseResult(RawResponse response) {
        return parseJson(response, CreditSummary.class);
    }
}
