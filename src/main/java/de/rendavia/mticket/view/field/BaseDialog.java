/*
 * Base for form fields that collect their input in a Dialog. The field row is inflated from the
 * default layout with the model's title, and binding the row opens the dialog. The dialog comes
 * from the subclass's createDialog and stays cached until resetDialog. On the first show, its
 * positive (button1) and negative (button2) buttons get a ButtonListener that calls onClick
 * directly, replacing the button's own handler, which on an AlertDialog would dismiss it. onClick
 * therefore decides the outcome: a positive press submits getResult() and closes only when
 * hasError() reports no error, while a cancel always closes.
 */
package de.rendavia.mticket.view.field;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewBuilder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

/**
 * Base class handling showing of a {@link Dialog}
 */
public abstract class BaseDialog extends BaseField implements DialogInterface.OnClickListener {

    public static final String TAG = "p";
    /**
     * The cached dialog. It stays null until getDialog runs and is set back to null by
     * resetDialog.
     */
    private Dialog dialog;

    /**
     * Ensures the button listeners are replaced only once per created dialog.
     */
    private boolean dialogShown = false;

    /**
     * @param digitsOnly currently not used
     */
    public BaseDialog(LayoutFieldView field, @SuppressWarnings("unused") byte digitsOnly) {
        super(field, true);
    }

    public BaseDialog(LayoutFieldView field) {
        this(field, (byte) 0);
    }


    @Override
    protected FieldViewHolder createView(LayoutInflater inflater, FieldModel f) {
        // getFieldType() is passed as the parent with attachToRoot false, so the inflater takes
        // layout params from that parent but does not add the view to it.
        ViewGroup group = (ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_default, getFieldType(), false);

        FieldViewBuilder holder = new FieldViewBuilder(group);

        holder.setTitle(f.getTitle());

        return holder;
    }

    public abstract String getResult();

    public abstract Dialog createDialog();

    /**
     * A null from createDialog is not cached, so the next call tries to create the dialog again.
     */
    public Dialog getDialog() {
        if (dialog == null) {
            dialog = createDialog();
        }

        return dialog;
    }

    /**
     * After this, the next showDialog creates a fresh dialog and attaches new button listeners to
     * it.
     */
    public final void resetDialog() {
        dialog = null;
        dialogShown = false;
    }

    public void showDialog() {
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.show();

            // The error text is hidden on every show, so a message from an earlier failed attempt
            // does not appear when the dialog reopens.
            TextView errorView = (TextView) dialog.findViewById(R.id.dialog_error);

            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }

            // This runs after show() because an AlertDialog's buttons exist only after that. The
            // listeners stay attached for later shows of the same dialog, so they are set only
            // once.
            if (!dialogShown) {
                dialogShown = true;

                Button btnPositive = (Button) dialog.findViewById(android.R.id.button1);
                if (btnPositive != null) {
                    // this.dialog is the same object as the local dialog, because getDialog has
                    // just stored it in the field.
                    btnPositive.setOnClickListener(new ButtonListener(this.dialog, this, Dialog.BUTTON_POSITIVE));
                }

                Button btnNeutral = (Button) dialog.findViewById(android.R.id.button2);
                if (btnNeutral != null) {
                    btnNeutral.setOnClickListener(new ButtonListener(this.dialog, this, Dialog.BUTTON_NEGATIVE));
                }
            }
        } else {
            LogCat.e(TAG, "showDialog: dialog == null");
        }
    }

    /**
     * Example: a positive press (-1) submits the result. If hasError() then reports an error, none
     * of the conditions hold and the dialog stays open. A negative press (-2) skips the submit and
     * always dismisses. The -5 code submits, dismisses regardless of errors, and then calls
     * onDismissed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -5: positive button without submit
        if ((which == DialogInterface.BUTTON_POSITIVE) || (which == -5)) {
            submitResult(getResult());
        }

        if (!hasError() ||
                (which == DialogInterface.BUTTON_NEGATIVE) ||
                (which == DialogInterface.BUTTON_NEUTRAL) ||
                (which == -5)) {
            dialog.dismiss();

            if (which == -5) {
                onDismissed();
            }
        }
    }

    /**
     * Listener that keeps the reference to the parent Dialog and its onClickListener and raises onClick with these and {@link #which}.
     */
    public static final class ButtonListener implements View.OnClickListener {

        private final int which;
        private final DialogInterface.OnClickListener listener;
        private final Dialog dialog;

        /**
         * @param listener listener, onClick() will be raised with given arguments first
         * @param which    argument for OnClickListener.onClick
         * @param dialog   first argument of OnClickListener.onClick
         */
        public ButtonListener(Dialog dialog, DialogInterface.OnClickListener listener, int which) {
            this.dialog = dialog;
            this.listener = listener;
            this.which = which;
        }

        /**
         * Passes the stored dialog and which code to the listener, so the listener receives the
         * same arguments as a framework button click.
         */
        @Override
        public final void onClick(View v) {
            listener.onClick(dialog, which);
        }
    }

    /**
     * Binding the field row opens the dialog straight away.
     */
    @Override
    protected void bindView(FieldViewHolder holder) {
        showDialog();
    }
}
