/*
 * Reacts to request errors by hiding the background progress and then either showing a
 * retry/cancel dialog or passing the status on to the ErrorCallback. onErrorOccured makes that
 * choice, and onClick handles both dialog buttons: it dismisses the dialog and calls onRetry or
 * onCancel. The retryPending flag is set once the user picks retry and is never reset, so every
 * later error on the same instance reopens the dialog instead of reaching onError.
 */
package de.rendavia.mticket.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.ticketkauf.common.ResponseCallbacks;
import de.rentero.mobile.android.R;

/**
 * Shows a dialog with a retry button for the status codes 1, 3 and 500 and for
 * any error after a retry. Other errors are passed to the callback.
 */
public class TimeoutRetryDialog implements DialogInterface.OnClickListener, ResponseCallbacks.ErrorListener
{
    private static final String TAG = "a";

    private AlertDialog dialog;
    private final Context context;
    private final ErrorCallback callback;
    /**
     * Starts false, so the first error on this instance is judged by its status code alone.
     */
    private boolean retryPending = false;

    public TimeoutRetryDialog(final Context context, final ErrorCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onErrorOccured(final HttpResponseStatus status)
    {
        // stop progress bar that is shown in background
        if (callback != null)
        {
            callback.hideProgress();
        }

        if (retryPending)
        {
            // after a retry, always offer another retry
            showRetryDialog();
        } else
        {
            switch(status.getStatusCode())
            {
            case 1:
            case 3:
            case 500:
                showRetryDialog();
                break;

            default:
                if (callback != null)
                {
                    callback.onError(status); // handle different status codes
                }
                break;
            }
        }
    }

    private void showRetryDialog()
    {
        String title = context.getString(R.string.error_network_unreachable_title);
        String message = context.getString(R.string.error_network_buy_timeout);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.error_network_buy_timeout_retry, this);
        builder.setNegativeButton(R.string.error_network_buy_timeout_cancel, this);
        // The dialog cannot be dismissed by back press or an outside tap, so it only closes
        // through onClick and the callback always learns the choice.
        builder.setCancelable(false);
        // builder.show() returns the dialog it displayed; keeping it lets onClick dismiss it and
        // isDialogShowing query it.
        dialog = builder.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int button)
    {
        // onClick is registered only on dialogs built in showRetryDialog, so dialog is already set
        // when a button is pressed.
        dialog.dismiss();

        // Without a callback the click only closes the dialog, and retryPending stays false.
        if (callback != null)
        {
            if (button == DialogInterface.BUTTON_POSITIVE)
            {
                retryPending = true;
                callback.onRetry();
            } else
            {
                callback.onCancel();
            }
        }
    }

    public final boolean isDialogShowing()
    {
        // Before the first retry dialog, dialog is null and this returns false.
        return((dialog != null) && dialog.isShowing());
    }
}
