/*
 * Receives the result of the server location search started by LocationFragment.requestUpdate. A
 * 200 status switches the fragment into mode 2 and shows the returned list; any other status opens
 * an error dialog and leaves the list unchanged. Every outcome clears the fragment's searchTask
 * and hides its menu item so a new search can start.
 */
package de.rendavia.mticket.fragment.location;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ResponseWrapper;

import java.util.List;

final class LocationUpdateCallback implements RequestTask.RequestListener<List<LocationItem>> {
    final LocationFragment fragment;
    final String query;

    LocationUpdateCallback(LocationFragment f, String q) {
        fragment = f;
        query = q;
    }

    @Override
    public final void onSuccess(ResponseWrapper<List<LocationItem>> response) {

        HttpResponseStatus s = response.getResponse().getStatus();
        if (s.getStatusCode() == 200) {
            fragment.mode = 2;
            fragment.remoteLocations = response.getData();
            fragment.showRemoteResults();
            // Scrolls to the row the adapter reports, with that row aligned at the top of the
            // list.
            fragment.candidatesList.smoothScrollToPositionFromTop(fragment.adapter.getScrollPosition(), 0);
        } else {
            ErrorDialog.buildErrorDialog(fragment.getActivity(), s).show();
        }
        fragment.searchTask = null;
        fragment.getNavigationController().setMenuItemVisible(false);
    }

    @Override
    public final void onRequestFailed() {
        // Logs and clears the running task. The mode and the list are not changed here.
        LogCat.e(LocationFragment.TAG, "requestUpdate: onAuthRequired");
        fragment.searchTask = null;
        fragment.getNavigationController().setMenuItemVisible(false);
    }
}
