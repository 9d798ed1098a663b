/*
 * Runs the voucher price request and passes a successful CartPriceResponse to the fragment's
 * handleCartPriceResponse. On finish it clears the fragment's priceTask and dismisses its progress
 * dialog, but only while the fragment still points at this task.
 */
package de.rendavia.mticket.buyticket.voucher;

import android.content.Context;

import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.ticketkauf.common.ResponseCallbacks;

final class ProductVoucherTask extends ServiceTask {

    final ProductVoucherFragment fragment;

    ProductVoucherTask(ProductVoucherFragment fragment, Context context, ResponseCallbacks.AuthenticationListener authListener, ResponseCallbacks.ErrorListener errorListener) {
        super(context, authListener, errorListener);
        this.fragment = fragment;
    }

    @Override
    protected void onSuccess(Object response) {
        CartPriceResponse cartPriceResponse = (CartPriceResponse) response;
        fragment.handleCartPriceResponse(cartPriceResponse);
    }

    @Override
    protected void onTaskFinished() {
        // A newer task started by a later click is left alone.
        if (fragment.priceTask == this) {
            fragment.priceTask = null;
            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
            }
        }
        super.onTaskFinished();
    }
}
