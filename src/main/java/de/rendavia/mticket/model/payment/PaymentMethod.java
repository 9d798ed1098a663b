/*
 * Extends a Payment with the display data the server sends for the quickbuy button: an
 * anonymous-quickbuy flag, account info with its own show flag, colours, an icon id and a
 * personalization hint, all filled by Gson from the JSON names. The has and shows methods tell
 * whether a text is usable, while the plain getters return the raw value, null included.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A payment method as the priced cart offers it, with what the quickbuy button shows of it.
 * Colours are hex without "#".
 */
public class PaymentMethod extends Payment {
    @SerializedName("anon_quickbuy_allowed")
    private boolean anonQuickbuyAllowed;
    @SerializedName("account_info")
    private String accountInfo;
    @SerializedName("show_account_info")
    private boolean showAccountInfo;
    @SerializedName("background_color")
    private String backgroundColor;
    @SerializedName("text_color")
    private String textColor;
    @SerializedName("icon_id")
    private String iconId;
    @SerializedName("personalization_hint")
    private String personalizationHint;

    public boolean isAnonQuickbuyAllowed() {
        return anonQuickbuyAllowed;
    }

    /**
     * What the provider needs on the device, as features for the AvailabilityChecker.
     */
    public List<String> getProvider() {
        return getRequiredFeatures();
    }

    /**
     * A server flag, separate from the text: it can be true while hasAccountInfo is false, so
     * showing the info needs both.
     */
    public boolean showsAccountInfo() {
        return showAccountInfo;
    }

    /**
     * Null and empty count alike as absent, while a blank such as " " counts as present.
     */
    public boolean hasAccountInfo() {
        return accountInfo != null && accountInfo.length() > 0;
    }

    public String getAccountInfo() {
        return accountInfo;
    }

    public boolean hasBackgroundColor() {
        return backgroundColor != null && backgroundColor.length() > 0;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public boolean hasTextColor() {
        return textColor != null && textColor.length() > 0;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getIconId() {
        return iconId;
    }

    /**
     * Unlike showsAccountInfo, this is derived from the text itself, so a null or empty hint is
     * not shown.
     */
    public boolean showsPersonalizationHint() {
        return personalizationHint != null && personalizationHint.length() > 0;
    }

    public String getPersonalizationHint() {
        return personalizationHint;
    }

    /**
     * Rebuilds a PaymentMethod from one JSON string, so the parcel must hold exactly one string
     * with this class's fields.
     */
    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), PaymentMethod.class);
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };
}
