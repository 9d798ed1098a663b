/*
 * An abstract base for purchase screens: it sends a buy request for the products held by a
 * cart-context fragment, shows a blocking progress dialog while the request runs, and routes the
 * server's answer to the next step. The cart context is stored in the arguments with
 * FragmentManager.putFragment and restored in onCreate, and the price, payment and auth accessors
 * all read it. handleProductBuyInfo sends the response on to an app payment, a browser, a payment
 * form, error display, a customer-data form, or the success path that saves tickets and clears the
 * cart. Follow-up screens get the body and context in an extras Bundle and hand it back through
 * onActivityResult, which adds payment extras and calls executeBuyRequest again.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.customtabs.CustomTabsHelper;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.buyticket.list.ProductListFragment;
import de.rendavia.mticket.buyticket.payment.PaymentEditFragment;
import de.rendavia.mticket.buyticket.payment.PaymentHelper;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.buy.RetryBuyFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.fragment.web.browser.BrowserFragment;
import de.rendavia.mticket.googlepay.GooglePayHelper;
import de.rendavia.mticket.link.LinkHelper;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.buy.BuyInfoResponse;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.app.AppPaymentData;
import de.rendavia.mticket.model.customer.PriceInfo;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.buy.BuyRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.dao.credit.CreditTicketRepository;
import de.rendavia.mticket.persistence.location.TicketSaveTask;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.ticketkauf.common.ResponseCallbacks;
import de.rendavia.ticketkauf.purchase.PurchaseHandler;
import de.rentero.mobile.android.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BuyFragment extends BaseFragment {
    /**
     * Event name passed to trackSaleEvent, together with the request total, when a purchase
     * succeeds.
     */
    private static final String T_SALE_EVENT = "purchaseFinished";
    private static final String TAG = "b";
    /**
     * Request codes 24 to 29 each select a branch in onActivityResult, through setTargetFragment
     * or putBrowserData. They must stay distinct from each other and from REQUEST_FIRST_SUB, or
     * results would land in the wrong branch.
     */
    public static final int REQUEST_FIRST_SUB = 30;
    protected static final int REQUEST_MOBILEPAY_PAYMENT = 28;
    protected static final int REQUEST_BUY_BY_DONE_URL = 27;

    private static final int REQUEST_BROWSER_BUY = 24;
    private static final int REQUEST_BUY_CUSTOMER_DATA_MISSING = 25;
    private static final int REQUEST_PAYMENT_PARAMETER = 26;
    public static final int REQUEST_GOOGLE_PAY = 29;

    /**
     * The class-name prefix keeps these keys from clashing with other entries in the same
     * argument, state and extras Bundles.
     */
    private static final String ARG_CONTEXT_FRAGMENT = BuyFragment.class.getName() + ".CONTEXT_FRAGMENT";
    private static final String KEY_REQUEST_PENDING = BuyFragment.class.getName() + ".REQUEST_PENDING";
    private static final String KEY_BUY_REQUEST_BODY =
            BuyFragment.class.getName() + ".BUY_REQUEST_BODY";
    private static final String ARG_PAGE = ProductListFragment.class.getName() + ".PAGE";
    private static final String EXTRA_BUY_BODY = BuyFragment.class.getName() + ".BUY_BODY";
    private static final String EXTRA_BUY_CONTEXT = BuyFragment.class.getName() + ".BUY_CONTEXT";

    /**
     * Set in onCreate, either directly or taken from a parent BuyFragment, and null if neither
     * applies. Only getCartPriceRequestBody checks for null; the other accessors dereference it
     * directly.
     */
    private CartContextProvider mConFragment;
    /**
     * The last body handed to the network. onSaveInstanceState keeps it so a cancelled request can
     * be sent again.
     */
    private BuyRequestBody mBuyRequestBody;
    private ProgressDialog mPurchaseDialog;
    /**
     * True between onResume and onPause. triggerPurchaseDialog dismisses the dialog only while
     * this is true.
     */
    private boolean mResumed;
    /**
     * The running buy task. onSaveInstanceState checks whether it is still running.
     */
    private ServiceTask<BuyInfoResponse> mRequestHandler;

    public BuyFragment() {
        // required for fragment serialization
    }

    /**
     * The provider must itself be a Fragment whose getFragment returns the same object. Only a
     * reference to it is stored, so after restoration onCreate gets the live fragment back rather
     * than a copy. A null provider throws NullPointerException and a mismatch throws
     * IllegalStateException.
     */
    public BuyFragment(CartContextProvider contextProvider) {
        // can not just store the fragment itself with bundle.putParcelable,
        // so use FragmentManager.putFragment
        if (contextProvider == null)
            throw new NullPointerException("conFrag == null");
        Bundle data = new Bundle();
        Fragment frag = contextProvider.getFragment();
        if (frag != contextProvider)
            throw new IllegalStateException("frag != conFrag");
        // putFragment records a reference the manager can resolve later, so the context fragment
        // must already be added to its FragmentManager.
        frag.getFragmentManager().putFragment(data, ARG_CONTEXT_FRAGMENT, frag);
        setArguments(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogCat.v(TAG, "onCreate() this=" + this);

        // Resolves the reference written by the constructor or by putBuyData.
        Fragment frag = getFragmentManager().getFragment(getArguments(), ARG_CONTEXT_FRAGMENT);
        LogCat.v(TAG, "onCreate frag=" + frag);
        // If the stored fragment is not itself a provider, the context is taken from its parent
        // when that parent is a BuyFragment.
        if (frag instanceof CartContextProvider) {
            mConFragment = (CartContextProvider) frag;
        }
        else {
            Fragment parentFragment = frag.getParentFragment();
            if (parentFragment != null && parentFragment instanceof BuyFragment)
                mConFragment = (( BuyFragment) parentFragment).getConFragment();
        }

        // Needed so onPrepareOptionsMenu is called and can show or hide the cart item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resends a request that onSaveInstanceState cancelled. This happens only when both the
        // pending flag and the saved body are present, and it uses the context restored in
        // onCreate.
        if(savedInstanceState != null && savedInstanceState.getBoolean(KEY_REQUEST_PENDING, false)) {
            if(savedInstanceState.containsKey(KEY_BUY_REQUEST_BODY)) {
                BuyRequestBody buyRequest = savedInstanceState.getParcelable(KEY_BUY_REQUEST_BODY);
                executeBuyRequest(getConFragment(), buyRequest);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the menu once cart data exists, so the cart icon and its count match the
        // current cart.
        if(getCartPriceRequestBody() != null)
            ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
    }

    @Override
    public void onPause() {
        // Must run before mResumed is cleared, because triggerPurchaseDialog(false) dismisses only
        // while mResumed is true.
        if(mPurchaseDialog != null && mPurchaseDialog.isShowing()) {
            triggerPurchaseDialog(false);
        }
        mResumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A running request is cancelled instead of being left to deliver into a torn-down screen.
        // The flag and the body let onViewCreated send it again after recreation.
        if(mRequestHandler != null && mRequestHandler.isRunning()) {
            mRequestHandler.cancel();
            outState.putBoolean(KEY_REQUEST_PENDING, true);
            outState.putParcelable(KEY_BUY_REQUEST_BODY, mBuyRequestBody);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem cartItem = menu.findItem(R.id.action_cart);
        if(cartItem != null) {
            CartPriceRequestBody requestBody = getCartPriceRequestBody();
            // The cart is shown only when the cart feature is on, the user is logged in and the
            // body has at least one item or other items. For example, three items show "3", while
            // zero items with other items show the icon without setting the count.
            boolean showCart = BackendConfig.getInstance().isCartEnabled() &&
                    MobileShopSession.isLoggedIn(getActivity()) &&
                    ( requestBody != null &&
                            (requestBody.getCart().getItems().size() > 0 || requestBody.getCart().hasOtherItems()));

            if (showCart) {
                View cartView = MenuItemCompat.getActionView(cartItem);
                TextView quantity = (TextView) cartView.findViewById(R.id.rentero_menu_item_cart_quantity);
                // The count is written only when there are items, so a cart with only other items
                // keeps the view's existing text.
                if(quantity != null && requestBody.getCart().getItems().size() > 0)
                    quantity.setText(String.valueOf(requestBody.getCart().getItems().size()));
                // The custom action view takes the clicks itself, so they are forwarded to
                // onOptionsItemSelected to reach showSummaryFragment.
                cartView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(cartItem);
                    }
                });
                cartItem.setVisible(true);
            }
            else {
                cartItem.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cart) {
            showSummaryFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras;
        switch (requestCode) {
            // The customer-data and payment-parameter forms return extras holding the body, and
            // sometimes the context. Only RESULT_OK resends; any other result drops the purchase
            // here.
            case REQUEST_BUY_CUSTOMER_DATA_MISSING:
            case REQUEST_PAYMENT_PARAMETER:
                if (resultCode == Activity.RESULT_OK) {
                    extras = data.getParcelableExtra(EXTRA_EXTRAS);
                    retryBuyRequest(extras);
                }
                break;
            case REQUEST_BROWSER_BUY:
                if (resultCode == Activity.RESULT_OK) {
                    extras = data.getParcelableExtra(EXTRA_EXTRAS);
                    retryBuyRequest(extras);
                }
                break;
            case REQUEST_BUY_BY_DONE_URL:
                // Runs before the result check, so the registered done URI is removed whether the
                // flow succeeded or was cancelled.
                mActivity.removeDoneUri(data);
                if (resultCode == Activity.RESULT_OK) {
                    extras = data.getParcelableExtra(EXTRA_EXTRAS);
                    // When the activity supplies an EXTRA_DATA bundle, it replaces EXTRA_EXTRAS as
                    // the source of the body and context.
                    if (data.getBundleExtra(RenteroActivity.EXTRA_DATA) != null) {
                        extras = data.getBundleExtra(RenteroActivity.EXTRA_DATA);
                    }
                    retryBuyRequest(extras);
                }
                break;
            case REQUEST_MOBILEPAY_PAYMENT:
                break;
            case REQUEST_GOOGLE_PAY:
                getContext();
                GooglePayHelper.processPayment();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the body and context from the extras and falls back to this screen's own context when
     * no context fragment was stored. It then merges payment extras built by PaymentHelper into
     * the body's payment fields and calls executeBuyRequest again, so all the usual checks run
     * once more.
     */
    private void retryBuyRequest(Bundle extras) {
        BuyRequestBody buyRequest = extras.getParcelable(EXTRA_BUY_BODY);
        CartContextProvider conFragment = (CartContextProvider) getFragmentManager().getFragment(extras, EXTRA_BUY_CONTEXT);
        // Three is only an initial capacity hint; the map grows if PaymentHelper adds more
        // entries.
        Map<String, String> extraData = new HashMap<>(3);
        if (conFragment == null) {
            conFragment = getConFragment();
        }
        PaymentHelper.addPaymentExtras(mActivity, conFragment.getCartContext().getPayment(), extraData);
        buyRequest.addPaymentFields(extraData);
        executeBuyRequest(conFragment, buyRequest);
    }

    public CartContextProvider getConFragment() {
        return mConFragment;
    }

    /**
     * Returns null while no provider is attached, which lets onStart and onPrepareOptionsMenu run
     * before the context exists.
     */
    public CartPriceRequestBody getCartPriceRequestBody() {
        if(getConFragment() != null)
            return getConFragment().getCartContext().getCartPriceRequestBody();
        else
            return null;
    }

    public void setCartPriceRequestBody(CartPriceRequestBody requestBody) {
        getConFragment().getCartContext().setCartPriceRequestBody(requestBody);
    }

    public CartPriceResponse getCartPriceResponse() {
        return getConFragment().getCartContext().getCartPriceResponse();
    }

    public void setCartPriceResponse(CartPriceResponse response) {
        getConFragment().getCartContext().setCartPriceResponse(response, getContext());
    }

    public Payment getPayment() {
        return getConFragment().getCartContext().getPayment();
    }

    public void setPayment(Payment payment) {
        getConFragment().getCartContext().setPayment(payment);
    }

    public MobileShopAuthType getCartAuthType() {
        return getConFragment().getCartContext().getAuthType();
    }

    public void setCartAuthType(MobileShopAuthType type) {
        getConFragment().getCartContext().setAuthType(type);
    }

    /**
     * Drops all cart state held by the provider. The success path calls this after tickets have
     * been saved from the request body.
     */
    public void clearCartData() {
        getConFragment().clearCartContext();
    }

    /**
     * Acts only for payment type "logpay_wallet_google_pay". With init data it calls
     * GooglePayHelper.processPayment and then shows the rentero_payment_failed_googlepay message;
     * without init data it shows the same message. Every other type returns without doing
     * anything.
     */
    public void initPayment(CartContextProvider conFragment, BuyRequestBody buyRequestBody) {

        Payment payment = conFragment.getCartContext().getPayment();

        // Requires a cart price response that has a price; otherwise this line throws before the
        // payment type is checked.
        conFragment.getCartContext().getCartPriceResponse().getPrice().getAmount();

        if (payment != null && "logpay_wallet_google_pay".equals(payment.getType())) {
            if (payment.getInitData() != null) {
                payment.getInitData();
                getContext();
                GooglePayHelper.processPayment();
                String message = getString(R.string.rentero_payment_failed_googlepay);
                ErrorDialog.buildMessageDialog(getContext(), message).show();
                // Returning here keeps the second message dialog below from also opening.
                return;
            }
            String message = getString(R.string.rentero_payment_failed_googlepay);
            ErrorDialog.buildMessageDialog(getContext(), message).show();
        }
    }

    // Check if payment initialization is neccessary
    protected boolean isPaymentInitRequired(CartContextProvider conFragment, BuyRequestBody buyRequestBody) {
        // Returns true only for "logpay_wallet_google_pay" when some field in some block has no
        // non-null value among the filled payment fields. For example, with fields "a" and "b" and
        // filled fields {"a":"x"}, the check reaches "b" and returns true. Any other payment type
        // gives false.
        Payment payment = conFragment.getCartContext().getPayment();
        Map<String, String> filledPaymentFields = buyRequestBody.getPaymentFields();
        LogCat.v(TAG, "isPaymentInitRequired payment=" + payment + " filledPaymentFields=" + filledPaymentFields);
        if (payment != null && "logpay_wallet_google_pay".equals(payment.getType())) {
            for (BlockModel blockModel : payment.getBlocks()) {
                for (FieldModel paymentField : blockModel.getFields()) {
                    String fieldId = paymentField.getId();
                    if (!filledPaymentFields.containsKey(fieldId) || filledPaymentFields.get(fieldId) == null) {
                        // no value stored so init is required
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks run in a fixed order: products present, credentials available, payment init needed.
     * Only after all three does it show the dialog and start the network task.
     */
    public void executeBuyRequest(final CartContextProvider conFragment, final BuyRequestBody buyRequestBody) {
        // An empty product list is a programming error, so it throws before any UI is shown.
        if(buyRequestBody.getProducts().size() <= 0) {
            throw new IllegalArgumentException("Missing products in buy request");
        }

        MobileShopAuthType authType = conFragment.getCartContext().getAuthType();
        // Credential-based auth with no stored credentials sends the user to RetryBuyFragment to
        // log in, and nothing is sent.
        if((authType == MobileShopAuthType.AUTHORIZATION ||
                authType == MobileShopAuthType.USER_PASSWORD)
                && !MobileShopSession.hasCredentials(getContext())) {
            startFragment(new RetryBuyFragment(conFragment, buyRequestBody), null);
            return;
        }

        if (isPaymentInitRequired(conFragment, buyRequestBody)) {
            initPayment(conFragment, buyRequestBody);
            return;
        } else {
            // Stored before the request starts so that onSaveInstanceState can save it while the
            // task is running.
            mBuyRequestBody = buyRequestBody;
            triggerPurchaseDialog(true);

            onPreRequest();

            BuyRequest request = new BuyRequest(getActivity(), buyRequestBody);
            // Turns off the request's own progress indicator, because the purchase dialog above
            // already covers the wait.
            request.setShowProgress(false);
            ResponseCallbacks.AuthenticationListener authenticationListener = new ResponseCallbacks.AuthenticationListener() {

                @Override
                public void onUserAuthentificationWrong() {
                    // The auth type is read from the session at callback time, not from the cart.
                    // Credential types log the user out and offer a retry through the dialog's
                    // neutral button; other types go to the activity's handler.
                    final MobileShopAuthType authType = MobileShopSession.getAuthType(getContext());
                    if(authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION) {
                        MobileShopSession.setLoggedIn(getActivity(), false);
                        AlertDialog.Builder builder = ErrorDialog.buildErrorDialog(getActivity(),
                                new HttpResponseStatus(401));
                        builder.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                RetryBuyFragment fragment = new RetryBuyFragment(conFragment, buyRequestBody);
                                startFragment(fragment, null);
                            }
                        });
                        builder.create().show();
                    }
                    else
                        mActivity.onUserAuthentificationWrong();
                }
            };
            // A screen that handles purchase errors itself (retry after a timeout) gets them.
            ResponseCallbacks.ErrorListener errorListener = this instanceof PurchaseHandler.Callback
                    ? new PurchaseHandler(getActivity(), (PurchaseHandler.Callback) this) : mActivity;
            // Success goes to handleProductBuyInfo and cancellation opens RetryBuyFragment.
            // onTaskFinished closes the dialog and runs onPostRequest.
            mRequestHandler = new ServiceTask<BuyInfoResponse>(getActivity(), authenticationListener, errorListener) {
                @Override
                protected void onSuccess(BuyInfoResponse buyInfoResponse) {
                    handleProductBuyInfo(conFragment, buyRequestBody, buyInfoResponse);
                }

                @Override
                protected void onCancelled() {
                    RetryBuyFragment fragment = new RetryBuyFragment(conFragment, buyRequestBody);
                    startFragment(fragment, null);
                }

                @Override
                protected void onTaskFinished() {
                    triggerPurchaseDialog(false);

                    onPostRequest();
                }
            }.execute(request);
        }
    }

    /**
     * Subclasses may override these hooks. By default they turn the navigation loading indicator
     * on and off around the request.
     */
    protected void onPreRequest() {
        getNavigationController().setLoading(true);
    }

    protected void onPostRequest() {
        getNavigationController().setLoading(false);
    }

    /**
     * The branches are tried in order and only the first match runs: app data, browser data, a
     * payment to complete, field errors, product fields, missing customer data, success, and
     * otherwise a generic error. App data wins when browser data is present too.
     */
    public void handleProductBuyInfo(final CartContextProvider conFragment,
            final BuyRequestBody buyRequestBody, BuyInfoResponse buyInfoResponse) {
        getNavigationController().setLoading(false);
        triggerPurchaseDialog(false);

        // The pending-purchase flag is cleared only when no browser or app step follows, because
        // those steps continue the purchase later.
        if(!buyInfoResponse.hasBrowserData() && !buyInfoResponse.hasAppData()) {
            MobileShopSession.setPurchasePending(getActivity(), false);
        }

        if (buyInfoResponse.hasAppData()) {
            handleAppData(buyInfoResponse.getAppData(), buyInfoResponse);
        }
        else if (buyInfoResponse.hasBrowserData()) {
            handleBrowserData(buyInfoResponse.getBrowserData(), buyRequestBody, conFragment);
        }
        else if (buyInfoResponse.getPayment() != null) {
            addPayment(buyInfoResponse.getPayment(), buyRequestBody);
        }
        else if (buyInfoResponse.hasProductErrors() || buyInfoResponse.hasPaymentErrors() || buyInfoResponse.hasCustomerErrors()) {
            // Errors are combined in the order product, payment, customer.
            ArrayList<FieldError> pendingErrors = new ArrayList<>();
			pendingErrors.addAll(buyInfoResponse.getProductErrors());
			pendingErrors.addAll(buyInfoResponse.getPaymentErrors());
			pendingErrors.addAll(buyInfoResponse.getCustomerErrors());
			SummaryFragment summaryFragment = mActivity.getEosFragmentManager().findFragmentOfType();
			// An existing summary screen receives the errors. If it is visible they are applied
			// now; otherwise the back stack is popped to its tag, leaving the pending values set
			// on it.
			if(summaryFragment != null) {
                summaryFragment.setPendingFieldValues(pendingErrors);
				if(summaryFragment.isVisible()) {
					summaryFragment.applyPendingFieldValues();
				} else {
					mActivity.getEosFragmentManager().popBackStackByTag(SummaryFragment.LOG_TAG);
				}
			} else {
                LogCat.w(TAG,"handleProductBuyInfo: summary fragment not found to display errors");
				// With no summary screen in the stack, a new one is opened that already carries
				// the errors.
				summaryFragment = new SummaryFragment(conFragment);
                summaryFragment.setPendingFieldValues(pendingErrors);
				startFragment(summaryFragment, SummaryFragment.LOG_TAG);
			}
        }
        else if(buyInfoResponse.hasProductFields()) {
            // The fields are applied only when a product screen exists, after popping back to it.
            // Without one, this branch does nothing.
            ProductFragment productFragment = mActivity.getEosFragmentManager().findBuyTicketFragment();
            if(productFragment != null){
                mActivity.getEosFragmentManager().popBackStackByTag(ProductFragment.TAG);
                productFragment.setFields(buyInfoResponse.getProductFields());
            }

        }
        else if (buyInfoResponse.isCustomerDataMissing()) {
            // The form returns under REQUEST_BUY_CUSTOMER_DATA_MISSING. The extras hold the body
            // and context so that onActivityResult can resend the purchase.
            PriceInfo info = new PriceInfo(buyInfoResponse.getPrice());
            ArrayList missingDataFields = new ArrayList<>(buyInfoResponse.getMissingCustomerData());

            CustomerDataFragment fragment = new CustomerDataFragment(missingDataFields, info);
            fragment.setTargetFragment(this, REQUEST_BUY_CUSTOMER_DATA_MISSING);
            Bundle fragmentData = new Bundle();
            putBuyData(conFragment, buyRequestBody, fragmentData);
            fragment.initArguments().putParcelable(EXTRA_EXTRAS, fragmentData);

            startFragment(fragment, null);
        }

        else if(buyInfoResponse.getPurchaseResult() != null && buyInfoResponse.getPurchaseResult().isSuccess()) {
            // Success order: track the sale, save tickets from the request body, sync if enabled,
            // select the valid-tickets tab, clear the cart, replace the credit tickets, finish the
            // purchase flow, notify listeners.
            TrackerRegistry.getTracker().trackSaleEvent(T_SALE_EVENT, buyRequestBody.getTotal());

            TicketSaveTask ticketSaveTask = new TicketSaveTask(getActivity(), DatabaseProvider.getInstance(getActivity()));
            ticketSaveTask.saveTickets(buyRequestBody);

            if(BackendConfig.getInstance().isSyncEnabled()) {
                BackendConfig.getInstance();
                Backend.sync();
            }

            if(buyInfoResponse.getPurchaseResult().getTickets() != null) {
                TicketListTabId tabId = TicketListTabId.VALID;
                // The ticket list opens on the valid tab the next time it is shown, but only when
                // the result returned tickets.
                PreferenceUtils.putValue(getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, tabId.toInt());
            }
            clearCartData();

            new CreditTicketRepository(getActivity(), DatabaseProvider.getInstance(getActivity()), BackendConfig.getInstance().getIdentifier())
                    .replaceList(buyInfoResponse.getCreditTickets());

            mActivity.getEosFragmentManager().finishPurchase();
            LibraryManager.notifyPurchaseFinished();
        } else {
            // Reached when nothing in the response matched a known case. Status -1 produces the
            // generic error dialog.
            ErrorDialog.buildErrorDialog(getActivity(), new HttpResponseStatus(-1)).show();
        }
    }

    /**
     * The body goes in as a parcelable and the context as a fragment reference. retryBuyRequest
     * reads both back under the same keys through getFragmentManager.
     */
    protected void putBuyData(CartContextProvider conFragment, BuyRequestBody buyRequestBody, Bundle extras) {
        extras.putParcelable(EXTRA_BUY_BODY, buyRequestBody);
        getFragmentManager().putFragment(extras, EXTRA_BUY_CONTEXT, conFragment.getFragment());
    }

    /**
     * If this screen was opened from the summary screen, one pop goes back to it. Otherwise it
     * pops to a summary already in the stack, or shows a new one.
     */
    protected void showSummaryFragment() {
        if (getTargetFragment() instanceof SummaryFragment) {
            getEosFragmentManager().popBackStack();
        } else {
            if (mActivity.getEosFragmentManager().findFragmentOfType() != null) {
                mActivity.getEosFragmentManager().popBackStackByTag(SummaryFragment.LOG_TAG);
            }
            else {
                mActivity.getEosFragmentManager().showFragment(new SummaryFragment(getConFragment()), SummaryFragment.LOG_TAG);
            }
        }
    }

    /**
     * Method "browser" optionally shows an info link, registers the done URI with the extras under
     * REQUEST_BUY_BY_DONE_URL, and opens a custom tab. Any other method loads a generated redirect
     * URL in an embedded BrowserFragment that also reports under REQUEST_BUY_BY_DONE_URL.
     */
    public void handleBrowserData(BrowserData data, BuyRequestBody buyRequest, CartContextProvider conFragment) {
        Uri redirectUri;
        Bundle extras = new Bundle();
        putBuyData(conFragment, buyRequest, extras);

        if ("browser".equals(data.getMethod())) {
            if (data.getInfo() != null) {
                LinkHelper.show(getContext(), data.getInfo());
            }
            redirectUri = buyRequest.getDoneUri();
            // Without a done URI no return is registered, but the browser still opens.
            if (redirectUri != null) {
                mActivity.putBrowserData(redirectUri, this, REQUEST_BUY_BY_DONE_URL, extras);
            }
            CustomTabsHelper.openBrowser(mActivity, Uri.parse(data.getUrl()));
        }
        else {
            redirectUri = mActivity.generateRedirectUrl(data, this, REQUEST_BROWSER_BUY, buyRequest);
            String title = getString(R.string.headline_payment_list);
            BrowserFragment fragment = new BrowserFragment(redirectUri.toString(), data.getSuccessUrl(),
                    data.getCancelUrl(), title, true);
            fragment.initArguments().putParcelable(EXTRA_EXTRAS, extras);
            fragment.setTargetFragment(this, REQUEST_BUY_BY_DONE_URL);
            mActivity.getEosFragmentManager().showFragment(fragment, BrowserFragment.FRAGMENT_TAG);
        }
    }

    /**
     * Data of type "google_pay" starts GooglePayHelper.processPayment.
     */
    protected void handleAppData(AppPaymentData appPaymentData, final BuyInfoResponse buyInfo) {
        if("mobile_pay".equals(appPaymentData.getType())) {

        } else if("google_pay".equals(appPaymentData.getType())) {
            getContext();
            GooglePayHelper.processPayment();

        }
    }

    /**
     * A payment already marked processed is ignored. One with parameters opens the edit form; any
     * other payment shows the unknown-error message.
     */
    private void addPayment(Payment payment, BuyRequestBody buyRequestBody) {
        if (payment.isProcessed())
            return;
        if (payment.hasParameters()) {
            showPaymentParameterFragment(payment, buyRequestBody);
        } else {
            String message = getString(R.string.error_unknown_error_occured);
            ErrorDialog.buildMessageDialog(getContext(), message).show();
        }
    }

    private void showPaymentParameterFragment(Payment payment, BuyRequestBody buyRequestBody) {
        PaymentEditFragment fragment = new PaymentEditFragment(getConFragment(), payment, buyRequestBody);

        Bundle extras = new Bundle();
        // Only the body is stored here, so on return retryBuyRequest finds no EXTRA_BUY_CONTEXT
        // and falls back to getConFragment.
        extras.putParcelable(EXTRA_BUY_BODY, buyRequestBody);
        fragment.initArguments().putParcelable(EXTRA_EXTRAS, extras);
        fragment.setTargetFragment(this, REQUEST_PAYMENT_PARAMETER);
        getEosFragmentManager().showFragment(fragment, PaymentEditFragment.TAG);
    }

    /**
     * Always clears the navigation loading indicator. True shows a new modal progress dialog each
     * time it is called; false dismisses the current one only while the screen is resumed.
     */
    protected void triggerPurchaseDialog(boolean triggered) {
        getNavigationController().setLoading(false);

        if(triggered) {
            String title = getResources().getString(R.string.dialog_progress_wait_title);
            String message = getResources().getString(R.string.dialog_progress_wait_purchase);
            mPurchaseDialog = ProgressDialog.show(getContext(), title, message);
        }
        else if(mPurchaseDialog != null && mResumed)
            mPurchaseDialog.dismiss();
    }

    /**
     * The payload must carry the EXTRA_EXTRAS bundle, which is resent just like the other
     * returning flows.
     */
    public void onMobilePayResultSuccess(String serialNumber, String terminalId, String shortId, BigDecimal transactionTime, Intent payload) {
        retryBuyRequest(payload.getParcelableExtra(EXTRA_EXTRAS));
    }

    public void onMobilePayResultFailure(int resultCode, String errorMessage, String reference) {
        ErrorDialog.buildMessageDialog(getContext(), errorMessage).create().show();
    }

    public void onMobilePayResultCancel() {
    }
}
