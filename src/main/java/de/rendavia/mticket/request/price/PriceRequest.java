package de.rendavia.mticket.request.price;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;

/**
 * Prices the cart. The mode says what the price is for: -1 the product form still has invalid
 * fields, so the items are only checked, not priced; 0 the price shown while the form is filled
 * in; 1 the checkout of a logged-in customer, with the payment methods to pay with; 2 the
 * anonymous quickbuy. The body is the cart with the mode: {"cart":{...}, "cart_hash", "mode"}.
 */
public class PriceRequest extends SignedJsonRequest<CartPriceResponse> {

    private static final int MODE_CHECKOUT = 1;

    private final int mode;

    public PriceRequest(Context context, CartPriceRequestBody body, int mode) {
        super(context, getBackendUrl("cart/price"), body(body, mode));
        this.mode = mode;
    }

    private static String body(CartPriceRequestBody body, int mode) {
        JsonObject json = GsonHolder.getGson().toJsonTree(body).getAsJsonObject();
        json.addProperty("mode", mode);
        return json.toString();
    }

    /**
     * The checkout needs a session; every other price is also given without one.
     */
    @Override
    protected void applyAuthentication() throws BackendException {
        if (mode != MODE_CHECKOUT && MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.NONE) {
            addAnonymousHeader();
        } else {
            super.applyAuthentication();
        }
    }

    @Override
    protected CartPriceResponse parseResult(RawResponse response) {
        CartPriceResponse result = parseJson(response, CartPriceResponse.class);
        CartPriceRequestBody.priced(result);
        return result;
    }
}
