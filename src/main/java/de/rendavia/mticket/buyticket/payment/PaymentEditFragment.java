/*
 * Shows the input fields of one payment method, built from the payment's layout blocks, and lets
 * the user save a new payment, pay with it directly during a purchase, make a saved one the
 * default, or delete it. The constructors put the payment, the purchase flag and the buy request
 * into the arguments bundle, and onCreate reads them back. Entered values survive view teardown
 * and process recreation: collectValues flattens the fields into a map under the "payment_method"
 * key, and onCreateView reapplies that map. The action button either posts an HTML form and
 * follows its redirect, or calls the base class's addPayment. handleResult, the remove and
 * set-default callbacks and the redirect path each report through sendResult and then leave the
 * screen.
 */
package de.rendavia.mticket.buyticket.payment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.PaymentListListener;
import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.DeviceInfo;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.logging.LogWriter;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentDefaultResult;
import de.rendavia.mticket.model.payment.PaymentRedirectData;
import de.rendavia.mticket.model.payment.PaymentRemovedResult;
import de.rendavia.mticket.model.payment.PaymentRequestData;
import de.rendavia.mticket.model.payment.PaymentResponse;
import de.rendavia.mticket.model.payment.PaymentResult;
import de.rendavia.mticket.model.payment.PaymentSummary;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.request.FormRequest;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.payment.PaymentRedirectRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.FieldItem;
import de.rendavia.mticket.view.FieldListAdapter;
import de.rendavia.mticket.view.LayoutBlock;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rentero.mobile.android.R;

import java.io.File;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PaymentEditFragment extends BasePaymentFragment implements View.OnClickListener, PaymentListListener {

    public static final String TAG = "e";
    public static final String EXTRA_PAYMENT = PaymentEditFragment.class.getName() + ".PAYMENT";
    public static final String EXTRA_IN_BUY = PaymentEditFragment.class.getName() + ".IN_BUY";
    public static final String EXTRA_REQUEST = PaymentEditFragment.class.getName() + ".REQUEST";
    private static final String EXTRA_VALUES = PaymentEditFragment.class.getName() + ".VALUES";

    // Field under which the values of the payment method are grouped.
    private static final FieldItem PAYMENT_METHOD_FIELD = new FieldItem(0, "payment_method", "Pan");

    /**
     * Set in onCreateView and cleared in onDestroyView; onResourceLoaded checks it so it only
     * touches the headline while a view exists.
     */
    private View rootView;
    Payment payment;
    boolean inBuy;
    BuyRequestBody request;

    /**
     * Values waiting to be written back into the fields; filled from the instance state or in
     * onDestroyView, then applied and cleared by the next onCreateView.
     */
    private HashMap<String, String> savedValues;
    private ArrayList<FieldError> pendingValues;

    FieldListAdapter fieldHandler;

    /**
     * Empty constructor used when the framework recreates the fragment; all state then comes from
     * the arguments bundle and the saved instance state.
     */
    public PaymentEditFragment() {
    }

    /**
     * Edit mode outside a purchase: inBuy is false and there is no buy request.
     */
    public PaymentEditFragment(final CartContextProvider provider, final Payment payment, final boolean bundled) {
        this(provider, payment, bundled, false, null);
    }

    /**
     * Purchase mode: inBuy is true and the fragment is never bundled, so the action button becomes
     * a buy button showing the price.
     */
    public PaymentEditFragment(final CartContextProvider provider, final Payment payment, final BuyRequestBody request) {
        this(provider, payment, false, true, request);
    }

    private PaymentEditFragment(final CartContextProvider provider, final Payment payment, final boolean bundled, final boolean inBuy, final BuyRequestBody request) {
        super(provider, bundled);
        // A null payment is rejected at once, because onCreate, the menu and the headline all
        // dereference it.
        if (payment == null) {
            throw new NullPointerException("payment == null");
        }
        // The arguments are stored in the bundle rather than in fields, so they survive recreation
        // and are read back in onCreate.
        this.initArguments().putParcelable(EXTRA_PAYMENT, payment);
        this.initArguments().putBoolean(EXTRA_IN_BUY, inBuy);
        this.initArguments().putParcelable(EXTRA_REQUEST, request);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.payment = this.getArguments().getParcelable(EXTRA_PAYMENT);
        this.inBuy = this.getArguments().getBoolean(EXTRA_IN_BUY);
        this.request = this.getArguments().getParcelable(EXTRA_REQUEST);

        // Values saved by onSaveInstanceState are restored here and applied to the fields only
        // once the views exist in onCreateView.
        if (savedInstanceState != null) {
            this.savedValues = (HashMap<String, String>) savedInstanceState.getSerializable(EXTRA_VALUES);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        this.rootView = inflater.inflate(R.layout.fragment_paymentparameter, parent, false);

        // The headline views are read from rootView, so this must run after the inflate.
        this.updateHeadline();

        final ArrayList<LayoutBlock> blocks = new ArrayList<>();
        final ViewGroup inflationArea = (ViewGroup) this.rootView.findViewById(R.id.rentero_payment_parameter_inflation_area);

        // Each BlockModel becomes a LayoutBlock that is added to the inflation area and also kept
        // in the list that the FieldListAdapter works on.
        for (final BlockModel block : this.payment.getBlocks()) {
            final LayoutBlock viewBlock = new LayoutBlock(this.getActivity(), block, this, false);
            // Fields whose type is marked hidden are collapsed only for payments that are already
            // saved; for a new payment they stay visible.
            if (this.payment.isSaved()) {
                for (final LayoutFieldView view : viewBlock.getFieldViews()) {
                    if (view.getViewType().isHidden()) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
            blocks.add(viewBlock);
            inflationArea.addView(viewBlock);
        }

        this.fieldHandler = new FieldListAdapter(this.getActivity(), blocks);
        // The field that groups the payment's values under "payment_method" is registered, so
        // readValues and applyValues use that key.
        this.fieldHandler.addField(PAYMENT_METHOD_FIELD);

        DeviceInfo.isClassAvailable("io.card.payment.CardIOActivity");

        // The flat map is wrapped as {"payment_method": {...}} so it matches the shape that
        // collectValues read from readValues. The map is then cleared, so a later onCreateView
        // does not apply it a second time.
        if (this.savedValues != null) {
            final JsonObject json = GsonHolder.getGson().toJsonTree(this.savedValues).getAsJsonObject();
            final JsonObject wrapper = new JsonObject();
            wrapper.add("payment_method", json);
            this.fieldHandler.applyValues(wrapper);
            this.savedValues = null;
        }

        // Errors held in pendingValues are shown on the newly built fields.
        if (this.pendingValues != null && this.fieldHandler != null) {
            this.fieldHandler.showErrors(this.pendingValues);
        }

        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Activity results that arrived while the fragment was not resumed are processed now.
        this.replayDeferredActivityResults();
    }

    @Override
    public void onAttach(final Context context) {
        // The listener is registered before super.onAttach and removed after super.onDetach, so
        // onResourceLoaded can refresh the logo for as long as the fragment is attached.
        LibraryManager.addResourceListener(this);

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        LibraryManager.removeResourceListener(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the values with saving=true, the same mode onDestroyView uses, so a recreated
        // fragment refills the fields.
        outState.putSerializable(EXTRA_VALUES, this.collectValues(true));
    }

    @Override
    public void onDestroyView() {
        // The values are captured before rootView is dropped, so returning from the back stack
        // refills the fields.
        this.savedValues = this.collectValues(true);

        // Each time the view is torn down, a cancel result with no payment data is delivered,
        // after the values have been captured.
        this.sendResult(Activity.RESULT_CANCELED, "de.rentero.mobile.android.payment.none", null);

        this.rootView = null;

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // results are deferred until the fragment is resumed
        if (!this.isResumed()) {
            this.deferActivityResult(requestCode, resultCode, data);

            if (requestCode == 31 && resultCode == Activity.RESULT_CANCELED && data == null) {
                TrackerRegistry.getTracker().trackButtonEvent("payment.scan.cancel");
            }
        } else {
            // Once resumed, code 31 is only tracked as a success, code 33 is consumed without
            // action, and every other code goes to the base class.
            switch (requestCode) {
                case 31:
                    TrackerRegistry.getTracker().trackButtonEvent("payment.scan.success");
                    break;
                case 33:
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 32 && permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0])
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            this.getActivity();
        }
        // Every permission result is passed on to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.paymentparameter, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Set-default is offered only when the backend allows default payments, the payment
        // supports it, is saved and is not already the default.
        final MenuItem defaultItem = menu.findItem(R.id.action_set_default);
        if (defaultItem != null) {
            if (BackendConfig.getInstance().isDefaultPaymentEnabled() && this.payment.canSetDefault()
                    && this.payment.isSaved() && !this.payment.isDefault()) {
                defaultItem.setVisible(true);
            } else {
                defaultItem.setVisible(false);
            }
        }

        final MenuItem deleteItem = menu.findItem(R.id.action_delete);
        if (deleteItem != null) {
            // Delete is offered only for a saved payment that allows deletion.
            if (this.payment.isSaved() && this.payment.isDeletable()) {
                deleteItem.setVisible(true);
            } else {
                deleteItem.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_set_default:
                this.setDefaultPayment(this.payment);
                return true;
            case R.id.action_delete:
                this.removePayment(this.payment);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResourceLoaded(final ResourceFile file, final File dir) {
        // Only the resource matching this payment's logo identifier matters, and only while the
        // view exists, because updateHeadline looks up views in rootView.
        if (!file.getIdentifier().equals(this.payment.getLogoIdentifier())) return;
        if (this.rootView == null) return;

        this.updateHeadline();
    }

    @Override
    public void onLogosChanged() {
        // nothing to do
    }

    @Override
    protected void setupNavigation() {
        this.getNavigationController().setLoading(false);

        this.getNavigationController().setTitle(this.getActivity().getString(R.string.headline_payment_parameter));

        if (!this.payment.isSaved()) {
            this.getNavigationController().showActionButton();

            this.getNavigationController().setActionButtonEnabled(true);

            String label = this.getString(R.string.button_save);

            // In purchase mode the label shows the cart total, or the payment's own price when it
            // has one and that price is active, always in the cart total's currency. Example: a
            // cart total of 12.50 with an active payment price of 13.00 gives a buy label with
            // 13.00.
            if (this.inBuy) {
                String price = PriceFormatter.format(this.getCartPriceResponse().getTotal().getAmount(),
                        this.getCartPriceResponse().getTotal().getCurrency());
                if (this.getPayment().hasPaymentPrice() && this.getPayment().getPaymentPrice().isActive()) {
                    price = PriceFormatter.format(this.getPayment().getPaymentPrice().getValue(),
                            this.getCartPriceResponse().getTotal().getCurrency());
                }
                label = String.format(this.getString(R.string.button_buy), price);
            }

            this.getNavigationController().setActionButton(label, new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    if (PaymentEditFragment.this.fieldHandler == null) {
                        LogCat.e(TAG, "addPayment: fieldHandler is null");
                        return;
                    }

                    // Submission goes ahead only when validate(true) returns false. The button is
                    // then disabled, and the hideProgress override turns it back on.
                    if (!PaymentEditFragment.this.fieldHandler.validate(true)) {
                        PaymentEditFragment.this.getNavigationController().setActionButtonEnabled(false);

                        // saving=false reads the values for sending, as opposed to the mode used
                        // for instance-state storage.
                        HashMap<String, String> data = PaymentEditFragment.this.collectValues(false);

                        // An HTML form payment is posted straight to the form's action URL instead
                        // of going through addPayment.
                        if (PaymentEditFragment.this.payment.isHtmlForm()) {
                            String encoded = "";
                            final String encodingType = PaymentEditFragment.this.payment.getHtmlForm().getEncType();
                            PaymentEditFragment.this.showProgress(R.string.dialog_progress_wait_payment_add);
                            PaymentEditFragment.this.getNavigationController().setLoading(true);

                            URL url = null;

                            try {
                                url = new URL(PaymentEditFragment.this.payment.getHtmlForm().getAction());
                            } catch (MalformedURLException e) {
                                LogCat.e(TAG, "executeHtmlFormRequest: " + e.getMessage());
                                PaymentEditFragment.this.hideProgress();
                                PaymentEditFragment.this.getNavigationController().setLoading(false);
                                ErrorDialog.buildMessageDialog(PaymentEditFragment.this.getActivity(), PaymentEditFragment.this.getString(R.string.error_unknown_error_occured)).create().show();
                                return;
                            }

                            // Only URL-encoded forms get a body. For any other encType a warning
                            // is logged and an empty body is sent with that encType.
                            if ("application/x-www-form-urlencoded".equals(encodingType)) {
                                encoded = UrlUtils.formEncode(data);
                            } else {
                                LogCat.w(TAG, "executeHtmlFormRequest: Unknown encoding " + encodingType);
                            }

                            final FormRequest<String> request = new FormRequest<>(PaymentEditFragment.this.getContext(), url, encoded, encodingType);
                            new ServiceTask(PaymentEditFragment.this.getContext(), null, null) {
                                @Override
                                protected final void onSuccess(final Object result) {
                                    final String body = (String) result;
                                    final String finalErrorMsg = PaymentEditFragment.this.getString(R.string.error_unknown_error_occured);

                                    ErrorDialog.buildMessageDialog(this.getContext(), finalErrorMsg).create().show();

                                    LogEntry entry = new LogEntry(LogEntry.LogLevel.LEVEL_CRITICAL, "Fehler beim Speichern des Payments " + PaymentEditFragment.this.payment.getId(), this.getContext());
                                    entry.setDetails("Url:" + PaymentEditFragment.this.payment.getHtmlForm().getAction() + "\n" + "Response: " + body);
                                    LogWriter writer = new LogWriter(this.getContext(), DatabaseProvider.getInstance(this.getContext()));
                                    writer.write(entry);
                                }

                                @Override
                                protected final void onError(final RawResponse response) {
                                    int statusCode = response.getResponse().getStatusCode();
                                    // the form submission is answered by a redirect whose query carries the result
                                    if (statusCode == 301 || statusCode == 302) {
                                        String header = response.getHeader("Location");
                                        try {
                                            final URL url = new URL(header);
                                            PaymentEditFragment.this.getNavigationController().setLoading(true);
                                            PaymentEditFragment.this.showProgress(R.string.dialog_progress_wait_payment_add);

                                            final String params = url.getQuery();

                                            final PaymentRedirectData data = new PaymentRedirectData(PaymentEditFragment.this.payment.getId(), params);
                                            final PaymentRedirectRequest redirectRequest = new PaymentRedirectRequest(PaymentEditFragment.this.getContext(), data);

                                            PaymentEditFragment.this.executeRequest(new PaymentRequest(PaymentEditFragment.this.getActivity(), PaymentEditFragment.this.mActivity, PaymentEditFragment.this.mActivity) {

                                                @Override
                                                protected final void onSuccess(final Object value) {
                                                    final PaymentResult result = (PaymentResult) value;
                                                    if (result != null) {
                                                        // Field errors from the server are shown on the
                                                        // form, and the fragment stays open.
                                                        if (result.hasFieldErrors()) {
                                                            PaymentEditFragment.this.fieldHandler.showErrors(result.getFieldErrors());
                                                            return;
                                                        }

                                                        // A further redirect is started with the returned
                                                        // payment id outside a purchase. Inside a purchase
                                                        // it is handed to handleBrowserData with the buy
                                                        // request, and nothing happens if there is no
                                                        // request.
                                                        if (result.needsRedirect()) {
                                                            if (!PaymentEditFragment.this.inBuy) {
                                                                PaymentRequestData request = new PaymentRequestData(result.getPaymentId());
                                                                PaymentEditFragment.this.startRedirect(result.getResponse(), request);
                                                            } else if (PaymentEditFragment.this.request != null) {
                                                                PaymentEditFragment.this.handleBrowserData(result.getResponse(), PaymentEditFragment.this.request, PaymentEditFragment.this.getConFragment());
                                                            }
                                                        } else {
                                                            // Without a redirect the payment is complete. The
                                                            // added message appears only outside a purchase,
                                                            // then the screen is popped and an OK "added" result
                                                            // carrying the PaymentResult is sent.
                                                            if (!PaymentEditFragment.this.inBuy) {
                                                                PaymentEditFragment.this.showAddedMessage(result.getPayment());
                                                            }
                                                            PaymentEditFragment.this.getEosFragmentManager().popBackStack();
                                                            PaymentEditFragment.this.sendResult(Activity.RESULT_OK, "de.rentero.mobile.android.payment.added", result);
                                                        }
                                                    }
                                                }

                                                @Override
                                                protected final void onTaskFinished() {
                                                    PaymentEditFragment.this.hideProgress();
                                                    super.onTaskFinished();
                                                }
                                            }, redirectRequest);
                                        } catch (MalformedURLException e) {
                                            LogCat.e(TAG, "executeHtmlFormRequest: " + e.getMessage());
                                            ErrorDialog.buildMessageDialog(this.getContext(), PaymentEditFragment.this.getString(R.string.error_unknown_error_occured)).create().show();
                                        }
                                    } else {
                                        ErrorDialog.buildErrorDialog(this.getContext(), response.getResponse()).create().show();
                                    }
                                }

                                @Override
                                protected final void onTaskFinished() {
                                    PaymentEditFragment.this.hideProgress();
                                    super.onTaskFinished();
                                }
                            }.execute(request);
                        } else {
                            // Non-form payments go through the base class's addPayment with this
                            // payment's id and the collected values; its outcome comes back
                            // through handleResult.
                            PaymentEditFragment.super.addPayment(new PaymentRequestData(PaymentEditFragment.this.payment.getId(), data));
                        }
                    }
                }
            });
        } else {
            this.getNavigationController().hideActionButton();
        }
    }

    /**
     * Fills the headline with the payment's logo and name. It is called from onCreateView and
     * again when the logo resource finishes loading.
     */
    private void updateHeadline() {
        final PaymentLogoView logo = (PaymentLogoView) this.rootView.findViewById(R.id.rentero_payment_headline_logo);
        final TextView name = (TextView) this.rootView.findViewById(R.id.rentero_payment_headline_name);
        final TextView hint = (TextView) this.rootView.findViewById(R.id.rentero_payment_headline_hint);

        // The views are looked up before this check, but nothing is written to them when there is
        // no payment.
        if (this.payment == null) {
            return;
        }

        if (logo != null) {
            final FragmentActivity activity = this.getActivity();
            final String logoIdentifier = this.payment.getLogoIdentifier();
            Drawable image = null;
            // Falls back to the generic unknown logo when the payment has no logo identifier or
            // the library returns no drawable, for example when the resource has not loaded yet.
            if (logoIdentifier != null) {
                image = LibraryManager.loadResourceDrawable(activity, logoIdentifier);
            }
            if (image != null) {
                logo.setLogoDrawable(image);
            } else {
                logo.setLogoResource(R.drawable.payment_logo_unknown);
            }

            this.payment.isDefault();
            // The check mark on the logo is always hidden on this screen.
            logo.hideChecked();
        }

        if (name != null) {
            name.setText(this.payment.getName());
        }

        if (hint != null) {
            hint.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the values of the "payment_method" group as a flat string map. The result is empty,
     * never null, when there is no field handler or the group is missing; the saving flag is
     * passed through to readValues.
     */
    private HashMap<String, String> collectValues(final boolean saving) {
        final JsonObject json = new JsonObject();

        if (this.fieldHandler != null) {
            this.fieldHandler.readValues(json, saving, false);
        }

        final HashMap<String, String> result;
        if (json.has("payment_method")) {
            // A TypeToken keeps the generic type HashMap<String, String>, so Gson converts the
            // JSON object into string entries.
            final Type dataType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            result = GsonHolder.getGson().fromJson(json.get("payment_method"), dataType);
        } else {
            result = new HashMap<>();
        }

        return result;
    }

    @Override
    public void onClick(final View view) {
        // The scan-card button only records a tracking event here.
        switch (view.getId()) {

            case R.id.rentero_scan_credit_card:
                TrackerRegistry.getTracker().trackButtonEvent("payment.scan");
                break;
        }
    }

    @Override
    public final boolean handleResult(final PaymentRequestData request, final PaymentResponse result) {
        if (result != null) {
            if (result.hasFieldErrors()) {
                this.fieldHandler.showErrors(result.getFieldErrors());
            } else {
                final boolean success = super.handleResult(request, result);
                if (success) {
                    this.sendResult(Activity.RESULT_OK, "de.rentero.mobile.android.payment.added", result);
                    this.getEosFragmentManager().popBackStack();
                }
                return success;
            }
        }
        return false;
    }

    /**
     * After the base class shows its message, the caller gets a "removed" result and the screen
     * closes, since the payment no longer exists.
     */
    @Override
    public final void showRemovedMessage(final PaymentRemovedResult result) {
        super.showRemovedMessage(result);

        this.sendResult(Activity.RESULT_OK, "de.rentero.mobile.android.payment.removed", result);
        this.getEosFragmentManager().popBackStack();
    }

    /**
     * After the base class shows its message, the caller gets a "setdefault" result and the screen
     * closes.
     */
    @Override
    public final void showSetDefaultMessage(final PaymentDefaultResult result) {
        super.showSetDefaultMessage(result);

        this.sendResult(Activity.RESULT_OK, "de.rentero.mobile.android.payment.setdefault", result);
        this.getEosFragmentManager().popBackStack();
    }

    /**
     * Builds the result intent: the action tells the receiver what happened, and the summary, when
     * present, is attached under "payment.list". deliverResult in the base class does the
     * delivery.
     */
    final void sendResult(final int resultCode, final String intentAction, final PaymentSummary result) {
        final Intent intent = new Intent();
        intent.setAction(intentAction);
        if (result != null) {
            intent.putExtra("payment.list", result);
        }
        this.deliverResult(resultCode, intent);
    }

    @Override
    protected final void hideProgress() {
        super.hideProgress();

        this.getNavigationController().setActionButtonEnabled(true);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }
}
