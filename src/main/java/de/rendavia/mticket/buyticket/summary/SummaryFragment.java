/*
 * Shows the checkout summary for the current cart: it builds editable field sections from the last
 * cart price response, narrowed by the selected payment, and asks for a new cart price when
 * product or voucher fields change. rebuildSummary replaces fieldHandler with a new one on every
 * rebuild. fillPaymentFields, applyCartPriceResponse and applyPendingFieldValues then write the
 * payment, server errors and pending errors into those fields, so they only take effect after a
 * rebuild. Field values survive onStop and state saving as a JSON object and are filled back in
 * after onCreateView rebuilds the summary. The navigation button gets its text from the auth
 * state, the payment and the price; it validates the fields and sends a buy request built from
 * them, and the purchase callbacks retry, cancel or report errors.
 */
package de.rendavia.mticket.buyticket.summary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.BaseBuyFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.MessageDialogPresenter;
import de.rendavia.mticket.MessageActionListener;
import de.rendavia.mticket.MessageDownloadListener;
import de.rendavia.mticket.SessionMessages;
import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.ResourceDownloadListener;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.list.ProductListFragment;
import de.rendavia.mticket.buyticket.list.ProductListPagerFragment;
import de.rendavia.mticket.buyticket.payment.PaymentHelper;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.consent.ConsentHelper;
import de.rendavia.mticket.events.DeviceInfo;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.fragment.ErrorCallback;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.web.link.WebLinkFragment;
import de.rendavia.mticket.googlepay.GooglePayHelper;
import de.rendavia.mticket.helpers.HtmlSpans;
import de.rendavia.mticket.helpers.NotFoundErrorHandler;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.cart.CartProductRequest;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.message.InlineMessage;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.price.PriceRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.BlockFilter;
import de.rendavia.mticket.view.BlockView;
import de.rendavia.mticket.view.DefaultFieldHandler;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldKey;
import de.rendavia.mticket.view.FieldView;
import de.rendavia.ticketkauf.purchase.PurchaseHandler;
import de.rentero.mobile.android.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for field changes, message dialogs, message and resource downloads,
 * errors and the purchase flow, so every callback below works on this fragment's state.
 */
public class SummaryFragment extends BaseBuyFragment implements ErrorCallback,
        MessageActionListener, MessageDownloadListener, ResourceDownloadListener,
        FieldView.OnFieldChangedListener, PurchaseHandler.Callback {
    /**
     * Used as the log tag for every LogCat call in this class.
     */
    public static final String TAG = "a";
    /** The back stack name of the summary, which no other screen shares. */
    public static final String LOG_TAG = SummaryFragment.class.getSimpleName();

    /**
     * Key of the payment method field.
     */
    private static final FieldKey paymentMethodField =
            new FieldKey(0, "payment_method", "Pan");

    /**
     * Bundle key under which onSaveInstanceState stores the collected field values as a JSON
     * string and onCreateView reads them back; the class name prefix keeps it apart from keys that
     * other classes put into the same bundle.
     */
    private static final String JSON_FIELDS_KEY =
            SummaryFragment.class.getName() + ".jsonFields";

    /**
     * Holds the summary sections and the messages panel; it is also the view that
     * scrollToErrorField scrolls to an invalid field.
     */
    ScrollView mainScrollView;
    /**
     * Created by the first requestCartPrice call and reused by later ones; onDestroy dismisses it
     * if it is still showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Shows the first inline cart message; it is hidden when there is none or when the user
     * dismisses it.
     */
    private LinearLayout messagesPanel;
    /**
     * Inflated again on each setupNavigation call and null before the first one, which
     * setButtonEnabled allows for.
     */
    private View navigationButton;
    private ViewGroup navigationButtonContainer;

    /**
     * Container for consent information if required by current host configuration.
     */
    private ViewGroup customerConsentContainer;

    /**
     * For error handling
     */
    private NotFoundErrorHandler errorHandler;

    /**
     * Field values captured in onStop and onSaveInstanceState; onCreateView fills them into the
     * new fields after it rebuilds the summary.
     */
    private JsonObject savedFieldsJson;

    /**
     * Replaced on each rebuildSummary that has a price response and null while none exists; every
     * user of it in this class checks for null first.
     */
    FieldHandler fieldHandler;
    /**
     * Errors handed in by setPendingFieldValues; they are shown on onStart and dropped in onStop.
     */
    private ArrayList<FieldError> pendingFieldValues;
    /**
     * The buy data last sent from the navigation button, kept so that onRetry can send it again
     * unchanged.
     */
    BuyRequestBody pendingBuyData;
    /**
     * True when the last rebuild produced a field under the payment method key.
     */
    private boolean paymentFieldFound;
    /**
     * The latest cart price task; a task that finds another value here when it finishes ignores
     * its own result, so only the newest response updates the screen.
     */
    private ServiceTask<CartPriceResponse> cartPriceTask;
    /**
     * Starts true and is set true at the start of each rebuild, so field change events fired while
     * views are created do not start price requests; it stays true when no price response exists.
     */
    private boolean summaryBuilding = true;
    private ArrayList<BlockView> summarySections = new ArrayList<BlockView>();

    /**
     * Constructor
     */
    public SummaryFragment() {
        super();
    }

    /**
     * @param context Context
     */
    public SummaryFragment(final CartContextProvider context) {
        super(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gets the first chance at error responses in onErrorOccured; only errors it does not
        // handle reach the generic error dialog.
        errorHandler =
                new NotFoundErrorHandler(getContext(), getEosFragmentManager(), getConFragment());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        this.setHasOptionsMenu(true);

        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_summary,
                container, false);

        this.mainScrollView = (ScrollView) root.findViewById(R.id.main_scroll_view);
        this.messagesPanel = (LinearLayout) this.mainScrollView.findViewById(R.id.messages_panel);
        this.navigationButtonContainer = (ViewGroup) root.findViewById(R.id.navigation_button_container);
        this.customerConsentContainer = (ViewGroup) root.findViewById(R.id.customer_consent);

        // The bundle is read only when no values are held in memory from onStop, so values kept in
        // memory take precedence over the bundle.
        if (savedInstanceState != null && this.savedFieldsJson == null) {
            if (savedInstanceState.containsKey(JSON_FIELDS_KEY)) {
                final String jsonstring = savedInstanceState.getString(JSON_FIELDS_KEY);
                // Parses the string that onSaveInstanceState wrote; the cast relies on
                // collectFieldValues always producing a JSON object.
                this.savedFieldsJson = (JsonObject) new JsonParser().parse(jsonstring);
            }
        }

        if (BackendConfig.getCurrentBackend().isPreloadRequired()) {
            BackendConfig.getCurrentBackend().preload();
        }

        // Saved values are filled in only after rebuildSummary, because the rebuild creates fresh,
        // empty field views under a new handler.
        JsonObject savedFields = this.savedFieldsJson;
        this.rebuildSummary();
        if (savedFields != null && this.fieldHandler != null
                && savedFields != null) {
            this.fieldHandler.fillFields(savedFields);
        }
        // The payment and the server errors are applied after the saved values, so the current
        // payment overwrites any saved payment choice and the errors land on the rebuilt fields.
        this.fillPaymentFields(this.getPayment());
        this.applyCartPriceResponse(this.getCartPriceResponse());

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the errors stored by setPendingFieldValues now that the field views exist.
        applyPendingFieldValues();
        loadInlineMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counterpart to deferActivityResult in onActivityResult, run once the fragment is
        // resumed.
        replayDeferredActivityResults();
    }

    @Override
    public void onAttach(Context context) {
        // Registration happens before super.onAttach, and removal after super.onDetach. This way a
        // detached fragment never receives onResourceLoaded.
        LibraryManager.addResourceListener((ResourceDownloadListener) this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LibraryManager.removeResourceListener((ResourceDownloadListener) this);
    }

    @Override
    public void onStop() {
        // Pending errors are dropped on stop while the field values are kept, so a later onStart
        // does not show them again.
        this.pendingFieldValues = null;
        this.savedFieldsJson = this.collectFieldValues(true);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A dialog that is still showing when its activity goes away is leaked, so it is dismissed
        // here.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Collects fresh values instead of reusing those from onStop, because the platform may
        // save state before the fragment stops.
        this.savedFieldsJson = this.collectFieldValues(true);
        outState.putString(JSON_FIELDS_KEY,
                GsonHolder.getGson().toJson(this.savedFieldsJson));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // A result that arrives while the fragment is not resumed is stored for later, so none of
        // the branches below runs on a paused fragment.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 30) {
            if (null == fieldHandler) {
                LogCat.e(TAG, "onActivityResult: cardio: fieldhandler == null");
                return;
            }
        } else if (requestCode == 32) {
            // nothing
        } else if (requestCode == 28
                || requestCode == 29) {
            // On success the current field values and cart data are bundled into the returned
            // intent under EXTRA_EXTRAS before the base class handles it; for other result codes
            // the intent is passed on unchanged.
            if (Activity.RESULT_OK == resultCode) {
                Bundle bundle = new Bundle();
                BuyRequestBody buyData = buildBuyData(true);
                putBuyData(getConFragment(), buyData, bundle);
                data.putExtra(BaseBuyFragment.EXTRA_EXTRAS, bundle);
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 31:
                if (permissions.length > 0
                        && Manifest.permission.CAMERA.equals(permissions[0])) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // nothing
                    } else {
                        getActivity();
                    }
                }
                break;
        }

        // Every request code, including 31, is also passed to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected boolean checkAuthChanged() {
        // When the base class reports an auth change, that result is returned at once.
        if (super.checkAuthChanged()) {
            return true;
        }
        // When the session's auth type no longer matches the one stored with the last price
        // response in onSuccess, the selected payment is cleared and the cart is priced again for
        // the new auth type; the method still returns false.
        if (MobileShopSession.getAuthType(getContext()) != this.getCartAuthType()) {
            setPayment(null);
            this.requestCartPrice();
        }
        return false;
    }

    /**
     * Filters the session messages for the inline cart placement and binds only the first match
     * into the panel; a null or empty list hides the panel.
     */
    private void loadInlineMessages() {
        SessionMessages mm2 = SessionMessages.getInstance();
        final List<InlineMessage> msgs = mm2
                .filterMessages(getContext(), "inline_cart");
        if (msgs == null || msgs.size() == 0) {
            this.messagesPanel.setVisibility(View.GONE);
        } else {
            this.messagesPanel.setVisibility(View.VISIBLE);
            MessageDialogPresenter dialog = new MessageDialogPresenter();
            dialog.setListener(this);
            dialog.bindInlineView(getContext(), msgs.get(0), this.messagesPanel);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        // Both menus are inflated into the same menu; onPrepareOptionsMenu decides which items are
        // visible.
        inflater.inflate(R.menu.summary, menu);
        inflater.inflate(R.menu.cardio, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final boolean cartEnabled = BackendConfig.getCurrentBackend().isCartEnabled();
        LibraryManager.getProductListIntent();
        BackendConfig.getCurrentBackend().isDashboardEnabled();
        BackendConfig.getCurrentBackend().loadProductConfiguration();

        // The add and clear actions are shown only when the current backend has a cart.
        menu.findItem(R.id.action_cart_add).setVisible(cartEnabled);
        menu.findItem(R.id.action_cart_clear).setVisible(cartEnabled);

        MenuItem miCardio = menu.findItem(R.id.action_cardio);
        if (miCardio != null) {
            DeviceInfo.hasClass("io.card.payment.CardIOActivity");
            // The scan action stays hidden in every case.
            miCardio.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        Backend backend = BackendConfig.getCurrentBackend();

        // Adding to the cart tries three targets in order: an external product list activity, then
        // the dashboard, then the in-app product list.
        if (itemId == R.id.action_cart_add) {
            TrackerRegistry.getTracker().trackButtonEvent("summary.cartAdd");
            Intent intent = LibraryManager.getProductListIntent();
            // startActivityWithBackend returns false for a null intent or when no activity handles
            // it, and then the dashboard or product list branch runs instead.
            if (intent != null && startActivityWithBackend(intent)) {
                return true;
            } else if (backend.isDashboardEnabled()) {
                // If the target fragment is already a dashboard, the back stack is popped to
                // return to it instead of starting a second one.
                if (getTargetFragment() instanceof DashboardFragment) {
                    getEosFragmentManager().popBackStack();
                } else {
                    startFragment(new DashboardFragment(getConFragment()),
                            DashboardFragment.TAG);
                }
                return true;
            } else {
                Backend.loadProductConfiguration();

                // The same rule for the product list: return by popping when it is the target,
                // otherwise replace this screen with the pager or the plain list, depending on the
                // backend.
                if (this.getTargetFragment() instanceof ProductListFragment) {
                    this.getEosFragmentManager().popBackStack();
                } else if (BackendConfig.getCurrentBackend().isProductListPagerEnabled()) {
                    ProductListPagerFragment list = new ProductListPagerFragment(this.getConFragment());
                    // Both list variants receive the origin argument set to direct.
                    list.initArguments().putString("origin", "direct");

                    this.getEosFragmentManager().replaceFragment(list, ProductListPagerFragment.TAG);
                } else {
                    ProductListFragment list = new ProductListFragment(this.getConFragment());
                    list.initArguments().putString("origin", "direct");

                    this.getEosFragmentManager().replaceFragment(list, ProductListFragment.TAG);
                }
                return true;
            }
        } else if (itemId == R.id.action_cart_clear) {
            TrackerRegistry.getTracker().trackButtonEvent("summary.cartClear");
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            ad.setTitle(R.string.dialog_cart_clear_title)
                    .setMessage(R.string.dialog_cart_clear)
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Clears the cart identifier, the response, the items and the counters
                            // on both the request and the response, then asks for a new price so
                            // the summary is rebuilt from the now empty cart.
                            getCartPriceRequestBody().setCartIdentifier(null);
                            getCartPriceResponse().clear();
                            getCartPriceRequestBody().getProductList().getItems().clear();
                            getCartPriceRequestBody().getProductList().reset();
                            getCartPriceResponse().getCart().reset();
                            requestCartPrice();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null);
            ad.create().show();
            return true;
        } else if (itemId == R.id.action_cardio) {
            // The scan action is consumed here with no further effect.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResourceLoaded(final ResourceFile resource,
                                              final File file) {
        // Only a download whose identifier matches the selected payment's resource identifier
        // refreshes the payment fields; other downloads are ignored.
        if (this.getPayment() != null
                && resource.getIdentifier().equals(this.getPayment().getResourceIdentifier())) {
            this.fillPaymentFields(this.getPayment());
        }
    }

    /**
     * @param payment The payment to set
     */
    @Override
    public void setPayment(final Payment payment) {
        // Calls the base implementation before filling the fields, so the new payment is written
        // into the current field handler.
        super.setPayment(payment);
        this.fillPaymentFields(payment);
    }

    /**
     * @param payment Payment
     */
    private void fillPaymentFields(final Payment payment) {
        if (this.fieldHandler != null) {
            JsonObject json = new JsonObject();
            JsonObject methodJson = new JsonObject();
            // Gson turns a null payment into a JSON null, so the choice is filled with null.
            JsonElement paymentJson = GsonHolder.getGson().toJsonTree(payment);

            methodJson.add("payment_choice", paymentJson);
            json.add("payment_method", methodJson);
            fieldHandler.fillFields(json);
        }

        if (this.fieldHandler != null) {
            Map<String, String> extras = new HashMap<>();
            PaymentHelper.addPaymentExtras(this.mActivity, payment, extras);
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                FieldView fieldContainer =
                        this.fieldHandler.findField(new FieldKey(0,
                                "payment_method", extra.getKey()));
                if (fieldContainer != null) {
                    fieldContainer.getViewType().setValue(extra.getValue());
                } else {
                    LogCat.e(TAG, "fillHiddenPaymentFields  "
                            + "field=" + extra.getKey() + " not found");
                }
            }
        }
    }

    /**
     * Create the summary view based on the last CartPriceResponse and recreate the field handler
     * (FieldHandler reference will be changed).
     */
    private void rebuildSummary() {
        this.summaryBuilding = true;
        LinearLayout summaryInflationLayout =
                (LinearLayout) mainScrollView.findViewById(R.id.rentero_summary_inflation_area);
        // Old section views and the section list are cleared even when no response exists, which
        // leaves an empty summary in that case.
        summaryInflationLayout.removeAllViews();
        this.summarySections.clear();

        CartPriceResponse priceResponse = this.getCartPriceResponse();
        if (priceResponse != null) {
            List<BlockModel> sections = priceResponse.getCart().getForm().getBlocks();
            // Blocks are narrowed first by the selected payment and then, when there is a payment,
            // by its price info.
            sections = BlockFilter.filterByPayment(sections, this.getPayment());

            if (this.getPayment() != null) {
                sections = BlockFilter.filterByPriceInfo(sections, this.getPayment().getPriceInfo());
            }

            if (BackendConfig.getCurrentBackend().isPreloadRequired()) {
                BackendConfig.getCurrentBackend().preload();
            }

            // Consent fields are read once from the filtered sections, before the loop below
            // changes those sections.
            List<FieldModel> fields = ConsentHelper.getConsentFields(sections);
            boolean addedConsent = false;
            for (BlockModel section : sections) {
                if (BackendConfig.getCurrentBackend().isCustomerConsentEnabled()) {
                    // We don't need the consent fields in the normal summary.
                    for (FieldModel field : fields) {
                        // Consent fields are removed from a section's model before its view is
                        // built, so no summary section displays them; setupNavigation shows the
                        // consent text separately.
                        if (section.getFields().contains(field)) {
                            section.getFields().remove(field);
                        }
                    }
                }

                BlockView uiSection = new BlockView(this.getActivity(), section, this, false);

                // A section that yields no field views is neither displayed nor given to the field
                // handler.
                if (uiSection.getFieldViews().size() > 0) {
                    this.summarySections.add(uiSection);
                    summaryInflationLayout.addView(uiSection);
                }

                if (BackendConfig.getCurrentBackend().isCustomerConsentEnabled()) {
                    // Re-add the consent fields, but only to the first section.
                    if (!addedConsent) {
                        // The fields go back into the model after its view was built, so the first
                        // section's model holds them while its displayed view does not; any other
                        // section that held them keeps them removed.
                        for (FieldModel field : fields) {
                            section.getFields().add(field);
                        }
                        addedConsent = true;
                    }
                }
            }
            // The handler covers only the displayed sections.
            this.fieldHandler =
                    new DefaultFieldHandler(this.getActivity(), this.summarySections, this);
            this.summaryBuilding = false;
            this.paymentFieldFound = (this.fieldHandler.findField(paymentMethodField) != null);
            // Invalidating the menu makes onPrepareOptionsMenu run again against the rebuilt
            // summary.
            this.getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void setupNavigation() {
        // Rebuilds the title, the single navigation button and the consent text each time it runs,
        // including after every successful price response.
        this.getNavigationController().clear();
        this.getNavigationController().setProgressVisible(false);

        String title = null;
        if (BackendConfig.getCurrentBackend().isCartEnabled()) {
            title = this.getString(R.string.headline_cart);
        } else {
            title = this.getString(R.string.headline_summary);
        }
        this.getNavigationController().setTitle((CharSequence) title);

        String buttonText = "";
        String action = "";
        final LayoutInflater inflater = LayoutInflater.from(this.getContext());
        final Payment payment = this.getPayment();

        // In an authorization session without a confirmed purchase, the button confirms instead of
        // buying. The fingerprint variant needs Android 6.0 or later, the fingerprint permission
        // granted, the preference enabled (true by default), backend support, detected hardware
        // and at least one enrolled fingerprint; every other path falls back to the plain confirm
        // text.
        if (MobileShopSession.getAuthType(this.getActivity()) == MobileShopAuthType.AUTHORIZATION
                && !MobileShopSession.isConfirmedPurchase(this.getActivity())) {
            final boolean confirmWithFingerprint = MobileShopPrefs.getBoolean(
                    this.getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this.getContext(),
                        Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED) {
                    FingerprintManagerCompat fingerPrintMgr = FingerprintManagerCompat
                            .from(getActivity());
                    if (confirmWithFingerprint
                            && BackendConfig.getCurrentBackend().isFingerprintEnabled()
                            && fingerPrintMgr.isHardwareDetected()
                            && fingerPrintMgr.hasEnrolledFingerprints()) {
                        buttonText = this
                                .getString(R.string.rentero_btn_summary_confirm_fingerprint);
                        action = "summary.confirmByFingerprint";
                    } else {
                        buttonText = this.getString(R.string.rentero_btn_summary_confirm);
                        action = "summary.confirm";
                    }
                } else {
                    buttonText = this.getString(R.string.rentero_btn_summary_confirm);
                    action = "summary.confirm";
                }
            } else {
                buttonText = this.getString(R.string.rentero_btn_summary_confirm);
                action = "summary.confirm";
            }
        } else if (payment != null) {
            action = "summary.buy";
            if(payment.requiresExternalPayment()) {
                buttonText = this.getString(R.string.button_proceed_payment);
            } else if (payment.hasMethodPrice() && this.getPayment().getPriceInfo().hasPrice()
                    && this.getCartPriceResponse() != null) {
                BigDecimal price = this.getPayment().getPriceInfo().getPrice();
                String currency = this.getCartPriceResponse().getCart().getCurrency();

                buttonText = String.format(this.getString(R.string.button_buy),
                        PriceFormatter.format(price, currency));
            } else if (this.getCartPriceResponse() != null) {
                BigDecimal price = this.getCartPriceResponse().getCart().getPrice();
                String currency = this.getCartPriceResponse().getCart().getCurrency();

                buttonText = String.format(this.getString(R.string.button_buy),
                        PriceFormatter.format(price, currency));
            } else {
                // Fallback
                buttonText = this.getString(R.string.button_buy_without_price);
            }
        } else {
            // Fallback
            buttonText = this.getString(R.string.button_buy_without_price);
        }

        // The old button is removed before a new one is inflated, so repeated calls never stack
        // buttons.
        this.navigationButtonContainer.removeAllViews();
        // The helper is initialized only for a buy action whose payment method name matches the
        // wallet method, ignoring case.
        if ("summary.buy".equals(action)
                && payment != null
                && payment.getMethodName().equalsIgnoreCase("logpay_wallet_google_pay")) {
            getContext();
            GooglePayHelper.initialize();
        }
        // Copied into a final local so the click listener can track the action chosen above.
        final String actionTrack = action;
        inflater.inflate(R.layout.rentero_button_navigation,
                this.navigationButtonContainer, true);
        this.navigationButton = this.navigationButtonContainer
                .findViewById(R.id.btn_navigation);
        this.navigationButton.setVisibility(View.VISIBLE);
        // Only a Button receives the text, but any view type receives it as its content
        // description.
        if (this.navigationButton instanceof Button) {
            ((Button) this.navigationButton).setText(buttonText);
        }
        this.navigationButton.setContentDescription(buttonText);
        this.navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TrackerRegistry.getTracker().trackButtonEvent(actionTrack);
                // A click does nothing without a field handler. With invalid fields the view
                // scrolls to an error field instead of buying; otherwise the buy data is built
                // with cart data and kept for onRetry.
                if (fieldHandler != null) {
                    if (!fieldHandler.hasInvalidFields(true)) {
                        pendingBuyData = buildBuyData(true);
                        executeBuyRequest(getConFragment(), pendingBuyData);
                    } else {
                        ViewUtils.scrollToErrorField(
                                SummaryFragment.this.fieldHandler, mainScrollView);
                    }
                }
            }
        });

        // Runs after the listener is set, so the new button starts with an enabled state that
        // matches the current cart.
        this.updateButtonState();

        // CONSENT
        if (BackendConfig.getCurrentBackend().isCustomerConsentEnabled()) {
            this.customerConsentContainer.removeAllViews();
            // Without a price response the container is cleared, but its visibility is left
            // unchanged.
            if (this.getCartPriceResponse() != null) {
                List<FieldModel> fields = ConsentHelper.getConsentFields(this
                        .getCartPriceResponse().getCart()
                        .getForm().getBlocks());
                if (fields.size() > 0) {
                    TextView consentView = new TextView(this.getContext());
                    String text = "";
                    // Builds one HTML string from the fields: each field adds its description if
                    // it has one, otherwise a link made from its url option and label, otherwise
                    // its plain label, and a space follows each. For example, a field labelled
                    // Terms with url option U adds a link to U with the text Terms, then a space.
                    for (FieldModel field : fields) {
                        if (field.hasDescription()) {
                            text += field.getDescription();
                        } else {
                            if (field.getOptions().has("url")) {
                                String url = field.getOptions().get("url").getAsString();
                                text += "<a href=\"" + url + "\">"
                                        + field.getLabel() + "</a>";
                            } else {
                                text += field.getLabel();
                            }
                        }
                        text += " ";
                    }
                    // Render HTML if available
                    consentView.setGravity(Gravity.CENTER);
                    consentView.setText(HtmlSpans.fromHtmlWithLinks(this.mActivity, text));
                    consentView.setMovementMethod(LinkMovementMethod.getInstance());
                    consentView.setLinkTextColor(Color.BLUE);
                    this.customerConsentContainer.addView(consentView);
                    this.customerConsentContainer.setVisibility(View.VISIBLE);
                } else {
                    this.customerConsentContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Enable/Disable button based on current CartPriceRequestBody and CartPriceResponse as well as
     * on the current Payment type.
     */
    private void updateButtonState() {
        CartPriceRequestBody request = this.getCartPriceRequestBody();
        CartPriceResponse response = this.getCartPriceResponse();
        // The button is enabled only when a request exists and the response has no global, product
        // or form errors and a payment is selected; a missing cart or form counts as not filled.
        boolean isFilled = request != null
                && response != null
                && !response.hasErrors()
                && response.getCart() != null
                && !response.getCart().hasProductErrors()
                && response.getCart().getForm() != null
                && !response.getCart().getForm().hasErrors()
                && getPayment() != null;
        this.setButtonEnabled(isFilled);
    }

    /**
     * Collect data from all fields, put them into a JsonObject and return it.
     *
     * @return JsonObject
     */
    private JsonObject collectFieldValues(final boolean applySelected) {
        JsonObject fields = new JsonObject();
        if (this.fieldHandler != null) {
            this.fieldHandler.collectValues(fields, applySelected, false);
        }
        return fields;
    }

    /**
     * Collect data from all fields and return BuyRequestBody object.
     *
     * @param addCartData whether the cart data (product list, cart identifier, price) is added
     * @return BuyRequestBody
     */
    final BuyRequestBody buildBuyData(final boolean addCartData) {
        // Gson maps the field values into BuyRequestBody, so only keys that match that class's
        // JSON names end up in the buy data.
        JsonObject jsonFields = this.collectFieldValues(false);
        final Gson gson = GsonHolder.getGson();
        BuyRequestBody buyData = gson.fromJson(jsonFields, BuyRequestBody.class);

        // Adding cart data needs a non-null request and response; the button click and activity
        // results pass true, while requestCartPrice passes false because it only needs the product
        // values.
        if (addCartData) {
            buyData.setProductList(this.getCartPriceRequestBody().getProductList());
            buyData.setCartIdentifier(this.getCartPriceResponse().getCartIdentifier());
            buyData.setPrice(this.getCartPriceResponse().getCart().getPrice());
        }

        // Consents are applied from all form blocks of the response, not only from the displayed
        // sections.
        if (BackendConfig.getCurrentBackend().isCustomerConsentEnabled()) {
            // We have a consent block to put data into.
            List<BlockModel> consents =
                    this.getCartPriceResponse().getCart().getForm().getBlocks();
            ConsentHelper.applyConsents(buyData, consents);
        }

        return buyData;
    }

    @Override
    public final void onFieldChanged(final FieldView src) {
        if (summaryBuilding) { // Skip if rebuild is taking place
            return;
        }

        String type = src.getModel().getType();
        String formType = src.getModel().getFormType();

        // Only product and voucher fields, or fixed fields inside a voucher form, start a new
        // price request; other edits stay local.
        if ("product".equals(type) || "voucher".equals(type)) {
            this.requestCartPrice();
        } else if ("fixed".equals(type)) {
            if ("voucher".equals(formType)) {
                this.requestCartPrice();
            }
        }
    }

    /**
     * Request new cartprice
     */
    private void requestCartPrice() {
        CartPriceRequestBody request = this.getCartPriceRequestBody();
        CartPriceResponse response = this.getCartPriceResponse();
        // Throws instead of sending a request with a missing request body or response.
        if (request == null) {
            throw new IllegalStateException("request == null");
        } else if (response == null) {
            throw new IllegalStateException("response == null");
        }

        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.getActivity());
            this.progressDialog.setTitle(R.string.dialog_progress_wait_title);
            this.progressDialog.setMessage(this.getString(R.string.dialog_cart_udpate));
            this.progressDialog.setCancelable(false);
        }

        // Shown for every request and not cancelable, so it blocks input until the task dismisses
        // it.
        this.progressDialog.show();

        // Product values entered in the fields are copied into the request's product list; cart
        // data is not needed for this.
        BuyRequestBody buyData = this.buildBuyData(false);
        if (buyData.hasProductValues()) {
            request.getProductList().setProductValues(buyData.getProductValues());
        }

        // The request carries the cart identifier from the last response.
        request.setCartIdentifier(response.getCartIdentifier());

        // PriceRequest gets auth type 2 for anonymous sessions and 1 for any other session.
        int authType = 1;

        if (MobileShopSession.getAuthType(this.getActivity()) == MobileShopAuthType.ANONYMOUS) {
            authType = 2;
        }

        PriceRequest requestTask = new PriceRequest(this.getActivity(), request, authType);

        // Each call replaces cartPriceTask, so a request that is still running becomes stale.
        this.cartPriceTask =
                new ServiceTask<CartPriceResponse>(this.getActivity(), this.mActivity, this) {
                    // Set in onTaskFinished, which runs before onSuccess and clears cartPriceTask.
                    private boolean newest;

                    @Override
                    protected final void onSuccess(final CartPriceResponse cartPrice) {
                        // A stale result is dropped without touching the screen.
                        if (!newest) {
                            return;
                        }
                        // update the cart price response
                        setCartPriceResponse(cartPrice);
                        // Stores the auth type this price was computed for, which checkAuthChanged
                        // compares against.
                        setCartAuthType(MobileShopSession.getAuthType(getContext()));
                        // Order matters: the response is stored, the summary is rebuilt from it,
                        // and then the payment fields are filled into the new handler, because the
                        // rebuild discards the old field views.
                        rebuildSummary();
                        fillPaymentFields(getPayment());

                        CartProductRequest resultCart = getCartPriceResponse().getCart();
                        if (resultCart != null) {
                            getCartPriceRequestBody().getProductList().setItemCount(resultCart.getItemCount()); // item count

                            // Delete items from the request that are not found in the response.
                            Iterator<CartItemInfo> items =
                                    getCartPriceRequestBody().getProductList().getItems().iterator();
                            while (items.hasNext()) {
                                CartItemInfo item = items.next();
                                boolean remove = true;
                                // An item is kept when any response item has the same id. For
                                // example, request items a, b and c with response items a and c
                                // leave a and c in the request.
                                for (CartItemInfo responseItem : resultCart.getItems()) {
                                    if (item.getId().equals(responseItem.getId())) {
                                        remove = false;
                                    }
                                }
                                if (remove) {
                                    items.remove();
                                }
                            }
                        }

                        // Server errors are shown on the rebuilt fields before the button state
                        // and the navigation are refreshed.
                        applyCartPriceResponse(cartPrice);
                        updateButtonState();

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // Sets the button text again from the new price and payment.
                        setupNavigation();
                    }

                    @Override
                    protected final void onTaskFinished() {
                        // Compares by identity: only the task that is still current clears the
                        // field, dismisses the dialog and checks the login.
                        newest = cartPriceTask == this;
                        if (newest) {
                            cartPriceTask = null;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // Whether the request succeeded or not, a session that is no longer
                            // logged in is handed to the fragment manager's logout handling.
                            if (!MobileShopSession.isLoggedIn(getContext())) {
                                getEosFragmentManager().handleLogout();
                            }
                            updateButtonState();
                        }
                        super.onTaskFinished();
                    }
                }.execute(requestTask);
    }

    @Override
    public void onErrorOccured(final HttpResponseStatus response) {
        // Falls back to a generic error dialog only when the not-found handler does not take the
        // response.
        if (!this.errorHandler.handleNotFound(response)) {
            AlertDialog erroDialog = ErrorDialog
                    .buildErrorDialog(getActivity(), response).create();
            erroDialog.show();
        }
    }

    /**
     * Store received field values, do not apply them, yet.
     *
     * @param values ArrayList
     */
    public final void setPendingFieldValues(final ArrayList<FieldError> values) {
        // Enables the button right away; the errors appear only on the next
        // applyPendingFieldValues call, which onStart makes.
        this.setButtonEnabled(true);
        this.pendingFieldValues = values;
    }

    /**
     * Apply field values.
     */
    public final void applyPendingFieldValues() {
        // The values stay stored after they are shown, so each onStart shows them again until
        // onStop clears them.
        if (this.pendingFieldValues != null) {
            if (this.fieldHandler != null) {
                this.fieldHandler.showErrors(this.pendingFieldValues);
                ViewUtils.scrollToErrorField(this.fieldHandler, this.mainScrollView);
            }
        }
    }

    /**
     * Enable/disable the summary confirmation button.
     *
     * @param enabled Boolean
     */
    private void setButtonEnabled(final boolean enabled) {
        // Does nothing before setupNavigation has created the button.
        if (this.navigationButton != null) {
            this.navigationButton.setEnabled(enabled);
        }
    }

    /**
     * Show the product and global field errors of the cart price response.
     *
     * @param response CartPriceResponse
     */
    private void applyCartPriceResponse(final CartPriceResponse response) {
        // Does nothing for a null response, for a missing cart or before a field handler exists.
        if (response == null) {
            return;
        }

        CartProductRequest resultCart = response.getCart();
        if (resultCart != null) {
            if (this.fieldHandler != null) {
                // Product field errors
                if (resultCart.hasProductErrors()) {
                    ArrayList<FieldError> errors = resultCart.getProductErrors();
                    // Product errors are shown before the form's global errors, and both go
                    // through the same field handler.
                    this.fieldHandler.showErrors(errors);
                }

                // Global field errors
                if (resultCart.getForm().hasErrors()) {
                    List<FieldError> globalErrors = resultCart.getForm().getErrors();
                    this.fieldHandler.showErrors(globalErrors);
                }
            }
        }
    }

    /**
     * Copies the intent, adds the current backend's identifier as an extra and reports whether an
     * activity was started; when no activity is found the exception is logged and the method
     * returns false.
     */
    private boolean startActivityWithBackend(final Intent intent) {
        if (intent != null) {
            Intent backendIntent = new Intent(intent);
            backendIntent.putExtra("de.rendavia.mticket.RenteroLibrary.BACKEND",
                    BackendConfig.getCurrentBackend().getIdentifier());
            try {
                this.startActivity(backendIntent);
                return true;
            } catch (ActivityNotFoundException ex) {
                LogCat.stackTrace(SummaryFragment.TAG, ex);
                return false;
            }
        }
        return false;
    }

    @Override
    public final void onCartEmpty() {
    }

    @Override
    public final void hideProgress() {
        // Re-enables navigation, hides the progress indicator and closes the purchase dialog.
        this.getNavigationController().setNavigationEnabled(true);
        this.getNavigationController().setProgressVisible(false);
        triggerPurchaseDialog(false);
    }

    @Override
    public final void onError(final HttpResponseStatus response) {
        // Forwarded to mActivity's error handling instead of this fragment's onErrorOccured.
        this.mActivity.onErrorOccured(response);
    }

    @Override
    public final void onRetry() {
        // Sends the buy data kept from the last button click again; the field is null until the
        // button has been clicked once.
        this.executeBuyRequest(this.getConFragment(), this.pendingBuyData);
    }

    @Override
    public final void onCancel() {
        // Reports the interruption, empties the cart data and leaves the summary by popping the
        // back stack.
        LibraryManager.notifyPurchaseInterrupted();
        this.clearCartData();
        this.mActivity.getEosFragmentManager().tryPopBackStack();
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Always true for this screen.
        return true;
    }

    @Override
    public void notifyMessageFullscreenDialogCancelClick() {
        // Not used here
    }

    @Override
    public void notifyMessageInlineDialogCancelClick() {
        // The user dismissed the message, so hide the inline panel.
        if (this.messagesPanel != null) {
            this.messagesPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyMessageOpenWebLinkClicked(final String callToActionUri) {
        // A null URI shows a short error toast instead.
        if (callToActionUri != null) {
            // Only a RenteroActivity can open the web link fragment. Any other host throws.
            if (getActivity() instanceof RenteroActivity) {
                RenteroActivity targetActivity = (RenteroActivity) getActivity();
                String title = targetActivity.getResources().getString(
                        R.string.headline_information);
                // Opens the link inside the app under the information headline.
                WebLinkFragment fragment = new WebLinkFragment(callToActionUri, title);
                targetActivity.getEosFragmentManager().navigateTo(
                        fragment, null /*context*/, true, WebLinkFragment.TAG);
            } else {
                throw new IllegalStateException(
                        "Couldn't perform Action without RenteroActivity");
            }
        } else {
            Toast.makeText(this.getContext(), "Link Uri ERROR",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void notifyMessageOpenStoreLinkClicked(final String callToActionUri) {
        if (callToActionUri != null) {
            // A store link opens in whatever app handles ACTION_VIEW for the URI; when none
            // exists, the exception is logged and nothing is shown.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(callToActionUri));
            try {
                this.startActivity(browserIntent);
            } catch (ActivityNotFoundException ex) {
                LogCat.stackTrace(SummaryFragment.TAG, ex);
            }
        } else {
            Toast.makeText(this.getContext(), "Link Uri ERROR",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMessageDownloadSuccessful() {
        // Both a successful download and a no-change result refresh the inline panel; a failed
        // download leaves it as it is.
        this.loadInlineMessages();
    }

    @Override
    public void onMessageDownloadFailed() {
        // Not used here
    }

    @Override
    public void onMessageDownloadNoChanges() {
        this.loadInlineMessages();
    }
}
