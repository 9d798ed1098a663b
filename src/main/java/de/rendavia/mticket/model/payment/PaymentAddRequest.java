package de.rendavia.mticket.model.payment;

import java.util.Map;

/**
 * Adds a payment method chosen in the list, with the extras it needs.
 */
public class PaymentAddRequest extends PaymentAddData {
    public PaymentAddRequest(String paymentId, Map<String, String> extras) {
        super(paymentId, extras);
    }
}
