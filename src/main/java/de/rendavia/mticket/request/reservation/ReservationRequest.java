package de.rendavia.mticket.request.reservation;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.reservation.ReservationResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

/**
 * Reserves a place of the contingent for a cart item, {"cart_item":{...}}. The answer is the item
 * with the relation parameters of the reservation, which the purchase then carries.
 */
public class ReservationRequest extends SessionOrAnonymousRequest<ReservationResponse> {

    public ReservationRequest(Context context, CartItemInfo item) {
        super(context, getBackendUrl("cart/reservation"), body(item));
    }

    private static String body(CartItemInfo item) {
        JsonObject body = new JsonObject();
        body.add("cart_item", GsonHolder.getGson().toJsonTree(item, CartItemInfo.class));
        return body.toString();
    }

    @Override
    protected ReservationResponse parseResult(RawResponse response) {
        return parseJson(response, ReservationResponse.class);
    }
}
