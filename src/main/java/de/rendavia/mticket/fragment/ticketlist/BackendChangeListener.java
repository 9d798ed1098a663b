/*
 * Reacts to a pick in the backend list dialog. If the picked entry differs from the active
 * backend, it opens a non-cancelable confirmation whose buttons are handled by
 * BackendChangeConfirmListener and BackendChangeCancelListener. The list dialog is closed in
 * either case.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rentero.mobile.android.R;

final class BackendChangeListener implements DialogInterface.OnClickListener {

    final TicketListFragment2 fragment;
    final RenteroActivity activity;

    BackendChangeListener(TicketListFragment2 fragment, RenteroActivity activity){
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is used directly as an index into getBackends(), so this relies on the choice
        // dialog listing backends in that same order.
        Backend b = BackendConfig.getBackends().get(which);
        // Picking the backend already in use skips the confirmation, and the click only closes the
        // list.
        if (!b.equals(BackendConfig.getInstance())) {
            // show a confirm dialog to the user
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.backend);
            builder.setMessage(R.string.dialog_backend_change_confirm);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.dialog_set, new BackendChangeConfirmListener(this,b));
            builder.setNegativeButton(R.string.dialog_cancel, new BackendChangeCancelListener(this));
            builder.create().show();
        }
        dialog.dismiss();
    }
}
