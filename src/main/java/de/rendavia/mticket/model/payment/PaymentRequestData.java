package de.rendavia.mticket.model.payment;

import java.util.Map;

/**
 * Adds a payment method from its edit form, or goes on with one after the provider's page.
 */
public class PaymentRequestData extends PaymentAddData {
    public PaymentRequestData(String paymentId) {
        super(paymentId, null);
    }

    public PaymentRequestData(String paymentId, Map<String, String> data) {
        super(paymentId, data);
    }
}
