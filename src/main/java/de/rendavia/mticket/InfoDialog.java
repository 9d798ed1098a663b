/*
 * Creates the base dialog builder, with its neutral dialog_set button, titled R.string.info.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;

import de.rentero.mobile.android.R;

public final class InfoDialog {

    public static AlertDialog.Builder createInfoDialog(Context context) {
        return BaseAlertDialog.createBaseBuilder(context)
                .setTitle(R.string.info);
    }

}
