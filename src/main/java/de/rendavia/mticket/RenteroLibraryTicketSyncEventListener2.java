package de.rendavia.mticket;

import java.util.List;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Follows a ticket sync: the list of the user's tickets, then their metas in batches.
 */
public interface RenteroLibraryTicketSyncEventListener2 {

    /**
     * @param changed whether the tickets stored on the device changed
     */
    void onTicketSyncFinished(boolean changed);

    void onTicketSyncFailed(HttpResponseStatus status);

    /**
     * @param ticketCount the number of metas to download, or -1 if unknown
     */
    void onTicketMetaDownloadStarted(int ticketCount);

    void onTicketMetaDownloadFinished(List<String> ticketIds);

    void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> ticketIds);

    void onTicketMetaDownloadStopped();
}
