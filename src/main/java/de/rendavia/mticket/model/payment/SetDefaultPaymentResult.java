package de.rendavia.mticket.model.payment;

/**
 * Result of making a payment method the default: that payment.
 */
public class SetDefaultPaymentResult extends PaymentSummary {
    private Payment payment;

    public Payment getPayment() {
        return payment;
    }
}
