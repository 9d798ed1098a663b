package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Body of the price request: the cart, with the hash and identifier of the last priced cart.
 */
public class CartPriceRequestBody implements Parcelable {
    /**
     * By cart hash, whether the server answered the priced cart as purchasable without an account;
     * kept as long as the answer keeps its hash.
     */
    private static final Map<String, Boolean> ANONYMOUS_PURCHASABLE =
            Collections.synchronizedMap(new WeakHashMap<String, Boolean>());

    private CartProductRequest cart;
    @SerializedName("cart_hash")
    private String cartHash;
    @SerializedName("cart_identifier")
    private String cartIdentifier;

    public CartPriceRequestBody() {
        this(new CartProductRequest());
    }

    public CartPriceRequestBody(CartProductRequest cart) {
        this.cart = cart;
    }

    public CartProductRequest getCart() {
        return cart;
    }

    public CartProductRequest getProductList() {
        return cart;
    }

    public CartProductRequest getCartItems() {
        return cart;
    }

    public String getCartHash() {
        return cartHash;
    }

    /**
     * Ties the body to the priced cart of this hash: its cart takes over the answer's anonymous
     * purchase flag.
     */
    public void setCartHash(String cartHash) {
        this.cartHash = cartHash;
        Boolean anonymousPurchasable = ANONYMOUS_PURCHASABLE.get(cartHash);
        if (anonymousPurchasable != null) {
            cart.setAnonymousPurchasable(anonymousPurchasable);
        }
    }

    /**
     * Keeps the answer's anonymous purchase flag for the bodies that are given its cart hash.
     */
    public static void priced(CartPriceResponse response) {
        if (response != null && response.getCartHash() != null && response.getCart() != null) {
            ANONYMOUS_PURCHASABLE.put(response.getCartHash(), response.getCart().isAnonymousPurchasable());
        }
    }

    public void setCartIdentifier(String cartIdentifier) {
        this.cartIdentifier = cartIdentifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<CartPriceRequestBody> CREATOR = new Creator<CartPriceRequestBody>() {
        @Override
        public CartPriceRequestBody createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), CartPriceRequestBody.class);
        }

        @Override
        public CartPriceRequestBody[] newArray(int size) {
            return new CartPriceRequestBody[size];
        }
    };
}
