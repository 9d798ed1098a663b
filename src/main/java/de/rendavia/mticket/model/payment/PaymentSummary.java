package de.rendavia.mticket.model.payment;

/**
 * The outcome of a change to the payment methods, with the payment list after it.
 */
public class PaymentSummary extends PaymentList {
}
