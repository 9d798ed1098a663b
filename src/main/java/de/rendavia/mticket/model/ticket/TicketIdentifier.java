package de.rendavia.mticket.model.ticket;

import java.util.Map;

/**
 * Names a ticket to download. A plain identifier is sent by its id alone; a structured one also
 * carries fields, and is sent whole.
 */
public class TicketIdentifier {

    private String id;
    private Map<String, String> fields;

    public TicketIdentifier() {
    }

    public TicketIdentifier(String id) {
        this.id = id;
    }

    public final String getId() {
        return id;
    }

    public final boolean isStructured() {
        return fields != null && !fields.isEmpty();
    }

    @Override
    public String toString() {
        return id;
    }
}
