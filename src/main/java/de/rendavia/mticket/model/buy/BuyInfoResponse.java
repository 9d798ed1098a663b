/*
 * Gson model of the buy response, with fields mapped to the snake_case members named in
 * SerializedName and accessors that let callers test which parts the server sent. Error,
 * missing-data and ticket lists come back as an empty list when absent, so callers can iterate
 * without a null check, while the has methods tell a missing or empty list from a filled one.
 */
package de.rendavia.mticket.model.buy;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.credit.CreditTicket;
import de.rendavia.mticket.model.customer.PriceInfo;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.model.form.FormField;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.app.AppPaymentData;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the buy request: either the purchase result, or what the purchase still needs (an
 * app or browser step, a payment's parameters, field errors, product fields, customer data).
 */
public class BuyInfoResponse {
    @SerializedName("app_data")
    private AppPaymentData appData;
    @SerializedName("browser_data")
    private BrowserData browserData;
    private Payment payment;
    @SerializedName("product_errors")
    private List<FieldError> productErrors;
    @SerializedName("payment_errors")
    private List<FieldError> paymentErrors;
    @SerializedName("customer_errors")
    private List<FieldError> customerErrors;
    @SerializedName("product_fields")
    private List<FormField> productFields;
    @SerializedName("customer_data_missing")
    private boolean customerDataMissing;
    @SerializedName("missing_customer_data")
    private List<FieldError> missingCustomerData;
    private PriceInfo price;
    @SerializedName("purchase_result")
    private PurchaseResult purchaseResult;
    @SerializedName("credit_tickets")
    private List<CreditTicket> creditTickets;

    /**
     * Returns a fresh empty list for a missing member, not the field, so adding to it does not
     * change this response.
     */
    private static <T> List<T> emptyIfNull(List<T> list) {
        return list != null ? list : new ArrayList<T>();
    }

    public boolean hasAppData() {
        return appData != null;
    }

    public AppPaymentData getAppData() {
        return appData;
    }

    public boolean hasBrowserData() {
        return browserData != null;
    }

    public BrowserData getBrowserData() {
        return browserData;
    }

    public Payment getPayment() {
        return payment;
    }

    /**
     * False for both a missing and an empty list, so an empty array from the server counts as no
     * errors.
     */
    public boolean hasProductErrors() {
        return productErrors != null && !productErrors.isEmpty();
    }

    public List<FieldError> getProductErrors() {
        return emptyIfNull(productErrors);
    }

    public boolean hasPaymentErrors() {
        return paymentErrors != null && !paymentErrors.isEmpty();
    }

    public List<FieldError> getPaymentErrors() {
        return emptyIfNull(paymentErrors);
    }

    public boolean hasCustomerErrors() {
        return customerErrors != null && !customerErrors.isEmpty();
    }

    public List<FieldError> getCustomerErrors() {
        return emptyIfNull(customerErrors);
    }

    public boolean hasProductFields() {
        return productFields != null && !productFields.isEmpty();
    }

    /**
     * Unlike the error lists this returns the field as is, so it is null when the member is
     * absent; check hasProductFields first.
     */
    public List<FormField> getProductFields() {
        return productFields;
    }

    /**
     * False when the member is missing, as Gson leaves the primitive at its default.
     */
    public boolean isCustomerDataMissing() {
        return customerDataMissing;
    }

    /**
     * Read independently of isCustomerDataMissing, so this list may be empty even when that flag
     * is true.
     */
    public List<FieldError> getMissingCustomerData() {
        return emptyIfNull(missingCustomerData);
    }

    /**
     * The customer data form to fill in when customer data is missing.
     */
    public PriceInfo getPrice() {
        return price;
    }

    public PurchaseResult getPurchaseResult() {
        return purchaseResult;
    }

    public List<CreditTicket> getCreditTickets() {
        return emptyIfNull(creditTickets);
    }

    /**
     * Whether the purchase went through, and the tickets it made.
     */
    public static class PurchaseResult {
        /**
         * False when the member is missing.
         */
        private boolean success;
        /**
         * Kept as an unparsed JsonElement whose shape is not checked here; it is null when the
         * member is missing.
         */
        private JsonElement tickets;

        public boolean isSuccess() {
            return success;
        }

        public JsonElement getTickets() {
            return tickets;
        }
    }
}
