package de.rendavia.mticket.model.payment;

import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.error.FieldError;

import java.util.List;

/**
 * Result of adding a payment method from the list. The server may leave out the payment list.
 */
public class PaymentAddResponse extends PaymentResult {
    @SerializedName("payment_list_omitted")
    private boolean paymentListOmitted;

    public boolean hasErrors() {
        return hasFieldErrors();
    }

    public List<FieldError> getErrors() {
        return getFieldErrors();
    }

    public boolean isPaymentListOmitted() {
        return paymentListOmitted;
    }
}
