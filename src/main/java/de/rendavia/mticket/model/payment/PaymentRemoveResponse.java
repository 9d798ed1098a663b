package de.rendavia.mticket.model.payment;

/**
 * {@link RemovePaymentResult} as the payment screens receive it; the payment form knows it as
 * {@link PaymentRemovedResult}.
 */
public class PaymentRemoveResponse extends PaymentRemovedResult {
}
