package de.rendavia.mticket.fragment.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.request.price.PriceRequest;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.android.R;

/**
 * The login screen. Opened with a cart (a purchase that needs a login), it prices the cart for the
 * new session before it returns, and offers the anonymous purchase where the cart allows it. The
 * result goes to the target fragment: RESULT_OK, with the priced cart under
 * {@link #EXTRA_CART_PRICE_REQUEST_BODY} and {@link #EXTRA_CART_PRICE_RESPONSE}.
 */
public class LoginFragment extends AbstractLoginFragment {

    public static final String EXTRA_CART_PRICE_REQUEST_BODY = LoginFragment.class.getName() + ".CART_PRICE_REQUEST_BODY";

    public static final String EXTRA_CART_PRICE_RESPONSE = LoginFragment.class.getName() + ".CART_PRICE_RESPONSE";

    /**
     * Price request modes: 1 for a customer with an account, 2 for an anonymous purchase.
     */
    private static final int PRICE_MODE_ACCOUNT = 1;

    private static final int PRICE_MODE_ANONYMOUS = 2;

    private CartPriceRequestBody mCartPriceRequestBody;

    public LoginFragment() {
    }

    public LoginFragment(CartContextProvider cartContextProvider) {
        super(cartContextProvider);
    }

    public LoginFragment(CartContextProvider cartContextProvider, CartPriceRequestBody cartPriceRequestBody) {
        super(cartContextProvider);
        initArguments().putParcelable(EXTRA_CART_PRICE_REQUEST_BODY, cartPriceRequestBody);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCartPriceRequestBody = getArguments().getParcelable(EXTRA_CART_PRICE_REQUEST_BODY);
        setBuyAnonEnabled(mCartPriceRequestBody != null && mCartPriceRequestBody.getCart().isAnonymousPurchasable());
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setTitle(getString(R.string.headline_login));
    }

    @Override
    protected void doAnonymousPurchase() {
        MobileShopSession.loginAnonymous(getContext());
        finishLogin(PRICE_MODE_ANONYMOUS);
    }

    @Override
    protected void onLoginSuccessfull(boolean stayLoggedIn) {
        finishLogin(PRICE_MODE_ACCOUNT);
    }

    /**
     * Leaves the screen with the result; with a cart, only once the cart is priced for the new
     * session. A failed price request leaves the user here, logged in, to try again.
     */
    private void finishLogin(int priceMode) {
        if (mCartPriceRequestBody == null) {
            getEosFragmentManager().goBack();
            deliverResult(Activity.RESULT_OK, new Intent());
            return;
        }
        onPreLogin();
        new ServiceTask(getActivity(), mActivity, mActivity) {
            @Override
            protected void onSuccess(Object response) {
                Intent data = new Intent();
                data.putExtra(EXTRA_CART_PRICE_REQUEST_BODY, mCartPriceRequestBody);
                data.putExtra(EXTRA_CART_PRICE_RESPONSE, (CartPriceResponse) response);
                getEosFragmentManager().goBack();
                deliverResult(Activity.RESULT_OK, data);
            }

            @Override
            protected void onTaskFinished() {
                onPostLogin();
            }
        }.execute(new PriceRequest(getActivity(), mCartPriceRequestBody, priceMode));
    }
}
