/*
 * Posts the payment's id to payment/default, reusing the body builder of RemovePaymentRequest, and
 * parses the answer as a PaymentDefaultResponse returned under the SetDefaultPaymentResult type.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentDefaultResponse;
import de.rendavia.mticket.model.payment.SetDefaultPaymentResult;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Makes a stored payment method the default, {"payment_id"}. The answer holds it and the list.
 */
public class SetDefaultPaymentRequest extends SignedJsonRequest<SetDefaultPaymentResult> {

    public SetDefaultPaymentRequest(Context context, Payment payment) {
        // The body is identical to a removal's; only the path tells the backend which action is
        // meant.
        super(context, getBackendUrl("payment/default"), RemovePaymentRequest.body(payment));
    }

    @Override
    protected SetDefaultPaymentResult parseResult(RawResponse response) {
        return parseJson(response, PaymentDefaultResponse.class);
    }
}
