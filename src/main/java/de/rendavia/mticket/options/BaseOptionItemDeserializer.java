/*
 * Gson deserializer that turns one JSON option entry into an option item. The "type" field selects
 * the item class; the item is created with the context (and, for login, fingerprint and
 * geolocation items, the fragment), and the shared fields name, description and icon are copied
 * onto it. URL items also get a url, and email items a receiver and subject. Null is returned for
 * elements that are not objects, for missing or unknown types, for fingerprint entries on devices
 * without fingerprint hardware or enrolled fingerprints, and for the tconnect_permissions type,
 * which also resets the backend's state; callers therefore receive null entries they must
 * tolerate.
 */
package de.rendavia.mticket.options;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.json.JsonUtils;
import de.rendavia.mticket.helpers.ResourceUtils;
import de.rendavia.mticket.options.items.BackendOptionItem;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.BaseOptionItemUrl;
import de.rendavia.mticket.options.items.CredentialsChangeOptionItem;
import de.rendavia.mticket.options.items.CustomerCreditOptionItem;
import de.rendavia.mticket.options.items.CustomerDataOptionItem;
import de.rendavia.mticket.options.items.EmailOptionItem;
import de.rendavia.mticket.options.items.FingerprintOptionItem;
import de.rendavia.mticket.options.items.GeolocationOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rendavia.mticket.options.items.PaymentOptionItem;
import de.rendavia.mticket.options.items.PlayStoreOptionItem;
import de.rendavia.mticket.options.items.TConnectOptionItem;
import de.rendavia.mticket.options.items.WebViewOptionItem;

import java.lang.reflect.Type;

public class BaseOptionItemDeserializer implements JsonDeserializer<BaseOptionItem> {

    private static final String TAG = BaseOptionItemDeserializer.class.getSimpleName();

    /**
     * JSON key whose value selects the item class; the KEY_TYPE_* constants below are the values
     * it accepts.
     */
    private static final String KEY_TYPE = "type";

    private static final String KEY_NAME = "name";

    private static final String KEY_DESCRIPTION = "description";

    private static final String KEY_ICON = "icon";

    private static final String KEY_REQUIRES_LOGIN = "requiresLogin";

    private static final String KEY_TYPE_BACKEND = "backend";

    private static final String KEY_TYPE_CUSTOMER_DATA = "customer_data";

    private static final String KEY_TYPE_CUSTOMER_CREDIT = "customer_credit";

    private static final String KEY_TYPE_EMAIL = "email";

    private static final String KEY_TYPE_LOGIN = "login";

    private static final String KEY_TYPE_FINGERPRINT = "fingerprint";

    private static final String KEY_TYPE_GEOLOCATION = "auto_geolocation";

    private static final String KEY_TYPE_PASSWORD_CHANGE = "password_change";

    private static final String KEY_TYPE_PAYMENT = "payment";

    private static final String KEY_TYPE_PLAYSTORE = "playstore";

    private static final String KEY_TYPE_WEBVIEW = "webview";

    private static final String KEY_TYPE_TCONNECT_PERMISSIONS = "tconnect_permissions";


    /**
     * Key read only for URL-based items (playstore and webview).
     */
    private static final String KEY_URL = "url";

    /**
     * Passed to items that need to call back into the screen: login, fingerprint and geolocation.
     */
    private BaseOptionFragment mFragment;

    private Context mContext;

    public BaseOptionItemDeserializer(Context context, BaseOptionFragment fragment) {
        mContext = context;
        mFragment = fragment;
    }

    @Override
    public BaseOptionItem deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context)
            throws JsonParseException {

        // Arrays, primitives and JSON null produce no item.
        if (json.isJsonObject()) {
            final JsonObject obj = json.getAsJsonObject();
            // The comparisons below are written as constant.equals(type), so a null type matches
            // no branch and falls through to the final null.
            final String type = JsonUtils.getString(obj, KEY_TYPE);

            if (KEY_TYPE_BACKEND.equals(type)) {
                return deserializeBackend(obj);
            }

            if (KEY_TYPE_CUSTOMER_DATA.equals(type)) {
                return deserializeCustomerData(obj);
            }

            if (KEY_TYPE_CUSTOMER_CREDIT.equals(type)) {
                return deserializeCustomerCredit(obj);
            }

            if (KEY_TYPE_EMAIL.equals(type)) {
                return deserializeEmail(obj);
            }

            if (KEY_TYPE_LOGIN.equals(type)) {
                return deserializeLogin(obj);
            }

            if (KEY_TYPE_FINGERPRINT.equals(type)) {
                // Fingerprint entries become items only when the device has the hardware and at
                // least one enrolled fingerprint; otherwise the entry yields null and no row.
                FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(mContext);

                if (fingerprintManager.isHardwareDetected() && fingerprintManager
                        .hasEnrolledFingerprints()) {
                    return deserializeFingerprint(obj);
                }
                else {
                    return null;
                }
            }

            if (KEY_TYPE_GEOLOCATION.equals(type)) {
                return deserializeGeolocation(obj);
            }

            if (KEY_TYPE_PASSWORD_CHANGE.equals(type)) {
                return deserializePasswordChange(obj);
            }

            if (KEY_TYPE_PAYMENT.equals(type)) {
                return deserializePayment(obj);
            }

            if (KEY_TYPE_PLAYSTORE.equals(type)) {
                return deserializePlaystore(obj);
            }

            if (KEY_TYPE_WEBVIEW.equals(type)) {
                return deserializeWebView(obj);
            }

            if (KEY_TYPE_TCONNECT_PERMISSIONS.equals(type)) {
                // This type yields no item; it only resets the backend's static state before
                // returning null.
                BackendConfig.getBackend();
                Backend.resetState();
                return null;
            }
        }

        // Any type not matched above ends here.
        return null;
    }


    /**
     * Generic so each caller gets its concrete item type back without a cast; fields missing from
     * the JSON leave the item's own defaults.
     */
    private <T extends BaseOptionItem> T deserializeBaseOptionItem(T optionItem,
                                                                   JsonObject jsonObject) {

        final String name = JsonUtils.getString(jsonObject, KEY_NAME);
        if (name != null) {
            // Name and description are resolved as string resource names, unlike icon, which is
            // stored as given.
            optionItem.setName(resolveStringOrCopy(name));
        }

        final String description = JsonUtils.getString(jsonObject, KEY_DESCRIPTION);
        if (description != null) {
            optionItem.setDescription(resolveStringOrCopy(description));
        }

        final String icon = JsonUtils.getString(jsonObject, KEY_ICON);
        if (icon != null) {
            optionItem.setIcon(icon);
        }

        // the login requirement is read but not applied to the item
        if (jsonObject.has(KEY_REQUIRES_LOGIN)){
            if (jsonObject.get(KEY_REQUIRES_LOGIN).isJsonPrimitive()){
                JsonPrimitive primitive = jsonObject.getAsJsonPrimitive(KEY_REQUIRES_LOGIN);
                Boolean loginRequired = null;
                if (primitive.isBoolean()){
                    loginRequired = primitive.getAsBoolean();
                }
            }
        }

        return optionItem;
    }

    /**
     * Treats the JSON text as a string resource name and returns whatever
     * ResourceUtils.getStringByName yields for it.
     */
    private CharSequence resolveStringOrCopy(String string) {
        return ResourceUtils.getStringByName(mContext.getResources(), string);
    }

    private BaseOptionItemUrl deserializeBaseOptionItemUrl(BaseOptionItemUrl optionItem,
                                                           JsonObject jsonObject) {
        // Shared fields are filled first, then the URL-specific field.
        final BaseOptionItemUrl item = deserializeBaseOptionItem(optionItem, jsonObject);

        // The URL is stored as given, without resource lookup.
        final String url = JsonUtils.getString(jsonObject, KEY_URL);
        if (url != null) {
            item.setUrl(url);
        }

        return item;
    }

    private BackendOptionItem deserializeBackend(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializeBackend");
        return deserializeBaseOptionItem(new BackendOptionItem(mContext), jsonObject);
    }

    private CustomerDataOptionItem deserializeCustomerData(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializeCustomerData");
        return deserializeBaseOptionItem(new CustomerDataOptionItem(mContext), jsonObject);
    }

    private CustomerCreditOptionItem deserializeCustomerCredit(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializeCustomerCredit");
        return deserializeBaseOptionItem(new CustomerCreditOptionItem(mContext), jsonObject);
    }

    /**
     * Keys read only for email items; receiver and subject are stored as given.
     */
    private static final String KEY_RECEIVER = "receiver";

    private static final String KEY_SUBJECT = "subject";

    private EmailOptionItem deserializeEmail(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializeEmail");
        final EmailOptionItem item =
                deserializeBaseOptionItem(new EmailOptionItem(mContext), jsonObject);

        final String receiver = JsonUtils.getString(jsonObject, KEY_RECEIVER);
        if (receiver != null) {
            item.setReceiver(receiver);
        }

        final String subject = JsonUtils.getString(jsonObject, KEY_SUBJECT);
        if (subject != null) {
            item.setSubject(subject);
        }

        return item;
    }

    private LoginOptionItem deserializeLogin(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializeLogin");
        return deserializeBaseOptionItem(new LoginOptionItem(mContext, mFragment), jsonObject);
    }

    private FingerprintOptionItem deserializeFingerprint(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializeFingerprint");
        return deserializeBaseOptionItem(new FingerprintOptionItem(mContext, mFragment), jsonObject);
    }

    private GeolocationOptionItem deserializeGeolocation(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializeGeolocation");
        return deserializeBaseOptionItem(new GeolocationOptionItem(mContext, mFragment),
                jsonObject);
    }

    private CredentialsChangeOptionItem deserializePasswordChange(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializePasswordChange");
        return deserializeBaseOptionItem(new CredentialsChangeOptionItem(mContext), jsonObject);
    }

    private PaymentOptionItem deserializePayment(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializePayment");
        return deserializeBaseOptionItem(new PaymentOptionItem(mContext), jsonObject);
    }

    private PlayStoreOptionItem deserializePlaystore(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializePlaystore");
        // The cast holds because the helpers return the same instance they were passed, here a
        // PlayStoreOptionItem.
        return (PlayStoreOptionItem) deserializeBaseOptionItemUrl(
                new PlayStoreOptionItem(mContext), jsonObject);
    }

    private WebViewOptionItem deserializeWebView(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializeWebView");
        return (WebViewOptionItem) deserializeBaseOptionItemUrl(new WebViewOptionItem(mContext),
                jsonObject);
    }

    private BaseOptionItem deserializeTConnectPermissions(JsonObject jsonObject) {
        LogCat.v(TAG, "deserializeTConnectPermissions");
        return deserializeBaseOptionItem(new TConnectOptionItem(mContext),
                jsonObject);
    }
}
