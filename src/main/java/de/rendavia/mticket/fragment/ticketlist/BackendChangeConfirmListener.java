/*
 * Handles the positive button of the backend change confirmation. It starts a new
 * BackendChangeTask for the chosen backend, using the activity held by the originating
 * BackendChangeListener, then closes the dialog.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.helpers.BackendChangeTask;

final class BackendChangeConfirmListener implements DialogInterface.OnClickListener {

    final BackendChangeListener outer;
    final Backend backend;

    BackendChangeConfirmListener(BackendChangeListener outer, Backend backend){
        this.outer = outer;
        this.backend = backend;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A fresh task is built on every click and handed the backend chosen in the list dialog.
        BackendChangeTask backendChangeTask = new BackendChangeTask(outer.activity);
        backendChangeTask.execute(this.backend);
        dialog.dismiss();
    }
}
