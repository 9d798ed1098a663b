package de.rendavia.mticket.model.payment;

/**
 * {@link SetDefaultPaymentResult} as the payment screens receive it; the payment form knows it as
 * {@link PaymentDefaultResult}.
 */
public class PaymentDefaultResponse extends PaymentDefaultResult {
}
