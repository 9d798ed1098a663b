package de.rendavia.mticket.request.reservation;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.reservation.ReservationResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;

/**
 * Reserves a place of the contingent for a cart item, {"cart_item":{...}}. The answer is the item
 * with the relation parameters of the reservation, which the purchase then carries.
 */
public class ReservationRequest extends SignedJsonRequest<ReservationResponse> {

    public ReservationRequest(Context context, CartItemInfo item) {
        super(context, getBackendUrl("cart/reservation"), body(item));
    }

    private static String body(CartItemInfo item) {
        JsonObject body = new JsonObject();
        body.add("cart_item", GsonHolder.getGson().toJsonTree(item, CartItemInfo.class));
        return body.toString();
    }

    @Override
    protected void applyAuthentication() throws BackendException {
        if (MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.NONE) {
            addAnonymousHeader();
        } else {
            super.applyAuthentication();
        }
    }

    @Override
    protected ReservationResponse parseResult(RawResponse response) {
        return parseJson(response, ReservationResponse.class);
    }
}
