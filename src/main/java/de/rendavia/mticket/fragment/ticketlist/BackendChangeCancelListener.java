/*
 * Handles the negative button of the backend change confirmation by dismissing that dialog, so the
 * active backend stays as it is.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

final class BackendChangeCancelListener implements DialogInterface.OnClickListener {

    final BackendChangeListener outer;

    BackendChangeCancelListener(BackendChangeListener outer){
        this.outer = outer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
