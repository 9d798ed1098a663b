package de.rendavia.mticket.model.customer;

/**
 * The customer data form a priced cart asks for.
 */
public class Customer extends PriceInfo {
    public Customer(PriceInfo data) {
        super(data);
    }
}
