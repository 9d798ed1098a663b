/*
 * Posts {"payment_id": id} to payment/remove and parses the answer as a PaymentRemoveResponse,
 * returned under the RemovePaymentResult type.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentRemoveResponse;
import de.rendavia.mticket.model.payment.RemovePaymentResult;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Removes a stored payment method, {"payment_id"}. The answer holds it and the remaining list.
 */
public class RemovePaymentRequest extends SignedJsonRequest<RemovePaymentResult> {

    public RemovePaymentRequest(Context context, Payment payment) {
        super(context, getBackendUrl("payment/remove"), body(payment));
    }

    /**
     * Package-private so that SetDefaultPaymentRequest sends the same body; a change here changes
     * that request's body too. The id goes in through addProperty, so its JSON type follows the
     * type getId returns.
     */
    static String body(Payment payment) {
        JsonObject body = new JsonObject();
        body.addProperty("payment_id", payment.getId());
        return body.toString();
    }

    @Override
    protected RemovePaymentResult parseResult(RawResponse response) {
        return parseJson(response, PaymentRemoveResponse.class);
    }
}
