package de.rendavia.mticket.sync;

/**
 * A ticket inspection that has started.
 */
public class TicketInspectionEvent {
}
