package de.rendavia.mticket.model.payment;

/**
 * Response of the payment list request.
 */
public class PaymentListResponse extends PaymentList {
}
