/*
 * Holds the state of one checkout: the price request being built, the last price response, the
 * chosen payment, the auth type and a login-accepted flag. Whenever a new price response or new
 * payment methods arrive, the chosen payment is looked up again by id in the response's payment
 * list. That way the selection cannot point at a method the current response lacks. The price
 * response also sets or removes the stored cart last-change date. The object travels as a
 * Parcelable, and copy() duplicates its parcelable parts through one Parcel.
 */
package de.rendavia.mticket.fragment.context;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;

import java.util.List;

public class CartContext implements Parcelable {

    private static final String TAG = CartContext.class.getSimpleName();

    /**
     * Null until first read; getCartPriceRequestBody then creates an empty body, so that getter
     * always returns an instance, even after a null was set.
     */
    private CartPriceRequestBody mCartPriceRequestBody;
    private CartPriceResponse mCartPriceResponse;
    private Payment mPayment;
    private MobileShopAuthType mAuthType;
    private boolean mAcceptedLogin;

    public CartContext() {
    }

    public CartPriceRequestBody getCartPriceRequestBody() {
        if (mCartPriceRequestBody == null) {
            mCartPriceRequestBody = new CartPriceRequestBody();
        }

        return mCartPriceRequestBody;
    }

    public void setCartPriceRequestBody(CartPriceRequestBody cartPriceRequestBody) {
        mCartPriceRequestBody = cartPriceRequestBody;
    }

    public CartPriceResponse getCartPriceResponse() {
        return mCartPriceResponse;
    }

    /**
     * The response is stored before checkSelectedPayment so the selection is matched against the
     * new payment methods; a null response clears the selection. The last-change date gets the
     * current server time when the status is empty or locked and is removed for any other status,
     * while a null response or null status leaves it as it was.
     */
    public void setCartPriceResponse(CartPriceResponse cartPriceResponse, Context context) {
        mCartPriceResponse = cartPriceResponse;

        checkSelectedPayment();

        if (mCartPriceResponse != null && mCartPriceResponse.getCartStatus() != null) {
            if (mCartPriceResponse.getCartStatus().isEmpty() || mCartPriceResponse.getCartStatus().isLocked()) {
                PreferenceUtils.put(context, MobileShopPrefKey.CART_LAST_CHANGE_DATE, ServerTime.getServerTime(context));
            } else {
                PreferenceUtils.remove(context, MobileShopPrefKey.CART_LAST_CHANGE_DATE);
            }
        }
    }

    public boolean hasPaymentMethods() {
        return mCartPriceResponse != null && mCartPriceResponse.getPaymentMethods() != null && mCartPriceResponse.getPaymentMethods().size() > 0;
    }

    public void setPaymentMethods(List<Payment> paymentMethods) {
        if (mCartPriceResponse == null) {
            return;
        }
        mCartPriceResponse.setPaymentMethods(paymentMethods);
        checkSelectedPayment();
    }

    /**
     * Swaps the selection for the response's payment with the same id: selected id A with methods
     * [A', B] yields A', and with [B] yields null. Without a selection nothing happens.
     */
    private void checkSelectedPayment() {
        if (mPayment != null) {
            String id = mPayment.getId();
            Payment paymentById = getPaymentById(id);
            setPayment(paymentById);
        }
    }

    /**
     * Returns the first method whose id equals the given one, or null when there is no response,
     * no method list or no match.
     */
    private Payment getPaymentById(String id) {
        if (mCartPriceResponse == null) {
            return null;
        }

        if (mCartPriceResponse.getPaymentMethods() == null) {
            return null;
        }

        for (Payment paymentMethod : mCartPriceResponse.getPaymentMethods()) {
            if (paymentMethod.getId().equals(id)){
                return paymentMethod;
            }
        }
        return null;
    }

    public Payment getPayment() {
        return mPayment;
    }

    public void setPayment(Payment payment) {
        mPayment = payment;
    }

    public MobileShopAuthType getAuthType() {
        return mAuthType;
    }

    public void setAuthType(MobileShopAuthType mobileShopAuthType) {
        mAuthType = mobileShopAuthType;
    }

    public boolean isLoginAccepted() {
        return mAcceptedLogin;
    }

    public void setLoginAccepted(boolean acceptedLogin) {
        mAcceptedLogin = acceptedLogin;
    }

    /**
     * mAcceptedLogin is left as it is, so a cleared context keeps its login flag.
     */
    public void clearData() {
        mCartPriceRequestBody = null;
        mCartPriceResponse = null;
        mPayment = null;
        mAuthType = null;
    }

    /**
     * The copy gets separate request body, response and payment objects via one Parcel that is
     * recycled afterwards. The auth type is the same reference, and mAcceptedLogin is not carried
     * over, so the copy starts with false.
     */
    public CartContext copy() {
        CartContext cartContextClone = new CartContext();
        Parcel parcel = Parcel.obtain();
        cartContextClone.mCartPriceRequestBody = ParcelUtils.copy(parcel, mCartPriceRequestBody, CartPriceRequestBody.class.getClassLoader());
        cartContextClone.mCartPriceResponse = ParcelUtils.copy(parcel, mCartPriceResponse, CartPriceResponse.class.getClassLoader());
        cartContextClone.mPayment =  ParcelUtils.copy(parcel, mPayment, Payment.class.getClassLoader());
        cartContextClone.mAuthType = getAuthType();
        parcel.recycle();
        return cartContextClone;
    }

    /*
    PARCELABLE
    */
    public CartContext(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them, so both must change
        // together; the login flag is not in the parcel.
        mCartPriceRequestBody = in.readParcelable(CartPriceRequestBody.class.getClassLoader());
        mCartPriceResponse = in.readParcelable(CartPriceResponse.class.getClassLoader());
        mPayment = in.readParcelable(Payment.class.getClassLoader());
        mAuthType = (MobileShopAuthType) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mCartPriceRequestBody, flags);
        dest.writeParcelable(mCartPriceResponse, flags);
        dest.writeParcelable(mPayment, flags);
        dest.writeSerializable(mAuthType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CartContext> CREATOR = new Creator<CartContext>() {
        @Override
        public CartContext createFromParcel(Parcel in) {
            return new CartContext(in);
        }

        @Override
        public CartContext[] newArray(int size) {
            return new CartContext[size];
        }
    };
    /*
    /PARCELABLE
    */


}
