package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.PaymentListResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Lists the customer's payment methods: the stored ones and those that can be added.
 */
public class PaymentListRequest extends SignedJsonRequest<PaymentListResponse> {

    public PaymentListRequest(Context context) {
        super(context, getBackendUrl("payment/list"));
    }

    @Override
    protected PaymentListResponse parseResult(RawResponse response) {
        return parseJson(response, PaymentListResponse.class);
    }
}
