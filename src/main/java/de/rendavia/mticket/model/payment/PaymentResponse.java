package de.rendavia.mticket.model.payment;

/**
 * Result of adding a payment method from its edit form.
 */
public class PaymentResponse extends PaymentResult {
}
