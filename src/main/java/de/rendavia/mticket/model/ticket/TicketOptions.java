package de.rendavia.mticket.model.ticket;

/**
 * The template of one ticket, as stored in the ticket's template column.
 */
public class TicketOptions {

    private String ticketId;
    private String purchaseId;
    private String backendKey;
    private TicketTemplateContent content;

    public final String getTicketId() {
        return ticketId;
    }

    public final void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public final String getPurchaseId() {
        return purchaseId;
    }

    public final void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public final String getBackendKey() {
        return backendKey;
    }

    public final void setBackendKey(String backendKey) {
        this.backendKey = backendKey;
    }

    public final TicketTemplateContent getTemplate() {
        return content;
    }

    public final void setContent(TicketTemplateContent content) {
        this.content = content;
    }
}
