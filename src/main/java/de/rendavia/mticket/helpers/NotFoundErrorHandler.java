/*
 * Turns an HTTP 404 response into an error dialog whose button resets the shopping cart and
 * navigates back. The boolean result tells the caller whether the status was handled here. The
 * context, navigator and cart provider are supplied at construction and are used later, when the
 * button is clicked.
 */
package de.rendavia.mticket.helpers;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.FragmentNavigator;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.list.ProductListFragment;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rentero.mobile.android.R;

public class NotFoundErrorHandler {
    private static final String TAG = "g";

    private CartContextProvider fragmentContext;
    private FragmentNavigator listener;
    private Context context;

    public NotFoundErrorHandler(Context context, FragmentNavigator listener, CartContextProvider fragmentContext) {
        this.context = context;
        this.listener = listener;
        this.fragmentContext = fragmentContext;
    }

    /**
     * Returns true only for a non-null status with code 404, after showing the dialog; a null
     * status or any other code returns false and shows nothing.
     */
    public final boolean handleNotFound(HttpResponseStatus status) {
        // not found
        if (status != null && status.getStatusCode() == 404) {
            final AlertDialog.Builder builder = ErrorDialog.createErrorBuilder(context);
            // The server's own message is preferred; the bundled not-found text is used only as a
            // fallback.
            builder.setMessage(status.hasServerMessage() ? status.getServerMessage() : context.getString(R.string.error_not_found));
            builder.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {

                // On click the cart data is cleared first, and the back stack is popped
                // afterwards.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // set basket data back to initial state
                    fragmentContext.getCartContext().clearData();

                    // show categories or product list if only one category is present
                    if (BackendConfig.getCurrentBackend().isFirstStepOnly()) {
                        // In first-step-only mode, null is passed with the inclusive flag, which
                        // for FragmentManager means popping the whole back stack.
                        listener.popBackStackTo(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        // Otherwise it pops back to the entry tagged with ProductListFragment.TAG.
                        listener.popBackStackByTag(ProductListFragment.TAG);
                    }
                }
            });
            builder.create().show();
            return true;
        }
        return false;
    }

}
