/*
 * Handles the confirm button of the dialog shown when an already selected location is tapped: it
 * removes the item from the fragment's selection, redraws the list and delivers the shortened
 * selection as an intermediate update.
 */
package de.rendavia.mticket.fragment.location;

import android.content.DialogInterface;

import de.rendavia.mticket.model.location.LocationItem;

final class RemoveLocationListener implements DialogInterface.OnClickListener {
    final LocationFragment fragment;
    final LocationItem item;

    RemoveLocationListener(LocationFragment f, LocationItem loc) {
        fragment = f;
        item = loc;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        fragment.selectedLocations.remove(item);
        fragment.adapter.notifyDataSetChanged();
        fragment.deliverSelection(fragment.selectedLocations, true);
    }
}
