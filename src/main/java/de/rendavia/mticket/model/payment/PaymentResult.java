package de.rendavia.mticket.model.payment;

import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.error.FieldError;

import java.util.List;

/**
 * The outcome of adding a payment method: the added payment, field errors, or a page the customer
 * has to visit before the payment is added.
 */
public class PaymentResult extends PaymentSummary {
    private Payment payment;
    @SerializedName("payment_id")
    private String paymentId;
    private BrowserData redirect;
    @SerializedName("field_errors")
    private List<FieldError> fieldErrors;

    public Payment getPayment() {
        return payment;
    }

    public String getPaymentId() {
        return paymentId;
    }

    /**
     * The payment this result is about, else the payment marked as default in the list.
     */
    public Payment getDefaultPayment() {
        if (payment == null && getPayments() != null) {
            for (Payment p : getPayments()) {
                if (p != null && p.isDefault()) {
                    return p;
                }
            }
        }
        return payment;
    }

    public boolean isRedirect() {
        return redirect != null;
    }

    public boolean needsRedirect() {
        return redirect != null;
    }

    public BrowserData getRedirectData() {
        return redirect;
    }

    public BrowserData getResponse() {
        return redirect;
    }

    public boolean hasFieldErrors() {
        return fieldErrors != null && !fieldErrors.isEmpty();
    }

    public List<FieldError> getFieldErrors() {
        return fieldErrors;
    }
}
