package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the price request: the cart, with the hash and identifier of the last priced cart.
 */
public class CartPriceRequestBody implements Parcelable {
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

    public void setCartHash(String cartHash) {
        this.cartHash = cartHash;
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
