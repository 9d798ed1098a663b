/*
 * Describes one payment method as the backend sends it, with flags for stored, addable, removable,
 * default, possible, processed and external, plus an optional fee, provider HTML form, raw init
 * data and method-specific price in the nested classes. Many accessors are aliases: code, logo,
 * stored, removable, canBeDefault and methodPrice each have two or more getters returning the same
 * field. Across a Parcel the whole object travels as one Gson JSON string written in writeToParcel
 * and parsed in CREATOR. Apart from getBlocks and getFormBlocks, getters of object fields return
 * null for parts the server left out.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.layout.BlockModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A payment method, either offered or stored for the customer. Its code names the method (e.g.
 * "logpay_wallet_google_pay"), its blocks the fields to fill in when it is added or used.
 */
public class Payment implements Parcelable {
    private String id;
    private String code;
    private String name;
    private String details;
    private String hint;
    private Fee fee;
    private String logo;
    @SerializedName("logo_url")
    private String logoUrl;
    private List<BlockModel> blocks;
    @SerializedName("html_form")
    private HtmlForm htmlForm;
    @SerializedName("init_data")
    private JsonElement initData;
    private JsonObject parameters;
    @SerializedName("required_features")
    private List<String> requiredFeatures;
    private boolean stored;
    private boolean addable;
    private boolean removable;
    @SerializedName("is_default")
    private boolean isDefault;
    @SerializedName("can_be_default")
    private boolean canBeDefault;
    private boolean possible;
    private boolean processed;
    private boolean external;
    @SerializedName("method_price")
    private MethodPrice methodPrice;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Alias of getCode; getMethodName also returns code.
     */
    public String getType() {
        return code;
    }

    public String getMethodName() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public boolean hasHint() {
        return hint != null && hint.length() > 0;
    }

    public String getHint() {
        return hint;
    }

    public boolean hasFee() {
        return fee != null;
    }

    public Fee getFee() {
        return fee;
    }

    /**
     * Identifier of the logo resource.
     */
    public String getLogoIdentifier() {
        return logo;
    }

    /**
     * getLogoIdentifier, getLogoName and getResourceIdentifier all return the same logo field.
     */
    public String getLogoName() {
        return logo;
    }

    public String getResourceIdentifier() {
        return logo;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * When blocks is null, returns a new empty list on each call; items added to that list are not
     * kept.
     */
    public List<BlockModel> getBlocks() {
        return blocks != null ? blocks : new ArrayList<BlockModel>();
    }

    public List<BlockModel> getFormBlocks() {
        return getBlocks();
    }

    public boolean hasForm() {
        // A form exists only if at least one block was sent; a block with no fields still counts.
        return !getBlocks().isEmpty();
    }

    /**
     * A payment with an HTML form is added by posting the form to the provider.
     */
    public boolean isHtmlForm() {
        return htmlForm != null;
    }

    public HtmlForm getHtmlForm() {
        return htmlForm;
    }

    public JsonElement getInitData() {
        return initData;
    }

    public boolean hasParameters() {
        // An empty parameters object counts as none, the same as a missing one.
        return parameters != null && parameters.size() > 0;
    }

    public List<String> getRequiredFeatures() {
        // May be null when the server sent no required_features.
        return requiredFeatures;
    }

    /**
     * Stored for the customer, i.e. added to the account.
     */
    public boolean isStored() {
        return stored;
    }

    /**
     * isStored, isSaved and isAdded all read the same stored flag.
     */
    public boolean isSaved() {
        return stored;
    }

    public boolean isAdded() {
        return stored;
    }

    public boolean isAddable() {
        return addable;
    }

    public boolean isRemovable() {
        return removable;
    }

    /**
     * Same flag as isRemovable.
     */
    public boolean isDeletable() {
        return removable;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean canBeDefault() {
        return canBeDefault;
    }

    /**
     * Same flag as canBeDefault.
     */
    public boolean canSetDefault() {
        return canBeDefault;
    }

    public boolean isPossible() {
        return possible;
    }

    public boolean isProcessed() {
        return processed;
    }

    /**
     * Paid outside the app, e.g. on the provider's page.
     */
    public boolean requiresExternalPayment() {
        return external;
    }

    public boolean hasMethodPrice() {
        return methodPrice != null;
    }

    public boolean hasPaymentPrice() {
        // hasMethodPrice and hasPaymentPrice only test presence; an inactive MethodPrice still
        // makes them true, so check MethodPrice.hasPrice before using the value.
        return methodPrice != null;
    }

    public MethodPrice getPriceInfo() {
        return methodPrice;
    }

    /**
     * getPriceInfo and getPaymentPrice return the same MethodPrice, or null.
     */
    public MethodPrice getPaymentPrice() {
        return methodPrice;
    }

    /**
     * A fee of the payment method: a text, a hint and an amount, each optional.
     */
    public static class Fee {
        private String text;
        private String hint;
        private BigDecimal amount;

        public boolean hasText() {
            return text != null && text.length() > 0;
        }

        public String getText() {
            return text;
        }

        public boolean hasHint() {
            return hint != null && hint.length() > 0;
        }

        public String getHint() {
            return hint;
        }

        public boolean hasAmount() {
            // A null amount means none was sent; an amount of zero still counts as present.
            return amount != null;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }

    /**
     * The form posted to the payment provider.
     */
    public static class HtmlForm {
        private String action;
        @SerializedName("enc_type")
        private String encType;

        public String getAction() {
            return action;
        }

        public String getEncType() {
            return encType;
        }
    }

    /**
     * A price of its own that paying with this method gives the cart, when it is active.
     */
    public static class MethodPrice {
        private boolean active;
        private BigDecimal value;

        public boolean isActive() {
            return active;
        }

        public BigDecimal getValue() {
            return value;
        }

        public boolean hasPrice() {
            // A price applies only when active and a value is present; e.g. active true with value
            // 1.50 gives true, active false with 1.50 gives false.
            return active && value != null;
        }

        public BigDecimal getPrice() {
            // Unlike hasPrice, returns the value even when the price is inactive.
            return value;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every non-transient field, including the nested Fee, HtmlForm, MethodPrice and
        // initData, as one JSON string; CREATOR must read it back with this same class.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Payment.class);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };
}
