package de.rendavia.mticket.model.order;

/**
 * Body of the receipt request: the purchases to send a receipt for, and the e-mail address to
 * send it to; without an address the receipt comes back as a link.
 */
public class OrderRequest {
    private String email;
    private TicketPurchase[] tickets;

    public OrderRequest() {
    }

    public OrderRequest(String email) {
        this.email = email;
    }

    public void setTickets(TicketPurchase[] tickets) {
        this.tickets = tickets;
    }
}
