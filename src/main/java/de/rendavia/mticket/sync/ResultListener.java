package de.rendavia.mticket.sync;

import de.rendavia.ticketkauf.common.ResponseCallbacks;

/**
 * Hears the outcome of the backend's calls and the ticket inspections the {@link SyncManager}
 * reports.
 */
public interface ResultListener extends ResponseCallbacks.ErrorListener, ResponseCallbacks.AuthenticationListener {

    void onTicketInspectionInProgress(TicketInspectionEvent event);

    void onTicketInspectionFinished();
}
