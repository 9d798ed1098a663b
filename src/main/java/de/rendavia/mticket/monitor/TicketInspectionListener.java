package de.rendavia.mticket.monitor;

/**
 * Hears when a ticket inspection starts and ends.
 */
public interface TicketInspectionListener {

    void onTicketInspectionInProgress(TicketInspection inspection);

    void onTicketInspectionFinished();
}
