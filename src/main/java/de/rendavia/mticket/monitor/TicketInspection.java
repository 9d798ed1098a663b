package de.rendavia.mticket.monitor;

/**
 * A ticket inspection in progress.
 */
public class TicketInspection {
}
