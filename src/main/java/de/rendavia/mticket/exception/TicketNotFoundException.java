package de.rendavia.mticket.exception;

/**
 * No ticket with the given id is stored.
 */
public class TicketNotFoundException extends Exception {

    public TicketNotFoundException(String ticketId) {
        super("Ticket not found: " + ticketId);
    }
}
