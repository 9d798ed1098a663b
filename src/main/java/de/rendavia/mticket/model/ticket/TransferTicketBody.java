package de.rendavia.mticket.model.ticket;

/**
 * Request body that moves the ticket of a purchase to this device.
 */
public class TransferTicketBody {

    private String purchaseId;

    public final void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }
}
