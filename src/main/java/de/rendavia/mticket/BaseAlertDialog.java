/*
 * Builds the app's alert dialogs. The static helpers return AlertDialog.Builder instances that
 * start with a neutral button labelled R.string.dialog_set. Subclasses created directly copy their
 * title, message and button listener fields into the dialog when it is created.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import de.rentero.mobile.android.R;

/**
 * Helferklasse zum Erstellen von {@link AlertDialog}s.
 */
public abstract class BaseAlertDialog extends AlertDialog implements
        android.content.DialogInterface.OnClickListener {
    
    public static Builder createBaseBuilder(Context context) {
        // The null listener means a click on this button only dismisses the dialog.
        return new Builder(context).setNeutralButton(R.string.dialog_set, null);
    }
    
    public static Builder addNeutralButton(Builder builder, int label, OnClickListener listener) {
        return builder.setNeutralButton(label, listener);
    }

    @Deprecated
    protected CharSequence title;

    @Deprecated
    protected CharSequence message;

    @Deprecated
    protected DialogInterface.OnClickListener buttonListener;

    @Override
    @Deprecated
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        // The fields are copied into the dialog before super.onCreate builds its layout from them;
        // the positive button reuses the dialog_set label with buttonListener.
        this.setTitle(title);
        this.setMessage(message);
        this.setButton(BUTTON_POSITIVE, getContext().getText(R.string.dialog_set), buttonListener);
        super.onCreate(savedInstanceState);
    }

    protected BaseAlertDialog(Context context) {
        super(context);
    }

}
