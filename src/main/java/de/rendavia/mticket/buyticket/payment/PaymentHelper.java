/*
 * Fills an extras map with values for the special fields a payment's blocks declare: done and
 * cancel URLs, a "magnes_guid", and Google Pay payment and personalization data; a null activity
 * is rejected and a null payment leaves the map unchanged.
 */
package de.rendavia.mticket.buyticket.payment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.UriPairFactory;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.form.FieldLookup;
import de.rendavia.mticket.googlepay.GooglePayHelper;
import de.rendavia.mticket.link.LinkHelper;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.payment.Payment;

import java.util.Map;

public final class PaymentHelper {

    public static void addPaymentExtras(final RenteroActivity activity, final Payment payment, final Map<String, String> extras) {
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        if (payment == null) {
            return;
        }
        final FieldModel doneField = FieldLookup.findField(payment.getBlocks(), "done_url");
        final FieldModel cancelField = FieldLookup.findField(payment.getBlocks(), "cancel_url");
        // One URI pair is generated only when at least one of the URL fields exists, so done and
        // cancel URLs come from the same pair.
        if (doneField != null || cancelField != null) {
            final UriPairFactory.UriPair generated = activity.generateUriPair();
            if (doneField != null) {
                extras.put("done_url", generated.getDoneUri().toString());
            }
            if (cancelField != null) {
                extras.put("cancel_url", generated.getCancelUri().toString());
            }
        }

        if (FieldLookup.findField(payment.getBlocks(), "magnes_guid") != null) {
            // A guid request is made first, and the current guid is then read into the extras.
            LinkHelper.requestMagnesGuid(activity, null);
            extras.put("magnes_guid", LinkHelper.getMagnesGuid());
        }

        if (FieldLookup.findField(payment.getBlocks(), "google_pay_payment_data") != null) {
            GooglePayHelper.prepare();
            JsonElement paymentDataJson = GooglePayHelper.getPaymentData();

            // Google Pay data that is JSON null is left out, so the key is absent from the extras
            // instead of holding a null value.
            if (!paymentDataJson.isJsonNull()) {
                extras.put("google_pay_payment_data", GsonHolder.getGson().toJson(paymentDataJson));
            }
        }

        if (FieldLookup.findField(payment.getBlocks(), "google_pay_personalization_data") != null) {
            GooglePayHelper.prepare();
            JsonElement personalizationDataJson = GooglePayHelper.getPersonalizationData();

            if (!personalizationDataJson.isJsonNull()) {
                final Gson gson = GsonHolder.getGson();
                GooglePayHelper.prepare();
                extras.put("google_pay_personalization_data", gson.toJson(GooglePayHelper.getPersonalizationData()));
            }
        }
    }
}
