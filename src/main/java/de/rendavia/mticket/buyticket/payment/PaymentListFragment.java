/*
 * Lists payment methods as grouped rows, each showing a logo, hints, a default marker and, when
 * required features are missing, an availability message. Groups come from saved state, from the
 * cart price response, or, in standalone mode, from a PaymentListRequest whose PaymentListCallback
 * calls onPaymentListLoaded. Tapping an available row either opens PaymentEditFragment, adds the
 * payment directly, or sets it and moves to the summary page. Most later updates, whether a result
 * from the edit fragment or an add, remove or set-default response, go through updatePayments,
 * which rebuilds the groups, redraws the rows and updates the cart context. Listeners are
 * registered in onAttach and onCreateView and removed in onDetach and onDestroy.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.mticket.AvailabilityChecker;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.PaymentListListener;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.CollectionUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.download.ResourceDownloader;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.form.FieldChecker;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.helpers.ResourceUtils;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentAddRequest;
import de.rendavia.mticket.model.payment.PaymentAddResponse;
import de.rendavia.mticket.model.payment.PaymentDefaultResponse;
import de.rendavia.mticket.model.payment.PaymentList;
import de.rendavia.mticket.model.payment.PaymentListResponse;
import de.rendavia.mticket.model.payment.PaymentRemoveResponse;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.request.payment.PaymentListRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rentero.mobile.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as item click target, resource download listener and PaymentListListener; rows built by
 * addPaymentRows use their own click listeners, while onItemClick handles AdapterView-backed
 * lists.
 */
public class PaymentListFragment extends BasePaymentFragment implements AdapterView.OnItemClickListener,
        ResourceDownloader.Listener, PaymentListListener {
    /**
     * Used as the log tag for every LogCat call in this class.
     */
    public static final String TAG = "d";

    /**
     * Prefixed with the class name so the key cannot clash with other entries in the saved Bundle.
     */
    private static final String CATEGORIES_KEY = PaymentListFragment.class.getName() + ".CATEGORIES";

    private LinearLayout paymentsLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private View emptyView;
    /**
     * Null means not yet loaded, which makes onStart request the list in standalone mode; an empty
     * list means loading happened but found nothing.
     */
    private ArrayList<PaymentGroup> categories = null;
    /**
     * Set when a context menu opens on a row and read when one of its items is chosen, since the
     * menu item itself carries no payment.
     */
    private Payment selectedPayment;

    /**
     * Maps logo names to drawables; a null value records a logo that failed to load so it is not
     * retried until onLogosChanged clears the map.
     */
    private final Map<String, Drawable> logoCache = new ArrayMap<>();
    /**
     * Set by onResourceLoaded when a download touches a cached logo, and consumed by
     * onLogosChanged.
     */
    private boolean logosChanged = false;
    /**
     * Created in onCreateView and used by onResume and the row code; checkAvailability returns 0
     * for an available payment.
     */
    private AvailabilityChecker filter;

    /**
     * Kept for showCategories, which runs long after onCreateView returns.
     */
    private LayoutInflater mInflater;

    /**
     * Public no-argument constructor that Android uses when it recreates the fragment.
     */
    public PaymentListFragment() {
    }

    /**
     * The standalone flag decides whether the list loads itself and how a selected payment is
     * handled.
     */
    public PaymentListFragment(CartContextProvider provider, boolean standalone) {
        super(provider, standalone);
    }

    /**
     * Restored categories take priority; only when none were restored and the fragment is embedded
     * are they built from the cart's payment methods. In standalone mode they stay null here and
     * are loaded in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogCat.v(TAG, "onCreateView savedInstanceState=" + savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CATEGORIES_KEY)) {
                LogCat.v(TAG, "onActivityCreated restoring categories");
                categories = savedInstanceState.getParcelableArrayList(CATEGORIES_KEY);
            }
        }

        CartPriceResponse cpr = getCartPriceResponse();
        if (categories == null && !isStandalone() && cpr != null) {
            categories = createCategories(cpr.getPaymentMethods());
        }

        mInflater = inflater;
        filter = new AvailabilityChecker(getContext());
        // Paired with removeListener in onDestroy.
        ResourceDownloader.getInstance().addListener(this);

        View v = inflater.inflate(R.layout.fragment_paymentlist, container, false);

        this.progressBar = (ProgressBar) v.findViewById(R.id.rentero_progressbar_big_bar);
        this.progressText = (TextView) v.findViewById(R.id.rentero_progressbar_big_text);
        this.emptyView = v.findViewById(R.id.rentero_paymentlist_empty);
        this.paymentsLayout = (LinearLayout) v.findViewById(R.id.rentero_payments);
        return v;
    }

    /**
     * Inflates one row per payment into frame, filling logo, name, hints, default marker and
     * availability text, and wires a click handler. The counter i hides the divider of the last
     * row only: with three payments, i reaches 3 on the third row, which equals the list size.
     */
    private void addPaymentRows(LayoutInflater layoutInflater, ViewGroup frame, List<Payment> paymentList) {
        int i = 0;
        for (final Payment payment : paymentList) {
            LinearLayout rowLayout = (LinearLayout) layoutInflater.inflate(R.layout.fragment_paymentlist_row, frame,
                    false);

            // The tag lets onCreateContextMenu find the payment behind a long-pressed row.
            rowLayout.setTag(payment);
            frame.addView(rowLayout);
            this.registerForContextMenu(rowLayout);

            PaymentLogoView paymentLogo = (PaymentLogoView) rowLayout.findViewById(R.id.rentero_payment_logo);
            TextView paymentName = (TextView) rowLayout.findViewById(R.id.rentero_payment_name);
            TextView paymentHint = (TextView) rowLayout.findViewById(R.id.rentero_payment_hint);
            TextView paymentFeeHint = (TextView) rowLayout.findViewById(R.id.rentero_payment_fee_hint);
            TextView paymentIsDefault = (TextView) rowLayout.findViewById(R.id.rentero_payment_isdefault);
            TextView paymentFeatureDesc = (TextView) rowLayout.findViewById(R.id.rentero_payment_feature_desc);

            Drawable logo = null;
            String logoId = payment.getLogoName();
            // A logo name from the resource library takes precedence over a logo URL; isGraphic
            // rejects strings made only of whitespace.
            if (logoId != null && TextUtils.isGraphic(logoId)) {
                // logos from the resource library are cached, also when they could not be loaded
                logo = logoCache.get(logoId);
                // containsKey separates a cached failure, stored as null, from a name never looked
                // up, so a missing logo is loaded only once.
                if (logo == null && !logoCache.containsKey(logoId)) {
                    logo = LibraryManager.loadResourceDrawable(getContext(), logoId);
                    logoCache.put(logoId, logo);
                }
            } else if (payment.getLogoUrl() != null && TextUtils.isGraphic(payment.getLogoUrl())) {
                // Drawables from URLs come from ResourceDownloader and are not stored in
                // logoCache.
                logo = ResourceDownloader.getInstance().getDrawable(payment.getLogoUrl());
            }

            // Without any logo the row shows the generic unknown-payment image.
            if (logo != null) {
                paymentLogo.setLogoDrawable(logo);
            } else {
                paymentLogo.setLogoResource(R.drawable.payment_logo_unknown);
            }
            payment.isDefault();
            paymentLogo.refresh();

            paymentName.setText(payment.getName());

            if (payment.hasHint()) {
                paymentHint.setText(payment.getHint());
                paymentHint.setVisibility(View.VISIBLE);
            } else {
                paymentHint.setVisibility(View.GONE);
            }

            if (payment.hasFee() && payment.getFee().hasHint()) {
                paymentFeeHint.setText(payment.getFee().getHint());
                paymentFeeHint.setVisibility(View.VISIBLE);
            } else {
                paymentFeeHint.setVisibility(View.GONE);
            }

            if (payment.isDefault()) {
                paymentIsDefault.setVisibility(View.VISIBLE);
            } else {
                paymentIsDefault.setVisibility(View.GONE);
            }

            // 0 means the payment is available, anything else comes with a message
            int hint = filter.checkAvailability(payment.getRequiredFeatures());
            // An available payment gets the fixed dark name colour and no feature text; otherwise
            // the name takes the theme's description colour and the checker's message is shown.
            if (hint == 0) {
                paymentFeatureDesc.setVisibility(View.GONE);
                paymentName.setTextColor(0xFF333333);
            } else {
                paymentFeatureDesc.setVisibility(View.VISIBLE);
                paymentName.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.rentero_text_color_description));
                paymentFeatureDesc.setText(filter.getMessage());
            }

            // Availability is checked again when the row is clicked instead of reusing hint, so an
            // unavailable payment ignores the tap.
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // directly open added payment, but only when the payment is possible
                    if (filter.checkAvailability(payment.getRequiredFeatures()) == 0) {
                        TrackerRegistry.getTracker().trackListItemEvent("paymentList.payment", "");
                        selectPayment(payment);
                    }

                }
            });

            i++;
            if (i == paymentList.size()) {
                rowLayout.findViewById(R.id.rentero_divider).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the list and rebuilds it from categories: for each group it reuses or inflates a
     * block layout chosen by the backend layout scope, adds or reuses a headline, then fills the
     * block's inflation area with payment rows. Called on every resume and after each update, so
     * it starts from an emptied paymentsLayout.
     */
    private void showCategories() {
        paymentsLayout.removeAllViews();
        if (categories != null && categories.size() > 0) {
            emptyView.setVisibility(View.GONE);
            for (PaymentGroup category : categories) {
                ViewGroup categoryframe = paymentsLayout;

                String header = category.getTitle();
                ViewGroup blockLayoutView = null;
                ViewGroup childView = null;
                String scope = BackendConfig.getInstance().getLayoutScope();
                // The layout scope names a layout resource; getResourceId returns 0 when no such
                // layout exists, which selects the default block.
                int id = ResourceUtils.getResourceId(getResources(), scope, "layout");

                if (id == 0) {
                    // fall back to the default block layout
                    id = ResourceUtils.getResourceId(getResources(), "rentero_layoutblock_default", "layout");
                }
                blockLayoutView = (ViewGroup) categoryframe.findViewById(id);
                if (blockLayoutView == null) {
                    // create new block layout
                    blockLayoutView = (ViewGroup) LayoutInflater.from(getContext()).inflate(id, null, false);
                    categoryframe.addView(blockLayoutView);
                }

                // now do inflation
                childView = (ViewGroup) blockLayoutView.findViewById(R.id.rentero_layoutblock_inflation_area);

                // headline
                ViewGroup headlineAreaView = (ViewGroup) blockLayoutView
                        .findViewById(R.id.rentero_layoutblock_headLine);
                AppCompatTextView headlineView = null;
                // Groups without a title get no headline; the headline layout follows the same
                // scope-then-default lookup as the block.
                if (header != null) {
                    String headlinescope = BackendConfig.getInstance().getLayoutScope();
                    int headlineid = ResourceUtils
                            .getResourceId(getResources(), headlinescope + "_headline", "layout");
                    if (headlineid == 0) {
                        headlineid = ResourceUtils
                                .getResourceId(getResources(), "rentero_layoutblock_default_headline", "layout");
                    }
                    headlineView = (AppCompatTextView) headlineAreaView.findViewById(headlineid);
                    if (headlineView == null) {
                        // create new headline
                        headlineView = (AppCompatTextView) LayoutInflater.from(getContext())
                                .inflate(headlineid, null, false);
                        // Index 0 puts the headline before anything else in the headline area.
                        headlineAreaView.addView(headlineView, 0);
                    }
                    headlineView.setText(header);
                }

                addPaymentRows(mInflater, childView, category.getPayments());
            }
        } else {
            // no categories set
            paymentsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * In standalone mode with nothing loaded yet, showLoading starts the request and the content
     * stays hidden until showContent runs, which onLoadingFinished does; otherwise the known
     * categories are shown at once.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isStandalone() && this.categories == null) {
            showLoading();
            return;
        }
        showContent();
    }

    /**
     * Clearing the checker's cache makes availability be evaluated afresh, and the rows are
     * rebuilt on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        filter.clearCache();
        showCategories();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreateView, so a recreated fragment shows the same groups without a new
        // request.
        outState.putParcelableArrayList(CATEGORIES_KEY, this.categories);
    }

    @Override
    public void onAttach(Context context) {
        // Registers with LibraryManager before attaching; onDetach removes the registration.
        LibraryManager.addResourceListener(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LibraryManager.removeResourceListener(this);
    }

    @Override
    public void onDestroy() {
        ResourceDownloader.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Handles the result of PaymentEditFragment, started with request code 31 in
     * showPaymentDialog; -1 is Activity.RESULT_OK. Other result codes for 31 are dropped, and only
     * other request codes reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 31) {
            if (resultCode == -1) {
                String action = data.getAction();
                if (action != null && (action.equals("de.rentero.mobile.android.payment.added")
                        || action.equals("de.rentero.mobile.android.payment.removed")
                        || action.equals("de.rentero.mobile.android.payment.setdefault"))) {
                    // A returned list replaces the shown payments directly; without one the list
                    // is fetched again.
                    PaymentList paymentList = (PaymentList) data.getParcelableExtra("payment.list");
                    Payment addedPayment = null;
                    if (paymentList != null && paymentList.getPayments() != null) {
                        updatePayments(paymentList.getPayments());
                        if (action.equals("de.rentero.mobile.android.payment.added")) {
                            // Counts payments marked added in the returned list; navigation
                            // follows only when exactly one is, so for example a count of 2 leaves
                            // the user on the list.
                            int addedCount = 0;
                            for (Payment payment : paymentList.getPayments()) {
                                if (payment.isAdded()) {
                                    addedCount++;
                                    addedPayment = payment;
                                }
                            }
                            // with exactly one added payment, continue with it directly
                            if (addedCount == 1 && addedPayment != null && !isStandalone()) {
                                setPaymentAndNavigate(addedPayment);
                            }
                            return;
                        }
                    } else {
                        // no list was returned, so it has to be loaded again
                        categories = null;
                        if (isResumed()) {
                            showLoading();
                        }
                    }
                }
                return;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears the busy state that showLoading sets and shows the payment list headline.
     */
    @Override
    protected void setupNavigation() {
        getNavigationController().setBusy(false);
        getNavigationController().setTitle((CharSequence) getActivity().getString(R.string.headline_payment_list));
        getNavigationController().update();
    }

    /**
     * Offers item 0 to add an addable payment not yet added, item 1 to make an added payment the
     * default when the backend allows it and it is not already default, and item 2 to remove an
     * added removable payment; the ids match the switch in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Object tag = ((LinearLayout) v).getTag();
        if (tag instanceof Payment) {
            Payment payment = (Payment) tag;
            this.selectedPayment = payment;
            menu.setHeaderTitle(R.string.context_menu_options);
            if (payment.isAddable() && !payment.isAdded()) {
                menu.add(0, 0, 0, R.string.context_menu_add);
            }
            if (BackendConfig.getInstance().isSetDefaultPaymentEnabled()) {
                if (payment.canBeDefault() && payment.isAdded()) {
                    if (!payment.isDefault()) {
                        menu.add(0, 1, 1, R.string.menu_set_default);
                    }
                }
            }
            if (payment.isAdded() && payment.isRemovable()) {
                menu.add(0, 2, 2, R.string.menu_remove);
            }
        }
    }

    /**
     * Acts on the payment saved by onCreateContextMenu, which stays null until a row menu has been
     * opened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getMenuInfo();
        final Payment payment = this.selectedPayment;
        switch (item.getItemId()) {
            case 0:
                processPayment(payment);
                return true;
            case 1:
                setDefaultPayment(payment);
                return true;
            case 2:
                removePayment(payment);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Applies the same availability gate and tracking as the row click handler.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Payment) {
            Payment payment = (Payment) item;
            // only available payments can be selected
            if (filter.checkAvailability(payment.getRequiredFeatures()) == 0) {
                TrackerRegistry.getTracker().trackListItemEvent("paymentList.payment", "");
                selectPayment(payment);
            }
        } else {
            LogCat.e(TAG, "selectPayment: non-payment item clicked: item=" + item);
        }
    }

    /**
     * Standalone: an added payment opens the edit dialog, a payment that is neither added nor
     * addable is only logged, and an addable one is processed. Embedded: an added or non-addable
     * payment is set and the summary shown; only an addable, not yet added one is processed.
     */
    private void selectPayment(final Payment payment) {
        if (isStandalone()) {
            // on standalone mode, an added payment opens the payment dialog
            if (payment.isAdded()) {
                showPaymentDialog(payment);
                return;
            } else if (!payment.isAddable()) {
                LogCat.e(TAG, "selectPayment: no action for payment " + payment);
                return;
            }
        } else {
            // on non-standalone mode, an added or not addable payment leads to the summary page
            if (payment.isAdded() || !payment.isAddable()) {
                setPaymentAndNavigate(payment);
                return;
            }
        }

        processPayment(payment);
    }

    /**
     * Already added payments are ignored. A payment whose form has at least one field needing
     * input opens the edit dialog; otherwise it is added at once with the extras collected by
     * PaymentHelper.
     */
    private void processPayment(Payment payment) {
        if (payment.isAdded()) {
            return;
        }

        // if the payment's form contains a field that needs input, the add payment dialog
        // is shown instead of adding the payment directly
        if (payment.hasForm()) {
            boolean showAddDialog = false;

            // The labelled break leaves both loops at the first field that requires input.
            blocksLoop:
            for (BlockModel block : payment.getFormBlocks()) {
                for (FieldModel field : CollectionUtils.emptyIfNull(block.getFields())) {
                    if (FieldChecker.requiresInput(field)) {
                        showAddDialog = true;
                        break blocksLoop;
                    }
                }
            }

            if (showAddDialog) {
                showPaymentDialog(payment);
                return;
            }
        }

        // The initial capacity of 3 only sizes the map; HashMap grows beyond it as needed.
        HashMap<String, String> extras = new HashMap<String, String>(3);
        PaymentHelper.addPaymentExtras(mActivity, payment, extras);
        PaymentAddRequest clientRequest = new PaymentAddRequest(payment.getId(),
                extras);
        addPayment(clientRequest);
    }

    /**
     * Target request code 31 routes the dialog's result to onActivityResult.
     */
    private void showPaymentDialog(Payment payment) {
        PaymentEditFragment paymentFragment = new PaymentEditFragment(getConFragment(), payment, isStandalone());
        paymentFragment.setTargetFragment(this, 31);
        getEosFragmentManager().showFragment(paymentFragment, PaymentEditFragment.TAG);
    }

    /**
     * An existing SummaryFragment receives the payment and popBackStackByTag returns to it by its
     * tag; otherwise the payment is stored here and a new summary page is shown.
     */
    private void setPaymentAndNavigate(Payment payment) {
        SummaryFragment summ = getEosFragmentManager().findFragmentOfType();
        if (summ != null) {
            // an existing summary page gets the payment and is shown again
            summ.setPayment(payment);
            getEosFragmentManager().popBackStackByTag(SummaryFragment.LOG_TAG);
        } else {
            setPayment(payment);
            getEosFragmentManager().showFragment(new SummaryFragment(getConFragment()), SummaryFragment.LOG_TAG);
        }
    }

    private void showContent() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        paymentsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides list and empty view, shows the progress bar and text, marks navigation busy and sends
     * a PaymentListRequest whose PaymentListCallback passes the result to onPaymentListLoaded.
     */
    private void showLoading() {
        getNavigationController().setBusy(true);
        int progressid = R.string.progress_paymentlist_load;

        paymentsLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(progressid);
        progressText.setVisibility(View.VISIBLE);

        PaymentListRequest request = new PaymentListRequest(mActivity);
        executeRequest(new PaymentListCallback(this, getActivity(), mActivity, mActivity), request);
    }

    /**
     * A null payload changes nothing, so the previous groups stay visible.
     */
    public final void onPaymentListLoaded(PaymentListResponse payload) {
        if (payload != null) {
            updatePayments(payload.getPayments());
        }
    }

    /**
     * Ignores a null list. Otherwise rebuilds and redraws the groups, then copies the list into
     * the cart context only if that context already has payment methods.
     */
    private void updatePayments(List<Payment> paymentList) {
        if (paymentList != null) {
            categories = createCategories(paymentList);
            showCategories();

            CartContext ctx = getConFragment().getCartContext();
            if (ctx != null) {
                if (ctx.hasPaymentMethods()) {
                    ctx.setPaymentMethods(paymentList);
                }
            }
        }
    }

    /**
     * A null response returns false. With errors, visible messages that have text are joined, each
     * followed by a newline, shown in one dialog, and false is returned without calling the
     * superclass; messages A and B become A, line break, B, line break. Otherwise the superclass
     * result is returned after the list is refreshed, unless the response omits the list.
     */
    @Override
    public final boolean handleResult(PaymentAddRequest payment, PaymentAddResponse response) {
        if (response != null) {
            if (response.hasErrors()) {
                // show errors
                StringBuilder errors = new StringBuilder();
                for (FieldError error : response.getErrors()) {
                    if (error.hasMessage()) {
                        if (error.isVisible()) {
                            errors.append(error.getMessage()).append("\n");
                        }
                    }
                }

                ErrorDialog.buildMessageDialog(mActivity, errors.toString()).show();

                return false;
            }

            boolean result = super.handleResult(payment, response);

            if (!response.isPaymentListOmitted()) {
                // response contains an updated payment list
                updatePayments(response.getPayments());
            }
            return result;
        }
        return false;
    }

    /**
     * Refreshes the list from the payments carried by the removal response after the superclass
     * shows its message.
     */
    @Override
    public final void showRemovedMessage(PaymentRemoveResponse response) {
        super.showRemovedMessage(response);
        if (response != null) {
            updatePayments(response.getPayments());
        }
    }

    /**
     * Same refresh for a set-default response.
     */
    @Override
    public final void showSetDefaultMessage(PaymentDefaultResponse response) {
        super.showSetDefaultMessage(response);
        if (response != null) {
            updatePayments(response.getPayments());
        }
    }

    /**
     * Shows the list once loading ends, after the superclass handling.
     */
    @Override
    protected final void onLoadingFinished() {
        super.onLoadingFinished();
        showContent();
    }

    /**
     * Non-empty input is grouped by PaymentGrouper, told whether the fragment is embedded. Null or
     * empty input shows the no-payment-methods error and returns an empty list, not null, so
     * onStart will not request the list again.
     */
    private ArrayList<PaymentGroup> createCategories(List<Payment> payments) {
        if (payments != null && payments.size() > 0) {
            return PaymentGrouper.buildGroups(mActivity, !isStandalone(), payments);
        }

        ErrorDialog.buildMessageDialogById(mActivity, R.string.error_no_payment_methods).show();

        return new ArrayList<PaymentGroup>();
    }

    /**
     * Only a downloaded file whose name is already a logoCache key marks the logos as changed;
     * other downloads are ignored.
     */
    @Override
    public final void onResourceLoaded(ResourceFile file, File localFile) {
        // remember whether a downloaded file replaces a cached logo,
        // so the logo entries can be recreated when everything is done
        String logoId = file.getName();
        if (logoCache.containsKey(logoId)) {
            logosChanged = true;
        }
    }

    /**
     * Runs only when a cached logo was replaced, and resets the flag before rebuilding so repeated
     * calls do nothing until the next change.
     */
    @Override
    public final void onLogosChanged() {
        // the logoCache is no longer valid, so clear it and rebuild
        // the rows, so all logos are loaded again
        if (logosChanged) {
            logosChanged = false;
            logoCache.clear();
            showCategories();
        }
    }

    /**
     * Redraws the rows from the current groups without reloading them.
     */
    @Override
    public final void refreshCategories() {
        showCategories();
    }

    /**
     * Returns true unconditionally, so the fragment is always marked as needing authentication.
     */
    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

}
