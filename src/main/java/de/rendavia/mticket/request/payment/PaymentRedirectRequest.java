package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.payment.PaymentRedirectData;
import de.rendavia.mticket.model.payment.PaymentResponse;
import de.rendavia.mticket.model.payment.PaymentResult;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Hands on where the payment provider redirected after its form was posted: the payment id and
 * the redirect's query string. The answer adds the payment, or holds the field errors.
 */
public class PaymentRedirectRequest extends SignedJsonRequest<PaymentResult> {

    public PaymentRedirectRequest(Context context, PaymentRedirectData data) {
        super(context, getBackendUrl("payment/redirect"), GsonHolder.getGson().toJson(data));
    }

    @Override
    protected PaymentResult parseResult(RawResponse response) {
        return parseJson(response, PaymentResponse.class);
    }
}
