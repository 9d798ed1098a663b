package de.rendavia.ticketkauf.purchase;

import android.content.Context;

import de.rendavia.mticket.fragment.ErrorCallback;
import de.rendavia.mticket.fragment.TimeoutRetryDialog;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.ticketkauf.common.ResponseCallbacks;

import java.net.HttpURLConnection;

/**
 * Handles the errors of a purchase request for the screen that sent it: a cart that is gone ends
 * the purchase, a timeout offers the user to send the purchase again (see
 * {@link TimeoutRetryDialog}), and any other error goes to the screen.
 */
public class PurchaseHandler implements ResponseCallbacks.ErrorListener {

    /**
     * The screen that sent the purchase; it handles the errors of its other requests itself.
     */
    public interface Callback extends ErrorCallback, ResponseCallbacks.ErrorListener {
        /**
         * The server no longer knows the cart.
         */
        void onCartEmpty();
    }

    private final Callback callback;
    private final TimeoutRetryDialog retryDialog;

    public PurchaseHandler(Context context, Callback callback) {
        this.callback = callback;
        this.retryDialog = new TimeoutRetryDialog(context, callback);
    }

    @Override
    public void onErrorOccured(HttpResponseStatus status) {
        if (status != null && status.getStatusCode() == HttpURLConnection.HTTP_GONE) {
            callback.hideProgress();
            callback.onCartEmpty();
        } else {
            retryDialog.onErrorOccured(status);
        }
    }
}
