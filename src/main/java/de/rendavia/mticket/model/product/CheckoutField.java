package de.rendavia.mticket.model.product;

/**
 * A field of the cart's checkout, e.g. of type "customer_consent".
 */
public class CheckoutField extends ConsentItem {
    private String id;
    private String type;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
