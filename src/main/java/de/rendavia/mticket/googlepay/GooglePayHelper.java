package de.rendavia.mticket.googlepay;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import de.rendavia.mticket.common.LogCat;

/**
 * Stand-in for the Google Pay client: the app contains no Google Pay service, so Google Pay is
 * reported as not available, and it yields no payment or personalization data.
 */
public final class GooglePayHelper {

    private static final String TAG = GooglePayHelper.class.getSimpleName();
    /**
     * The AvailabilityChecker code for a feature that is not available.
     */
    private static final int NOT_AVAILABLE = 3;

    private GooglePayHelper() {
    }

    public static int getGooglePayAvailability() {
        return NOT_AVAILABLE;
    }

    public static void initialize() {
    }

    public static void prepare() {
    }

    public static void reset() {
    }

    /**
     * A Google Pay payment asked for by the server cannot be made here.
     */
    public static void processPayment() {
        LogCat.w(TAG, "processPayment: Google Pay is not available");
    }

    public static JsonElement getPaymentData() {
        return JsonNull.INSTANCE;
    }

    public static JsonElement getPersonalizationData() {
        return JsonNull.INSTANCE;
    }
}
