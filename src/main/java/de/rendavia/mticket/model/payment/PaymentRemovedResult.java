package de.rendavia.mticket.model.payment;

/**
 * {@link RemovePaymentResult} as the payment screens receive it.
 */
public class PaymentRemovedResult extends RemovePaymentResult {
}
