package de.rendavia.mticket.model.order;

import com.google.gson.annotations.SerializedName;

/**
 * A purchase, by purchase id and the customer code it was bought under.
 */
public class TicketPurchase {
    @SerializedName("purchase_id")
    private final String purchaseId;
    @SerializedName("customer_code")
    private final String customerCode;

    public TicketPurchase(String purchaseId, String customerCode) {
        this.purchaseId = purchaseId;
        this.customerCode = customerCode;
    }
}
