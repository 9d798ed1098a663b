package de.rendavia.mticket.model.payment;

/**
 * Result of removing a payment method: the removed payment.
 */
public class RemovePaymentResult extends PaymentSummary {
    private Payment payment;

    public Payment getPayment() {
        return payment;
    }
}
