package de.rendavia.mticket.model.payment.app;

/**
 * A payment to finish in another app; the type names it ("mobile_pay", "google_pay").
 */
public class AppPaymentData {
    private String type;

    public String getType() {
        return type;
    }
}
