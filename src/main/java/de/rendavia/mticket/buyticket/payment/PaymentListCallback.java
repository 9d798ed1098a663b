/*
 * Delivers the result of a payment list request to a PaymentListFragment: the qualified super call
 * binds the inner PaymentRequest to that fragment, and a successful response is cast to
 * PaymentListResponse and handed to onPaymentListLoaded.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.PaymentListResponse;
import de.rendavia.ticketkauf.common.ResponseCallbacks;

final class PaymentListCallback extends BasePaymentFragment.PaymentRequest {

    final PaymentListFragment fragment;

    PaymentListCallback(PaymentListFragment fragment, Context context,
            ResponseCallbacks.AuthenticationListener authListener, ResponseCallbacks.ErrorListener errorListener) {
        fragment.super(context, authListener, errorListener);
        this.fragment = fragment;
    }

    @Override
    protected final void onSuccess(Object response) {
        PaymentListResponse payload = (PaymentListResponse) response;
        fragment.onPaymentListLoaded(payload);
    }
}
