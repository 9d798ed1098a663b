package de.rendavia.mticket.model.reservation;

import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.cart.CartItemInfo;

/**
 * Response of a reservation: the cart item with the relation parameters of the reserved contingent.
 */
public class ReservationResponse {
    @SerializedName("cart_item")
    private CartItemInfo cartItem;

    public CartItemInfo getCartItem() {
        return cartItem;
    }
}
