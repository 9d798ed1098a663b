/*
 * Resolves a list of feature keys to availability codes and returns the first code of 1, 2 or 3 it
 * meets, or 0 when no key fails. Each key's code is looked up once through its helper and then
 * kept in a cache until clearCache is called. Every check also sets a message resource id, and
 * getMessage turns that id into text, so getMessage only ever reports the latest check.
 */
package de.rendavia.mticket;

import android.content.Context;

import de.rendavia.mticket.customtabs.CustomTabsHelper;
import de.rendavia.mticket.googlepay.GooglePayHelper;
import de.rendavia.mticket.link.LinkHelper;
import de.rentero.mobile.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AvailabilityChecker {
    private final Context context;
    /**
     * Holds codes for every key seen, unknown keys included; an entry is never refreshed except by
     * clearCache.
     */
    private final Map<String, Integer> resultCache = new HashMap<>();
    private int messageResId;

    public AvailabilityChecker(Context context) {
        this.context = context;
    }

    public final int checkAvailability(List<String> requiredFeatures) {
        // Cleared first, so a passing, null or empty list leaves getMessage returning null.
        this.messageResId = 0;
        if (requiredFeatures == null) {
            return 0;
        } else if (requiredFeatures.size() <= 0) {
            return 0;
        } else {
            for (String requiredFeature : requiredFeatures) {
                Integer cachedResult = this.resultCache.get(requiredFeature);
                if (cachedResult == null) {
                    if ("browser".equals(requiredFeature)) {
                        cachedResult = Integer.valueOf(CustomTabsHelper.getCustomTabsSupport(this.context));
                    } else if ("magnes".equals(requiredFeature)) {
                        cachedResult = Integer.valueOf(LinkHelper.getMagnesAvailability());
                    } else if ("MobilePay-AppSwitch-SDK".equals(requiredFeature)) {
                        cachedResult = 3;
                    } else if ("google_pay_card".equals(requiredFeature)) {
                        GooglePayHelper.getGooglePayAvailability();
                        cachedResult = Integer.valueOf(GooglePayHelper.getGooglePayAvailability());
                    } else {
                        // Any unrecognised key gets code 1 and so fails with the old-app message.
                        cachedResult = 1;
                    }
                    this.resultCache.put(requiredFeature, cachedResult);
                }
                int result = cachedResult.intValue();
                // Only codes 1 to 3 end the loop; any other code moves on to the next key.
                // Example: with browser at 0 and magnes at 2, the list browser, magnes returns 2
                // with the old-Android message.
                if (result == 1) {
                    this.messageResId = R.string.rentero_payment_not_available_old_app;
                    return result;
                } else if (result == 2) {
                    this.messageResId = R.string.rentero_payment_not_available_old_android;
                    return result;
                } else if (result == 3) {
                    if ("browser".equals(requiredFeature)) {
                        this.messageResId = CustomTabsHelper.notAvailableMessage;
                    } else {
                        this.messageResId = R.string.rentero_payment_not_available_feature;
                    }
                    return result;
                }
            }
            return 0;
        }
    }

    public final CharSequence getMessage() {
        int i = this.messageResId;
        if (i == 0) {
            return null;
        }
        return this.context.getText(i);
    }

    public final void clearCache() {
        this.resultCache.clear();
    }
}
