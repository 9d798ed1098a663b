/*
 * Builds one AlertDialog for a form field on first use and then reuses it. The dialog is titled
 * from the session, and subclasses supply its content through buildDialog, so buildDialog runs at
 * most once per instance. showWithError displays the dialog and then shows or hides the dialog's
 * error text to match hasError(). The dialog must be shown before the error view is looked up,
 * because an AlertDialog installs its content views only when it is first shown.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rentero.mobile.android.R;

/**
 * Field which shows its input in an {@link AlertDialog}.
 */
public abstract class AlertBaseDialog extends AlertFormField implements DialogInterface.OnClickListener {

    private AlertDialog dialog;
    private static final String TAG = "q";

    public AlertBaseDialog(LayoutFieldView field) {
        super(field);
    }

    /**
     * Returns the cached dialog and builds it only while the field is null. Passing false to
     * setCanceledOnTouchOutside stops a tap outside the window from closing the field's input.
     */
    private AlertDialog getAlertDialog() {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getSession().getTitle());

            // The subclass adds its view and buttons here, after the title is set and before
            // create() freezes the builder.
            buildDialog(builder);

            dialog = builder.create();

            dialog.setCanceledOnTouchOutside(false);

            dialog = dialog;
        }

        return dialog;
    }

    /**
     * builds the dialog.
     *
     * @param builder builder to proceed
     */
    protected abstract void buildDialog(AlertDialog.Builder builder);

    /**
     * A no-op, so button clicks routed to this listener do nothing unless a subclass overrides it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Shows the Dialog and, if {@link #hasError()} reports an error,
     * the error message inside it.
     */
    protected final void showWithError() {
        AlertDialog dialog = getAlertDialog();
        dialog.show();
        // This lookup finds something only if the subclass layout contains R.id.dialog_error.
        // Without it, a warning is logged and the dialog stays open without any error display.
        TextView errorView = (TextView) getAlertDialog().findViewById(R.id.dialog_error);

        if (errorView != null) {
            if (hasError()) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getErrorMessage());
            } else {
                errorView.setVisibility(View.GONE);
            }
        } else {
            LogCat.w(TAG, "could not find error text view in dialog");
        }
    }
}
