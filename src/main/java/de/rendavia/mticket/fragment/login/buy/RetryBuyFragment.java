package de.rendavia.mticket.fragment.login.buy;

import android.os.Bundle;

import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.login.AbstractLoginFragment;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rentero.mobile.android.R;

/**
 * Login for a purchase whose session has ended: once logged in again, the same purchase is sent
 * again. The screen stays while the purchase runs, which then leads on as any purchase does.
 */
public class RetryBuyFragment extends AbstractLoginFragment {

    private static final String ARG_BUY_REQUEST_BODY = RetryBuyFragment.class.getName() + ".BUY_REQUEST_BODY";

    private BuyRequestBody mBuyRequestBody;

    public RetryBuyFragment() {
    }

    public RetryBuyFragment(CartContextProvider cartContextProvider, BuyRequestBody buyRequestBody) {
        super(cartContextProvider);
        initArguments().putParcelable(ARG_BUY_REQUEST_BODY, buyRequestBody);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBuyRequestBody = getArguments().getParcelable(ARG_BUY_REQUEST_BODY);
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setTitle(getString(R.string.headline_login));
    }

    /**
     * The purchase was priced for an account, so no anonymous purchase is offered; should the
     * button show anyway, the form is only unlocked again.
     */
    @Override
    protected void doAnonymousPurchase() {
        onPostLogin();
    }

    @Override
    protected void onLoginSuccessfull(boolean stayLoggedIn) {
        executeBuyRequest(getConFragment(), mBuyRequestBody);
    }
}
