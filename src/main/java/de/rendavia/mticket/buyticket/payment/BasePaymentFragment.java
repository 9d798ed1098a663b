/*
 * Runs the add, remove and set-default calls for payment methods and the browser redirect that
 * adding a payment may need. Each action shows a progress dialog that locks navigation, then
 * passes a PaymentRequest to executeRequest, which cancels any earlier task and tracks the new one
 * as pendingRequest. When the tracked task finishes, it unlocks navigation and calls
 * onLoadingFinished. A successful add goes through handleResult, which either starts a redirect
 * that carries the add body under request code 30, or shows a message and, outside standalone
 * mode, picks the payment and shows the summary. onActivityResult takes the returned body and
 * sends it again through addPayment.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.customtabs.CustomTabsHelper;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.web.browser.BrowserFragment;
import de.rendavia.mticket.link.LinkHelper;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentAddData;
import de.rendavia.mticket.model.payment.PaymentAddRequest;
import de.rendavia.mticket.model.payment.PaymentAddResponse;
import de.rendavia.mticket.model.payment.PaymentDefaultResponse;
import de.rendavia.mticket.model.payment.PaymentDefaultResult;
import de.rendavia.mticket.model.payment.PaymentRemoveResponse;
import de.rendavia.mticket.model.payment.PaymentRemovedResult;
import de.rendavia.mticket.model.payment.PaymentRequestData;
import de.rendavia.mticket.model.payment.PaymentResponse;
import de.rendavia.mticket.model.payment.PaymentResult;
import de.rendavia.mticket.model.payment.RemovePaymentResult;
import de.rendavia.mticket.model.payment.SetDefaultPaymentResult;
import de.rendavia.mticket.request.ServiceRequest;
import de.rendavia.mticket.request.payment.AddPaymentRequest;
import de.rendavia.mticket.request.payment.RemovePaymentRequest;
import de.rendavia.mticket.request.payment.SetDefaultPaymentRequest;
import de.rendavia.ticketkauf.common.ResponseCallbacks.AuthenticationListener;
import de.rendavia.ticketkauf.common.ResponseCallbacks.ErrorListener;
import de.rentero.mobile.android.R;

public abstract class BasePaymentFragment extends BuyFragment {
    /**
     * Bundle key for the add body while it travels through a redirect; onActivityResult reads it
     * back. The class-name prefix keeps it apart from other extras.
     */
    private static final String EXTRA_PAYMENT_ADD_BODY = BasePaymentFragment.class.getName() + ".PAYMENT_ADD_BODY";
    /**
     * Argument key for the standalone flag; the protected constructor writes it and onCreate reads
     * it.
     */
    private static final String EXTRA_STANDALONE = BasePaymentFragment.class.getName() + ".STANDALONE";
    private static final String TAG = "a";
    /**
     * Dialog opened by showProgress, kept so that hideProgress and onDestroy can dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * The only task whose finish unlocks the screen. A task that executeRequest has replaced still
     * finishes, but it leaves the dialog and the lock alone.
     */
    private ServiceTask<?> pendingRequest;
    /**
     * When true, a first stored payment is not selected and the summary is not opened (see
     * handleResult).
     */
    private boolean standalone;

    /**
     * Task that clears the pending request and hides the progress dialog once it has finished.
     */
    protected abstract class PaymentRequest<T> extends ServiceTask<T> {
        protected PaymentRequest(Context context, AuthenticationListener authListener, ErrorListener errorListener) {
            super(context, authListener, errorListener);
        }

        @Override
        protected void onTaskFinished() {
            super.onTaskFinished();
            // Identity check: an older task that was replaced must not hide the dialog or clear
            // the busy state of the newer task.
            if (this == BasePaymentFragment.this.pendingRequest) {
                BasePaymentFragment.this.pendingRequest = null;
                BasePaymentFragment.this.hideProgress();
                BasePaymentFragment.this.onLoadingFinished();
            }
        }
    }

    @Override
    public void onStop() {
        // Cancels the running request when the fragment stops; pendingRequest is not cleared here,
        // only in onTaskFinished or when executeRequest replaces it.
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from arguments so the flag survives when the framework recreates the fragment
        // through the public no-argument constructor.
        this.standalone = getArguments().getBoolean(EXTRA_STANDALONE);
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing so it does not outlive the fragment.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 30 is the request code used for the payment redirect
        if (requestCode != 30) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == -1) {
            this.mActivity.removeDoneUri(data);
            // Tries the activity's data key first, then EXTRA_EXTRAS, the key startRedirect uses
            // for the in-app BrowserFragment.
            Bundle bundle = (Bundle) data.getParcelableExtra(RenteroActivity.EXTRA_DATA);
            if (bundle == null) {
                bundle = (Bundle) data.getParcelableExtra(EXTRA_EXTRAS);
            }
            if (bundle == null) {
                LogCat.e(TAG, "onActivityResult extras == null");
                return;
            }
            // Sending the original add body again is what completes the add after the redirect.
            PaymentAddData body = (PaymentAddData) bundle.getParcelable(EXTRA_PAYMENT_ADD_BODY);
            if (body != null) {
                addPayment(body);
            } else {
                LogCat.e(TAG, "onActivityResult body == null");
            }
        }
    }

    /**
     * Used when the framework recreates the fragment; the standalone flag then comes from the
     * saved arguments.
     */
    public BasePaymentFragment() {
    }

    protected BasePaymentFragment(CartContextProvider cartContextProvider, boolean standalone) {
        super(cartContextProvider);
        // Stored in the arguments rather than the field so it survives recreation; onCreate copies
        // it into standalone.
        initArguments().putBoolean(EXTRA_STANDALONE, standalone);
    }

    protected final boolean isStandalone() {
        return this.standalone;
    }

    protected final void addPayment(PaymentAddData body) {
        showProgress(R.string.dialog_progress_wait_payment_add);
        // The activity serves as both the authentication listener and the error listener.
        executeRequest(new PaymentRequest<PaymentResult>(getActivity(), this.mActivity, this.mActivity) {
            @Override
            protected final void onSuccess(PaymentResult result) {
                // The form's own add body and the list's add request each get their response type.
                if (body instanceof PaymentRequestData && result instanceof PaymentResponse) {
                    BasePaymentFragment.this.handleResult((PaymentRequestData) body, (PaymentResponse) result);
                } else if (body instanceof PaymentAddRequest && result instanceof PaymentAddResponse) {
                    BasePaymentFragment.this.handleResult((PaymentAddRequest) body, (PaymentAddResponse) result);
                } else {
                    // Any other pairing, including a null result, goes to the general overload,
                    // which returns false for null.
                    BasePaymentFragment.this.handleResult(body, result);
                }
            }
        }, new AddPaymentRequest(getActivity(), body));
    }

    protected final void removePayment(Payment payment) {
        showProgress(R.string.dialog_progress_wait_payment_remove);
        executeRequest(new PaymentRequest<RemovePaymentResult>(getActivity(), this.mActivity, this.mActivity) {
            @Override
            protected final void onSuccess(RemovePaymentResult result) {
                // Picks the most specific overload. Each one only widens the cast down to the
                // RemovePaymentResult version, so unless a subclass overrides one, all branches
                // show the same dialog.
                if (result instanceof PaymentRemoveResponse) {
                    BasePaymentFragment.this.showRemovedMessage((PaymentRemoveResponse) result);
                } else if (result instanceof PaymentRemovedResult) {
                    BasePaymentFragment.this.showRemovedMessage((PaymentRemovedResult) result);
                } else {
                    BasePaymentFragment.this.showRemovedMessage(result);
                }
            }
        }, new RemovePaymentRequest(getActivity(), payment));
    }

    protected final void setDefaultPayment(Payment payment) {
        showProgress(R.string.dialog_progress_wait_payment_setdefault);
        executeRequest(new PaymentRequest<SetDefaultPaymentResult>(getActivity(), this.mActivity, this.mActivity) {
            @Override
            protected final void onSuccess(SetDefaultPaymentResult result) {
                // Same dispatch as for removal: the narrower overloads widen down to the
                // SetDefaultPaymentResult version, which shows the dialog.
                if (result instanceof PaymentDefaultResponse) {
                    BasePaymentFragment.this.showSetDefaultMessage((PaymentDefaultResponse) result);
                } else if (result instanceof PaymentDefaultResult) {
                    BasePaymentFragment.this.showSetDefaultMessage((PaymentDefaultResult) result);
                } else {
                    BasePaymentFragment.this.showSetDefaultMessage(result);
                }
            }
        }, new SetDefaultPaymentRequest(getActivity(), payment));
    }

    /**
     * Cancels a task that is still running before starting the new one, so only the newest task is
     * tracked. Returns the listener object passed in.
     */
    protected final <T> ServiceTask<T> executeRequest(PaymentRequest<T> listener, ServiceRequest<T> request) {
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
        }
        this.pendingRequest = listener.execute(request);
        return listener;
    }

    protected final void showProgress(int messageId) {
        // Navigation stays locked while the dialog shows; hideProgress unlocks it.
        getNavigationController().setLocked(true);
        String title = getResources().getString(R.string.dialog_progress_wait_title);
        String message = getResources().getString(messageId);
        this.progressDialog = ProgressDialog.show(this.mActivity, title, message);
    }

    protected void hideProgress() {
        // Unlocks navigation even when no dialog is held.
        getNavigationController().setLocked(false);
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Returns true only when the add finished here; returns false for a null result or when a
     * redirect was started instead.
     */
    protected boolean handleResult(PaymentAddData addData, PaymentResult result) {
        if (result == null) {
            return false;
        }
        if (result.isRedirect()) {
            // The add is not finished yet: the body is carried through the redirect and sent again
            // from onActivityResult.
            startRedirect(result.getRedirectData(), addData);
            return false;
        }
        // Counts the stored payments in the response. For example, [stored, possible, possible]
        // gives 1, so in a purchase flow the new default becomes the chosen payment and the
        // summary opens; with two stored payments the screen stays where it is.
        int storedPaymentCount = 0;
        for (Payment payment : result.getPayments()) {
            if (payment.isStored()) {
                storedPaymentCount++;
            }
        }
        if (storedPaymentCount == 1 && !this.standalone) {
            setPayment(result.getDefaultPayment());
            showSummaryFragment();
        }
        // Shown in both modes, naming the response's default payment.
        showAddedMessage(result.getDefaultPayment());
        return true;
    }

    protected boolean handleResult(PaymentRequestData request, PaymentResponse result) {
        // Both typed overloads only widen to the general one, so subclasses can override them to
        // react to one specific pairing.
        return handleResult((PaymentAddData) request, (PaymentResult) result);
    }

    protected boolean handleResult(PaymentAddRequest request, PaymentAddResponse result) {
        return handleResult((PaymentAddData) request, (PaymentResult) result);
    }

    /**
     * A request of this screen has finished.
     */
    protected void onLoadingFinished() {
        // Clears the busy state; only the tracked task calls this, when it finishes.
        getNavigationController().setBusy(false);
    }

    /**
     * Takes one of two routes. Type "browser" opens a custom tab and registers the return with the
     * activity. Any other type loads the redirect inside a BrowserFragment that targets this
     * fragment with request code 30.
     */
    protected final void startRedirect(BrowserData redirectData, PaymentAddData addData) {
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_PAYMENT_ADD_BODY, addData);
        if ("browser".equals(redirectData.getType())) {
            if (redirectData.getOpenExternalUrl() != null) {
                // An optional extra link is opened before the custom tab.
                LinkHelper.openLink(getContext(), redirectData.getOpenExternalUrl());
            }
            Uri uri = addData.getUri();
            // Without a URI in the add body, no browser data is registered with the activity, but
            // the tab still opens.
            if (uri != null) {
                this.mActivity.putBrowserData(uri, this, 30, extras);
            }
            CustomTabsHelper.openBrowser(getActivity(), Uri.parse(redirectData.getUrl()));
            return;
        }
        // The activity builds the URL for the BrowserFragment from the redirect data, this
        // fragment, request code 30 and the add body.
        Uri uri = this.mActivity.generateRedirectUrl(redirectData, this, 30, addData);
        BrowserFragment fragment = new BrowserFragment(uri.toString(), redirectData.getPostData(), redirectData.getHeaders(), getString(R.string.headline_payment_list), true);
        // The extras go into the fragment's arguments under EXTRA_EXTRAS, the fallback key that
        // onActivityResult reads.
        fragment.initArguments().putParcelable(EXTRA_EXTRAS, extras);
        fragment.setTargetFragment(this, 30);
        this.mActivity.getEosFragmentManager().showFragment(fragment, BrowserFragment.TAG);
    }

    protected final void showAddedMessage(Payment payment) {
        String message = String.format(getResources().getString(R.string.info_payment_method_added), new Object[]{payment.getName()});
        // Details are added only when non-null and non-empty; for example, a card name plus
        // details ending in four digits gives two sentences.
        if (!(payment.getDetails() == null || payment.getDetails().length() <= 0)) {
            message = message + " " + String.format(getResources().getString(R.string.info_payment_method_added_details), new Object[]{payment.getDetails()});
        }
        InfoDialog.createInfoDialog(this.mActivity).setMessage((CharSequence) message).show();
    }

    protected void showRemovedMessage(RemovePaymentResult result) {
        // Nothing is shown when the result or its payment is null.
        if (result != null && result.getPayment() != null) {
            Payment payment = result.getPayment();
            InfoDialog.createInfoDialog(this.mActivity).setTitle((int) R.string.menu_remove).setMessage((CharSequence) getString(R.string.info_payment_method_removed, new Object[]{payment.getName()})).show();
        }
    }

    protected void showRemovedMessage(PaymentRemovedResult result) {
        showRemovedMessage((RemovePaymentResult) result);
    }

    protected void showRemovedMessage(PaymentRemoveResponse result) {
        showRemovedMessage((PaymentRemovedResult) result);
    }

    protected void showSetDefaultMessage(PaymentDefaultResult result) {
        showSetDefaultMessage((SetDefaultPaymentResult) result);
    }

    protected void showSetDefaultMessage(PaymentDefaultResponse result) {
        showSetDefaultMessage((PaymentDefaultResult) result);
    }

    protected void showSetDefaultMessage(SetDefaultPaymentResult result) {
        // Nothing is shown when the result or its payment is null.
        if (result != null && result.getPayment() != null) {
            Payment payment = result.getPayment();
            InfoDialog.createInfoDialog(this.mActivity).setTitle(getText(R.string.menu_set_default)).setMessage((CharSequence) getString(R.string.info_payment_method_set_default, new Object[]{payment.getName()})).show();
        }
    }
}
