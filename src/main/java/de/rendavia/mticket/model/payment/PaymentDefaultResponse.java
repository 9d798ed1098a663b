package de.rendavia.mticket.model.payment;

/**
 * {@link SetDefaultPaymentResult} as the payment screens receive it.
 */
public class PaymentDefaultResponse extends SetDefaultPaymentResult {
}
