package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.payment.PaymentAddData;
import de.rendavia.mticket.model.payment.PaymentAddRequest;
import de.rendavia.mticket.model.payment.PaymentAddResponse;
import de.rendavia.mticket.model.payment.PaymentRequestData;
import de.rendavia.mticket.model.payment.PaymentResponse;
import de.rendavia.mticket.model.payment.PaymentResult;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Adds a payment method with the entered values, {"payment_id", "data":{...}}. The answer is of
 * the type that belongs to the body: a {@link PaymentResponse} for the edit form's
 * {@link PaymentRequestData}, a {@link PaymentAddResponse} for the list's
 * {@link PaymentAddRequest}.
 */
public class AddPaymentRequest extends SignedJsonRequest<PaymentResult> {

    private final Class<? extends PaymentResult> resultType;

    public AddPaymentRequest(Context context, PaymentAddData body) {
        super(context, getBackendUrl("payment/add"), GsonHolder.getGson().toJson(body, PaymentAddData.class));
        if (body instanceof PaymentRequestData) {
            resultType = PaymentResponse.class;
        } else if (body instanceof PaymentAddRequest) {
            resultType = PaymentAddResponse.class;
        } else {
            resultType = PaymentResult.class;
        }
    }

    @Override
    protected PaymentResult parseResult(RawResponse response) {
        return parseJson(response, resultType);
    }
}
