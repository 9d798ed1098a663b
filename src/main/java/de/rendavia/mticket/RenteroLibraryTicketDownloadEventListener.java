/*
 * Reports ticket downloads, each by ticket id, plus one final call when all of them have ended.
 */
package de.rendavia.mticket;

public interface RenteroLibraryTicketDownloadEventListener {

    void onTicketDownloadStarted(String ticketId);

    void onTicketDownloadFinished(String ticketId);

    void onTicketDownloadFailed(String ticketId, int statusCode);

    void onAllTicketDownloadsFinished();
}
