/*
 * Handles the confirm button of the delete dialog opened by a long click on a stored location: it
 * deletes the item through a TicketSaveTask on the app database, drops it from the fragment's
 * local candidates and refreshes the filtered list.
 */
package de.rendavia.mticket.fragment.location;

import android.content.DialogInterface;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.persistence.location.TicketSaveTask;

final class DeleteLocationListener implements DialogInterface.OnClickListener {
    final LocationFragment fragment;
    final LocationItem item;

    DeleteLocationListener(LocationFragment f, LocationItem loc) {
        fragment = f;
        item = loc;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        new TicketSaveTask(fragment.getActivity(),
                DatabaseProvider.getInstance(fragment.getActivity())).delete(item);
        fragment.localCandidates.remove(item);
        fragment.updateResults();
    }
}
