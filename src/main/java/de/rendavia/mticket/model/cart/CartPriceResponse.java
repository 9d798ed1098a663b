package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.AvailabilityChecker;
import de.rendavia.mticket.model.customer.PriceInfo;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.model.form.FormField;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentMethod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The priced cart, with the payment methods the customer can pay it with and what is still
 * missing before it can be bought.
 */
public class CartPriceResponse implements Parcelable {
    @SerializedName("cart_hash")
    private String cartHash;
    @SerializedName("cart_identifier")
    private String cartIdentifier;
    @SerializedName("cart_status")
    private CartStatus cartStatus;
    private CartProductRequest cart;
    @SerializedName("payment_methods")
    private List<PaymentMethod> paymentMethods;
    @SerializedName("needs_customer_data")
    private boolean needsCustomerData;
    private PriceInfo customer;
    @SerializedName("customer_data_fields")
    private List<FieldError> customerDataFields;
    @SerializedName("required_fields")
    private List<FormField> requiredFields;
    @SerializedName("account_fields")
    private boolean accountFields;
    private Amount price;
    private Amount total;
    private List<FieldError> errors;

    public String getCartHash() {
        return cartHash;
    }

    public String getCartIdentifier() {
        return cartIdentifier;
    }

    public CartStatus getCartStatus() {
        return cartStatus;
    }

    public CartProductRequest getCart() {
        return cart;
    }

    /**
     * The payment methods, typed as the caller reads them: every entry is a PaymentMethod.
     */
    @SuppressWarnings("unchecked")
    public <T extends Payment> List<T> getPaymentMethods() {
        return (List<T>) paymentMethods;
    }

    /**
     * Replaces the payment methods, e.g. with a reloaded payment list.
     */
    public void setPaymentMethods(List<? extends Payment> payments) {
        if (payments == null) {
            paymentMethods = null;
            return;
        }
        Gson gson = new Gson();
        paymentMethods = new ArrayList<>(payments.size());
        for (Payment payment : payments) {
            paymentMethods.add(payment instanceof PaymentMethod ? (PaymentMethod) payment
                    : gson.fromJson(gson.toJsonTree(payment), PaymentMethod.class));
        }
    }

    public boolean hasPaymentMethods() {
        return paymentMethods != null && !paymentMethods.isEmpty();
    }

    /**
     * The customer's default payment method, or null when none is marked as default.
     */
    public PaymentMethod getDefaultPayment() {
        if (paymentMethods != null) {
            for (PaymentMethod payment : paymentMethods) {
                if (payment != null && payment.isDefault()) {
                    return payment;
                }
            }
        }
        return null;
    }

    /**
     * The default payment method when this device can use it, else null.
     */
    public PaymentMethod findQuickbuyPayment(AvailabilityChecker checker) {
        PaymentMethod payment = getDefaultPayment();
        return payment != null && checker.checkAvailability(payment.getRequiredFeatures()) == 0 ? payment : null;
    }

    public boolean needsCustomerData() {
        return needsCustomerData;
    }

    /**
     * The customer data form to fill in before buying.
     */
    public PriceInfo getCustomer() {
        return customer;
    }

    public List<FieldError> getCustomerDataFields() {
        return customerDataFields != null ? customerDataFields : new ArrayList<FieldError>();
    }

    public boolean hasRequiredFields() {
        return requiredFields != null && !requiredFields.isEmpty();
    }

    public List<FormField> getRequiredFields() {
        return requiredFields;
    }

    public boolean hasAccountFields() {
        return accountFields;
    }

    public Amount getPrice() {
        return price;
    }

    public Amount getTotal() {
        return total;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    /**
     * Forgets the priced cart's hash, identifier, prices and errors; the payment methods stay.
     */
    public void clear() {
        cartHash = null;
        cartIdentifier = null;
        price = null;
        total = null;
        errors = null;
        requiredFields = null;
    }

    /**
     * An amount of money with its ISO 4217 currency.
     */
    public static class Amount {
        private BigDecimal amount;
        private String currency;

        public BigDecimal getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }
    }

    /**
     * An empty or locked cart can no longer be changed.
     */
    public static class CartStatus {
        private boolean empty;
        private boolean locked;

        public boolean isEmpty() {
            return empty;
        }

        public boolean isLocked() {
            return locked;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<CartPriceResponse> CREATOR = new Creator<CartPriceResponse>() {
        @Override
        public CartPriceResponse createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), CartPriceResponse.class);
        }

        @Override
        public CartPriceResponse[] newArray(int size) {
            return new CartPriceResponse[size];
        }
    };
}
