package de.rendavia.mticket.model.payment;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the request that reports where the provider redirected after its form was posted: the
 * payment id and the query string of the redirect.
 */
public class PaymentRedirectData {
    @SerializedName("payment_id")
    private final String paymentId;
    private final String parameters;

    public PaymentRedirectData(String paymentId, String parameters) {
        this.paymentId = paymentId;
        this.parameters = parameters;
    }
}
