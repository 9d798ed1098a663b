/*
 * Shows a product's configurable form fields, keeps a live cart price for them, and drives the
 * purchase flow that starts from the continue button or a quickbuy button. onCreate resolves the
 * product from the argument bundle. onCreateView builds the field view and fills it from the cart
 * or saved values. Each field change schedules a debounced price request, and the result sets the
 * price text, the proceed label and the quickbuy offer. A click runs preValidateProduct, then
 * validateProduct (optional reservation, login check, price request), then
 * handleCartPriceResponse, which picks the next screen through determineNextStep. The guid,
 * cartPriceStatus, cartPriceTask and cartPriceResponse fields carry the state shared between these
 * steps.
 */
package de.rendavia.mticket.buyticket.credit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.AvailabilityChecker;
import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.LibraryProductResolver;
import de.rendavia.mticket.PaymentListListener;
import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.SimpleProductResolver;
import de.rendavia.mticket.RenteRoMobileShopRelationProduct;
import de.rendavia.mticket.RenteroLibraryBaseProduct;
import de.rendavia.mticket.RenteroLibraryProduct;
import de.rendavia.mticket.RenteroLibrarySimpleProduct;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.payment.PaymentHelper;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.common.CollectionUtils;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.consent.ConsentHelper;
import de.rendavia.mticket.consent.FieldFilter;
import de.rendavia.mticket.dao.FavoriteDao;
import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListHostFragment;
import de.rendavia.mticket.helpers.HtmlSpans;
import de.rendavia.mticket.helpers.NotFoundErrorHandler;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.Description;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.customer.Customer;
import de.rendavia.mticket.model.form.FormField;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.product.Category;
import de.rendavia.mticket.model.product.CheckoutField;
import de.rendavia.mticket.model.product.ConsentItem;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.ProductLayout;
import de.rendavia.mticket.model.product.ProductResponse;
import de.rendavia.mticket.model.product.RelationProduct;
import de.rendavia.mticket.model.product.RelationQuery;
import de.rendavia.mticket.model.reservation.ReservationResponse;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.monitor.ChangeObserver;
import de.rendavia.mticket.monitor.TicketInspection;
import de.rendavia.mticket.monitor.TicketInspectionListener;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.price.PriceRequest;
import de.rendavia.mticket.request.relation.RelationProductRequest;
import de.rendavia.mticket.request.reservation.ReservationRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.BlockManager;
import de.rendavia.mticket.view.FieldItem;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.ProductBlock;
import de.rendavia.mticket.view.dateslider.DateProvider;
import de.rendavia.mticket.view.dateslider.DateSliderModel;
import de.rendavia.mticket.view.field.CustomerConsentFieldView;
import de.rendavia.ticketkauf.common.ResponseCallbacks;
import de.rendavia.ticketkauf.service.ResponseWrapper;
import de.rentero.mobile.android.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as its own CartContextProvider during quickbuy, when getCartContext returns a copied
 * context instead of the container's shared one. It is also the error listener of its service
 * tasks and receives field change, ticket inspection and payment list callbacks.
 */
public class ProductFragment extends BuyFragment implements View.OnClickListener, TicketInspectionListener,
        CartContextProvider, PaymentListListener, LayoutFieldView.FieldChangeListener, ResponseCallbacks.ErrorListener {
    /**
     * Log tag for every LogCat call here; the argument error messages in onCreate also start with
     * it.
     */
    public static final String TAG = "b";
    /**
     * Read in onCreate with -1 as the "absent" value, so a stored favorite id of -1 cannot be
     * loaded this way.
     */
    public static final String EXTRA_FAVOURITE_ID = ProductFragment.class.getName() + ".FAVOURITE_ID";

    /**
     * Serves both as an argument key and as a saved-state key for the same guid.
     */
    public static final String EXTRA_GUID = ProductFragment.class.getName() + ".GUID";
    /**
     * Read as a JSON string in the product id and favorite id branches of onCreate, but as a
     * Parcelable in the cart item branch.
     */
    public static final String EXTRA_CART_PRODUCT = ProductFragment.class.getName() + ".CART_PRODUCT";
    public static final String EXTRA_PREFILL_LOCATION = ProductFragment.class.getName() + ".PREFILL_LOCATION";

    /**
     * Holds the same string as EXTRA_CART_PRODUCT; no clash arises because it is only used in the
     * saved-state bundle, never in the arguments.
     */
    private static final String STATE_CART_PRODUCT = ProductFragment.class.getName() + ".CART_PRODUCT";
    /**
     * Despite its name, this key stores purchaseStep in the saved state.
     */
    private static final String EXTRA_QUICKBUY_TYPE = ProductFragment.class.getName() + ".QUICKBUY_TYPE";
    private static final String EXTRA_QUICKBUY_CONTEXT = ProductFragment.class.getName() + ".QUICKBUY_CONTEXT";
    private static final String EXTRA_LOCAL_CHANGES = ProductFragment.class.getName() + ".LOCAL_CHANGES";

    /**
     * Only REQUEST_CODE_LOGIN and REQUEST_CODE_CUSTOMER_DATA are set as target request codes here;
     * REQUEST_CODE_PAY is only matched in onActivityResult.
     */
    private static final int REQUEST_CODE_PAY = 29;
    private static final int REQUEST_CODE_CUSTOMER_DATA = 30;
    private static final int REQUEST_CODE_LOGIN = 31;

    /**
     * Shares the value range of the quickbuy types below, so a purchase step is 0 for the normal
     * continue path, 1 for logged-in quickbuy and 2 for anonymous quickbuy.
     */
    private static final int PURCHASE_STEP_DETAILS = 0;

    // quickbuy types, also used as purchase step
    private static final int QUICKBUY_NONE = 0;
    private static final int QUICKBUY_LOGGED_IN = 1;
    private static final int QUICKBUY_ANONYMOUS = 2;

    /**
     * Result codes of determineNextStep. updateProceedButton maps every code to a button label and
     * tracking event. handleCartPriceResponse acts on CUSTOMER_DATA, PAYMENT_LIST,
     * PAYMENT_MISSING_ERROR and NORMAL_BUY. PRODUCT_LOAD is returned when no price response exists
     * yet.
     */
    private static final class DetermineNextStep {
        static final int LOGIN = 0;
        static final int CUSTOMER_DATA = 1;
        static final int PAYMENT_LIST = 2;
        static final int PAYMENT_MISSING_ERROR = 3;
        static final int NORMAL_BUY = 4;
        static final int PRODUCT_LOAD = 5;
        static final int PRODUCT_LOAD_RELATION = 6;
    }

    /**
     * Kept across view destruction so onCreateView can reuse the same hierarchy instead of
     * inflating a new one.
     */
    private View rootView;
    private ViewGroup productInflationArea;

    // view references
    Button continueButton;
    ProgressBar progressBar;
    private ScrollView scrollView;
    TextView priceView;

    /**
     * Set only from the library product arguments; it supplies the expected price and currency
     * checked on the first price response, and preset cart values for simple products.
     */
    private RenteroLibraryBaseProduct baseProduct;
    private ChangeObserver productObserver;
    /**
     * Copy of the shared cart context made for quickbuy in handleCartPriceResponse; it is saved
     * with the instance state and is null until then.
     */
    private CartContext cartContext;
    private NotFoundErrorHandler errorHandler;
    /**
     * Checks whether a payment provider can run on this device; a result of 0 means available.
     */
    private AvailabilityChecker quickbuyHelper;
    /**
     * Private parcel copy of the shared cart request body with this product's item added, so
     * requests built here do not alter the shared body through addProduct.
     */
    CartPriceRequestBody cartPriceRequestBody;
    /**
     * Latest price response for this fragment; it is cleared once a details-step response is
     * handed over to the shared context.
     */
    CartPriceResponse cartPriceResponse;
    /**
     * Last cart item for this product; createCartProduct overwrites it each time it runs, even
     * with null.
     */
    CartItemInfo cartProduct;
    /**
     * Set as a side effect of the two quickbuy availability checks and used for the quickbuy
     * button, its fee text and the payment of a quickbuy booking.
     */
    private PaymentMethod quickbuyPayment;
    private Favorite favorite;
    private Product product;
    private ProductResponse productResponse;
    private RelationProduct relationProduct;
    /**
     * The in-flight price request. Each onFinished compares itself with this field, so only the
     * newest task resets it and the progress UI.
     */
    ServiceTask<CartPriceResponse> cartPriceTask;
    /**
     * Auth type captured in onPause; onStart compares it with the current session to detect a
     * login or logout on another screen.
     */
    private MobileShopAuthType authType;
    private BlockManager fieldsManager;
    /**
     * Root block of the field view built by buildProductView; while it is null most methods here
     * return early.
     */
    private ProductBlock fieldGroup;
    /**
     * Required fields waiting to be marked in the field view; applyFields pushes them once
     * fieldGroup exists.
     */
    private List<FormField> fieldItems;
    /**
     * Quickbuy type chosen by the last price response; a quickbuy click passes it as the purchase
     * step.
     */
    private int quickbuyType;
    private View emptyView;
    private ViewGroup quickbuyContainer;
    private TextView progressText;
    private ServiceTask<ProductResponse> productLoadTask;
    /**
     * Purchase step of the latest validateProduct call, reused when the login or customer data
     * screen returns.
     */
    private int purchaseStep;
    View quickbuyButton;
    private ViewGroup customerConsentContainer;
    private TextView quickbuyFeeText;
    private View navigationGroup;
    /**
     * Optional argument copied into the cart item; the value "timetable" also enables the validity
     * hint dialog.
     */
    private String origin;
    /**
     * When true, the view starts invisible, the save-favorite dialog opens at once, and its
     * buttons pop the back stack.
     */
    private boolean embedded;
    /**
     * Identifies this product's item inside the cart request and price response; every lookup
     * through findProduct uses it.
     */
    String guid;
    /**
     * Set by updateProceedButton and sent to the tracker when the continue button is clicked.
     */
    private String trackingEvent;
    /**
     * Gates scheduleCartPriceUpdate and the button part of setInputEnabled, which both need the
     * view references.
     */
    private boolean isViewCreated = false;
    /**
     * Three states: null means read the stored preference, true shows the hint, false suppresses
     * it for this instance.
     */
    private Boolean showValidityHint = null;

    // Price handling
    private boolean firstPriceUpdate = true;
    /**
     * Marks that the reservation for the current price is done; applyCartPriceResponse resets it,
     * so a new price requires a new reservation.
     */
    boolean buyRequestDone = false;
    /**
     * True when the shared cart request already holds an item with this guid, that is, when an
     * existing cart item is being edited.
     */
    private boolean isChangeOnExistingProduct = false;
    /**
     * True once the user edits fields after the view is built; it stops onCreateView from
     * overwriting the fields with the shared cart item.
     */
    private boolean localChanges = false;
    /**
     * Becomes true at the end of the first buildProductView and is never reset, so only changes
     * made after that build count as local changes.
     */
    private boolean fieldsReady = false;

    /**
     * Price state: CURRENT while a request runs or the price is up to date, UPDATE_REQUIRED after
     * a change, FAILED after a failed request.
     */
    private static final int CART_PRICE_CURRENT = 0; // price request started or price up to date
    private static final int CART_PRICE_UPDATE_REQUIRED = 1;
    private static final int CART_PRICE_FAILED = 2; // last price request failed
    int cartPriceStatus = CART_PRICE_CURRENT;
    /**
     * Created on the fragment's creating thread and used only to debounce refreshRunnable.
     */
    private Handler handler = new Handler();
    /**
     * Debounced background price refresh posted by scheduleCartPriceUpdate; it asks for the
     * current price of the field values without starting checkout.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the refresh while hidden, when nothing changed, before the field view exists,
            // or for info-only products that have no price.
            if (!isVisible() || cartPriceStatus == CART_PRICE_CURRENT || fieldGroup == null || product == null || product.isInfoOnly()) {
                return;
            }

            // A newer field state supersedes an older request, so that request is cancelled.
            if (cartPriceTask != null) {
                cartPriceTask.cancel();
            }

            // price request mode: 0 normal, 2 anonymous quickbuy, -1 fields are not valid yet
            int requestMode = 0;
            // Checks for field errors without the flag that the click path passes; the result
            // decides the request mode below.
            boolean hasErrors = fieldGroup.hasErrors(false);

            // Always non-null here because fieldGroup was checked above; it also stores the item
            // in cartProduct.
            final CartItemInfo message = createCartProduct(false);
            if (message != null) {
                // Replaces cartPriceRequestBody with a fresh copy of the shared body before adding
                // the item, so items from earlier refreshes do not build up.
                copyCartPriceRequestBody();
                cartPriceRequestBody.getCart().addProduct(message);
                // Set to CURRENT before the request starts, so a field change during the request
                // sets UPDATE_REQUIRED again and triggers another refresh.
                cartPriceStatus = CART_PRICE_CURRENT;
                progressBar.setVisibility(View.VISIBLE);
                priceView.setVisibility(View.GONE);
                continueButton.setEnabled(false);
                if (quickbuyButton != null) {
                    quickbuyButton.setEnabled(false);
                }

                boolean anonQuickbuy = false;
                // Anonymous quickbuy mode requires valid fields, the backend switch, a
                // quickbuy-enabled product, a remember mode other than "none", and a session that
                // is NONE or ANONYMOUS.
                if (!hasErrors) {
                    if (!BackendConfig.getInstance().isAnonQuickbuyEnabled()) {
                        anonQuickbuy = false;
                    } else if (!product.isQuickbuyAllowed()) {
                        anonQuickbuy = false;
                    } else if ("none".equals(ServerTime.getRememberMode(getActivity()))) {
                        anonQuickbuy = false;
                    } else {
                        MobileShopAuthType type = MobileShopSession.getAuthType(getActivity());
                        anonQuickbuy = type == MobileShopAuthType.NONE || type == MobileShopAuthType.ANONYMOUS;
                    }
                }

                // Example: with field errors and a product that does not allow prices with errors,
                // the mode is -1; with no errors and a logged-in session, the mode stays 0.
                if (anonQuickbuy) {
                    requestMode = 2;
                } else if (!product.allowsPriceWithErrors() && hasErrors) {
                    requestMode = -1;
                }

                final PriceRequest request = new PriceRequest(mActivity, cartPriceRequestBody, requestMode);
                // The fragment is the error listener, so HTTP errors reach onErrorOccured.
                cartPriceTask = new ServiceTask(mActivity, mActivity, ProductFragment.this) {
                    @Override
                    protected void onSuccess(Object response) {
                        final CartPriceResponse priceResponse = (CartPriceResponse) response;
                        applyCartPriceResponse(priceResponse);
                    }

                    @Override
                    protected void onFinished() {
                        if (cartPriceTask == this) {
                            cartPriceTask = null;
                            progressBar.setVisibility(View.GONE);
                            priceView.setVisibility(View.VISIBLE);
                        }
                        super.onFinished();
                    }

                    @Override
                    protected void onStarted() {
                        super.onStarted();
                    }

                    @Override
                    protected void onError(ResponseWrapper wrapper) {
                        // The FAILED state makes onStart schedule a new request the next time the
                        // fragment starts.
                        cartPriceStatus = CART_PRICE_FAILED;
                        super.onError(wrapper);
                    }
                }.execute(request);
                return;
            }

            // Reached only when createCartProduct returned null.
            LogCat.e(TAG, "preValidateProduct: message=" + message);
        }
    };

    /**
     * Toggled by the ticket inspection callbacks; while true, preValidateProduct shows a dialog
     * instead of buying.
     */
    private boolean ticketInspectionInProgress = false;
    /**
     * Set while values are written into the fields by code, so onFieldChanged ignores those
     * changes.
     */
    private boolean updatingFields = false;
    /**
     * Read from the shared cart context in onCreate and set after a successful login;
     * requiresLogin uses it for anonymous sessions.
     */
    private boolean loginAccepted = false;

    public ProductFragment() {}

    public ProductFragment(CartContextProvider context) {
        super(context);
    }

    /**
     * Writes the product id and guid into the arguments, which onCreate reads in its first branch.
     */
    public ProductFragment(CartContextProvider provider, long productId, String guid) {
        super(provider);

        initArguments().putLong("product_id", productId);
        initArguments().putString(EXTRA_GUID, guid);
    }

    /**
     * The favorite goes into the arguments as a Parcelable, which selects the favorite branch in
     * onCreate.
     */
    public ProductFragment(CartContextProvider provider, Favorite favorite) {
        super(provider);
        initArguments().putParcelable("favorite", favorite);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        errorHandler = new NotFoundErrorHandler(getActivity(), getEosFragmentManager(), getConFragment());

        final Bundle arguments = getArguments();

        // State is restored before the arguments are read, so the argument branches can skip
        // overwriting cartProduct on recreation.
        if (savedInstanceState != null) {
            purchaseStep = savedInstanceState.getInt(EXTRA_QUICKBUY_TYPE, PURCHASE_STEP_DETAILS);
            cartContext = savedInstanceState.getParcelable(EXTRA_QUICKBUY_CONTEXT);
            cartProduct = savedInstanceState.getParcelable(STATE_CART_PRODUCT);
            localChanges = savedInstanceState.getBoolean(EXTRA_LOCAL_CHANGES);
        }

        // Argument branches are tried in a fixed order and only the first match is used; each sets
        // product, relationProduct or both.
        if (arguments != null) {
            // init product fields
            if (arguments.containsKey("origin")) {
                origin = arguments.getString("origin");
            }
            if (arguments.containsKey("product_id")) {
                final long productId = arguments.getLong("product_id");

                // The cart item from the arguments only applies on first creation; on recreation
                // the saved cartProduct wins.
                if (savedInstanceState == null) {
                    final String cartProduct = arguments.getString(EXTRA_CART_PRODUCT);
                    if (cartProduct != null) {
                        this.cartProduct = GsonHolder.getGson().fromJson(cartProduct, CartItemInfo.class);
                    }
                }

                Product product = ManifestCleaner.getProduct(getActivity().getApplicationContext(), productId);
                // For a relation product, product stays null and onCreateView loads the product
                // remotely; if the relation is also null, both stay null and onCreateView logs an
                // error.
                if (product.hasRelation()) {
                    if (product.getRelationProduct() != null) {
                        this.relationProduct = product.getRelationProduct();
                    }
                } else {
                    this.product = product;
                }
                guid = arguments.getString(EXTRA_GUID);
            } else if (arguments.containsKey("favorite")) {
                favorite = arguments.getParcelable("favorite");
                // Non-relational favorites resolve their product locally; the stored cart JSON
                // restores the field values.
                if (favorite != null && !favorite.isRelational()) {
                    this.product = ManifestCleaner.getProduct(getActivity(), favorite.getProductId());
                }

                if (savedInstanceState == null) {
                    cartProduct = GsonHolder.getGson().fromJson(favorite.getCartProductJson(), CartItemInfo.class);
                }
            } else if (arguments.getLong(EXTRA_FAVOURITE_ID, -1L) != -1L) {
                long favoriteId = arguments.getLong(EXTRA_FAVOURITE_ID, -1L);
                favorite = new FavoriteDao(getContext(), DatabaseProvider.getInstance(getContext()))
                        .getFavoriteById(favoriteId);
                if (favorite != null) {
                    if (savedInstanceState == null) {
                        cartProduct = GsonHolder.getGson().fromJson(arguments.getString(EXTRA_CART_PRODUCT), CartItemInfo.class);
                    }

                    this.product = ManifestCleaner.getProduct(getActivity(), favorite.getProductId());
                }
            } else if (arguments.getParcelable(EXTRA_CART_PRODUCT) != null) {
                // For relation items only the cart item is kept, and onCreateView rebuilds
                // relationProduct from its "ref" and "path" parameters when the item is in the
                // shared cart.
                final CartItemInfo cartItem = arguments.getParcelable(EXTRA_CART_PRODUCT);
                if (!cartItem.isRelationProduct()) {
                    product = ManifestCleaner.getProduct(getActivity(), cartItem.getProductId());
                }
                if (savedInstanceState == null) {
                    this.cartProduct = cartItem;
                }
                // Clearing guid makes the guid block below take the saved or a new random one.
                guid = null;
            } else if (arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.PRODUCT") != null) {
                final RenteroLibraryProduct libProduct = (RenteroLibraryProduct) arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.PRODUCT");
                baseProduct = libProduct;
                final LibraryProductResolver resolver = new LibraryProductResolver(mActivity, libProduct);
                // Only products the resolver finds locally are used; otherwise product stays null
                // and only an error is logged.
                if (resolver.isLocalProduct()) {
                    this.product = resolver.getProduct();
                    if (savedInstanceState == null) {
                        cartProduct = libProduct.getCartProduct(product.getId(), resolver.getProductConfig());
                    }
                    showValidityHint = null;
                } else {
                    LogCat.e(TAG, "RenteroLibraryProduct \"" + libProduct.getProductIdentifier() + "\" is not a local product");
                }

            } else if (arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT") != null) {
                final RenteroLibrarySimpleProduct libProduct = (RenteroLibrarySimpleProduct) arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT");
                baseProduct = libProduct;
                final SimpleProductResolver resolver = new SimpleProductResolver(mActivity, libProduct.getIdentifier());
                if (resolver.isLocalProduct()) {
                    this.product = resolver.getProduct();
                    if (savedInstanceState == null) {
                        cartProduct = resolver.getResult().getCartProduct();
                    }
                    showValidityHint = null;

                } else {
                    LogCat.e(TAG, "RenteroLibrarySimpleProduct \"" + libProduct.getIdentifier() + "\" is not a local product");
                }
            } else if (arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT_PRODUCT") != null) {
                // Supplies both the relation and its resolved product, so no remote load is
                // needed.
                final RenteRoMobileShopRelationProduct product = (RenteRoMobileShopRelationProduct) arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT_PRODUCT");
                this.relationProduct = new RelationProduct(product);
                this.product = product.getProduct();
            } else if (arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT") != null) {
                this.relationProduct = (RelationProduct) arguments.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT");
            } else {
                LogCat.e(TAG, TAG
                        + " needs an Argument with key \"product_id\" which has a productId or or an Argument with the key \"de.rendavia.mticket.RenteroLibrary.PRODUCT\" which has a "
                        + RenteroLibraryProduct.class.getSimpleName() + " object");
            }

            // On first creation a random UUID is used; on recreation the saved guid is kept, so
            // the item keeps matching the same cart entry.
            if (guid == null) {
                if (savedInstanceState != null) {
                    guid = savedInstanceState.getString(EXTRA_GUID);
                } else {
                    guid = UUID.randomUUID().toString();
                }
            }

            // Stores the product's category as the selected one, only for categories with a level
            // above 0 and only on first creation.
            if (product != null && savedInstanceState == null) {
                final Category category = product.getCategory();
                if (category != null && category.getLevel() > 0) {
                    MobileShopPrefs.put(getContext(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID,
                            Integer.valueOf(category.getId()));
                }
            }
        } else {
            LogCat.e(TAG, TAG
                    + " needs an Argument with key \"product_id\" which has a productId or or an Argument with the key \"de.rendavia.mticket.RenteroLibrary.PRODUCT\" which has a "
                    + RenteroLibraryProduct.class.getSimpleName() + " object");
        }

        // Uses the container's shared context, not the quickbuy copy, which may still be null
        // here.
        loginAccepted = super.getConFragment().getCartContext().isLoginAccepted();
        setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BackendConfig.getInstance();
            Backend.getChangeDetectionMode();
        }

        quickbuyHelper = new AvailabilityChecker(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = rootView;
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_product, container, false);
            if (!v.isInEditMode()) {
                // An embedded fragment stays invisible; only the save-favorite dialog is shown.
                if (embedded) {
                    v.setVisibility(View.INVISIBLE);
                }

                rootView = v;
                // get reference to view objects
                priceView = (TextView) v.findViewById(R.id.rentero_navigation_price);
                scrollView = (ScrollView) v.findViewById(R.id.rentero_product_parent_view);
                productInflationArea = (ViewGroup) v.findViewById(R.id.rentero_product_inflation_area);
                navigationGroup = v.findViewById(R.id.grp_navigation);
                quickbuyContainer = (ViewGroup) v.findViewById(R.id.eos_quickcheckout_container);
                continueButton = (Button) v.findViewById(R.id.btn_continue);
                continueButton.setOnClickListener(this);
                emptyView = v.findViewById(R.id.empty);
                progressText = (TextView) v.findViewById(R.id.rentero_progressbar_big_text);
                quickbuyFeeText = (TextView) v.findViewById(R.id.quickbuy_fee_text);
                customerConsentContainer = (ViewGroup) v.findViewById(R.id.quickcheckout_customer_consent);
            }
        }


        // If the shared cart request already contains this guid, the fragment edits that item and,
        // without local edits, adopts the shared item and its price response.
        CartPriceRequestBody cartPriceRequestBody = getCartPriceRequestBody();
        if (cartPriceRequestBody != null) {
            CartItemInfo item = cartPriceRequestBody.getCart().findProduct(guid);
            isChangeOnExistingProduct = item != null;
            if (!localChanges && isChangeOnExistingProduct) {
                cartProduct = item;
                cartPriceResponse = getCartPriceResponse();
                // Rebuilds the relation from the stored "ref" and "path" parameters so later cart
                // items carry them again.
                if (cartProduct.isRelationProduct()) {
                    relationProduct = new RelationProduct(cartProduct.getRelationParameters().get("ref"),
                            cartProduct.getRelationParameters().get("path"));
                }
            }
        } else {
            isChangeOnExistingProduct = false;
        }


        if (product != null) {
            emptyView.setVisibility(View.GONE);
            // The validity hint only applies when the fragment was opened from the timetable and
            // the product defines a validity.
            if ("timetable".equals(origin)) {
                if (product != null && product.getValidity() != null) {


                    final DateSliderModel dateSlider =
                            DateSliderModel.create(
                                    product.getValidity(),
                                    getContext(),
                                    true);
                    dateSlider.setDateProvider(new DateProvider(getActivity()));

                    dateSlider.update();

                    if (showValidityHint == null) {
                        // Defaults to true when the preference was never written.
                        showValidityHint = PreferenceUtils.getBoolean(
                                getActivity().getApplicationContext(),
                                MobileShopPrefKey.SHOW_VALIDITY_HINT,
                                true);
                    }

                    String startTime = dateSlider.getStartType();
                    int minutes2 = dateSlider.getMinutes();
                    int hours2 = dateSlider.getHours();

                    if (startTime != null && showValidityHint && product.showsValidityHint()) {
                        // Shows the hint when the start type is the first literal, or the second
                        // literal with both hours and minutes at 0; the dialog button turns it off
                        // for good.
                        if (startTime.equals("Sofort") || (startTime.equals("Tag") && minutes2 == 0 && hours2 == 0)) {

                            ErrorDialog.createErrorBuilder(mActivity)
                                    .setTitle(R.string.validity_hint_title)
                                    .setMessage(product.getValidityHint())
                                    .setNegativeButton(R.string.validity_button,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    PreferenceUtils.put(
                                                            getActivity().getApplicationContext(),
                                                            MobileShopPrefKey.SHOW_VALIDITY_HINT,
                                                            Boolean.valueOf(false));
                                                }
                                            })
                                    .show();
                            // Stops the dialog from reappearing when this view is created again.
                            showValidityHint = false;
                        }
                    }

                }
            }

            // The field view is built only once per fragment; updatingFields hides the build's
            // field callbacks while an existing cart item is being edited.
            if (fieldGroup == null) {
                if (isChangeOnExistingProduct) {
                    updatingFields = true;
                }
                if (product != null) {
                    buildProductView(product);
                } else {
                    buildProductView(productResponse);
                }
                updatingFields = false;
            }

            // A new product starts with an empty item; an existing one is written into the fields.
            if (cartProduct == null) {
                cartProduct = new CartItemInfo();
            } else {
                applyCartProduct(cartProduct);
            }
            // The origin is set on the item and applied again, so the field view carries it too.
            if (origin != null) {
                cartProduct.setOrigin(origin);
                applyCartProduct(cartProduct);
            }
            // A simple library product's preset values apply until the user changes a field.
            if (!localChanges && baseProduct instanceof RenteroLibrarySimpleProduct) {
                applyCartProduct(baseProduct.getCartProduct(product.getId()));
            }

            // An opened favorite whose field view reports changes is saved again at once.
            if (favorite != null && fieldGroup.hasFavoriteChanges()) {
                saveFavorite(favorite);
            }

            LogCat.v(TAG, "initPrice");
            BigDecimal price = null;
            String priceCurrency = "";
            CartPriceResponse response;
            // Price source order: the shared response, then this fragment's own response if its
            // hash matches the shared request body (or there is none), else no price. Example: own
            // hash "A" against shared hash "B" yields no price and an empty price text.
            if (getCartPriceResponse() != null) {
                response = getCartPriceResponse();
                LogCat.v(TAG, "initPrice using global getCartPriceResponse=" + response);
            } else if (cartPriceResponse != null) {
                if ((getCartPriceRequestBody() == null || cartPriceResponse.getCartHash().equals(getCartPriceRequestBody().getCartHash()))) {
                    response = cartPriceResponse;
                    LogCat.v(TAG, "initPrice using existing mTempCartPriceResponse=" + cartPriceResponse);
                } else {
                    LogCat.w(TAG, "initPrice existing mTempCartPriceResponse ist outdated=" + cartPriceResponse);
                    response = null;
                }
            } else {
                LogCat.v(TAG, "initPrice non existing Response");
                response = null;
            }

            if (response != null) {
                CartItemInfo myCartProd = response.getCart().findProduct(guid);
                if (myCartProd != null) {
                    price = myCartProd.getPrice();
                    priceCurrency = myCartProd.getCurrency();
                }
            }

            updatePriceText(price, priceCurrency);

            // Restored last, so saved user input overrides the values applied above.
            if (savedInstanceState != null) {
                fieldGroup.restoreState(savedInstanceState);
            }


        } else if (relationProduct != null) {
            // The empty view shows a loading text until loadRelationProduct finishes.
            emptyView.setVisibility(View.VISIBLE);
            progressText.setText(R.string.progress_product_load);
            loadRelationProduct(relationProduct);
        } else {
            emptyView.setVisibility(View.GONE);
            LogCat.e(TAG, "onCreateView: product == null and relation == null");
        }

        // Also runs with a null product, which hides the navigation until a product is loaded.
        updateBuyButtons(product);
        applyFields();

        LogCat.v(TAG, "onCreateView mIsChangeOnExistingProduct=" + isChangeOnExistingProduct);
        // A new product's continue button stays disabled until applyCartPriceResponse enables it;
        // an edited cart item can continue at once.
        continueButton.setEnabled(isChangeOnExistingProduct);

        isViewCreated = true;

        // Uses product without a null check, so embedded mode needs a resolved product.
        if (embedded) {
            showSaveFavoriteDialog(product.getName());
        }

        return v;
    }

    /**
     * Loads a relation product from its ref and path. Customer-group field values from an earlier
     * relation step are sent with the query. The response holds either a final product or another
     * relation layout.
     */
    private void loadRelationProduct(RelationProduct relation) {
        final RelationQuery dataProvider = new RelationQuery();
        dataProvider.setRef(relation.getRef());
        dataProvider.setPath(relation.getPath());
        // Field views only exist when an earlier relation step built them, so the first query
        // carries no customer fields.
        if (fieldsManager != null) {
            final List<LayoutFieldView> fields = fieldsManager.getFieldViews();

            final Map<String, String> customerFields = new HashMap<String, String>();
            for (LayoutFieldView field : fields) {

                if ("customer".equals(field.getField().getDefinition().getGroup())) {
                    customerFields.put(field.getField().getKey(),
                            field.getField().getValue());
                }
            }

            dataProvider.setCustomerFields(customerFields);
        }

        final RelationProductRequest provider = new RelationProductRequest(mActivity, dataProvider);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (priceView != null) {
            priceView.setVisibility(View.GONE);
        }

        productLoadTask = new ServiceTask(mActivity, mActivity, this) {
            @Override
            protected void onSuccess(Object response) {
                final ProductResponse productResponse = (ProductResponse) response;

                ProductFragment.this.productResponse = productResponse;
                ProductFragment.this.product = productResponse.getProduct();
                // A product in the response is final and gets normal buy buttons; otherwise the
                // response's own blocks are shown and continue loads the next relation level.
                if (product != null) {
                    if (priceView != null) {
                        priceView.setVisibility(View.VISIBLE);
                    }

                    buildProductView(product);
                    updateBuyButtons(product);
                } else {
                    // There seems to be another relation product (again).
                    buildProductView(ProductFragment.this.productResponse);
                    updateRelationButtons(ProductFragment.this.productResponse);
                }

                // When an existing cart item is edited, its values are written into the newly
                // built fields.
                if (isChangeOnExistingProduct && cartProduct != null) {
                    applyCartProduct(cartProduct);
                }
                // Recomputes the favorite menu items, which depend on product and relationProduct.
                mActivity.invalidateOptionsMenu();
            }

            @Override
            protected void onFinished() {
                // Only the newest load task resets the loading UI.
                if (productLoadTask == this) {
                    productLoadTask = null;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (priceView != null) {
                        priceView.setVisibility(View.VISIBLE);
                    }
                    emptyView.setVisibility(View.GONE);
                }
                super.onFinished();
            }
        }.execute(provider);
    }

    /**
     * @param product Must not be null
     */
    @SuppressWarnings("ConstantConditions")
    private void buildProductView(final ProductLayout product) {
        // Clears earlier fields, then builds a BlockManager and root ProductBlock from the
        // layout's blocks. progressBar is first assigned here, so price code may only run after a
        // build.
        productInflationArea.removeAllViews();
        fieldsManager = new BlockManager(this, productInflationArea, false);
        fieldsManager.setBlocks(product.getBlocks());
        fieldGroup = new ProductBlock(getActivity(), fieldsManager.getRootBlock(), product.getId(), this);
        fieldsReady = true;
        priceView = (TextView) rootView.findViewById(R.id.rentero_navigation_price);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
    }

    private void applyCartProduct(CartItemInfo cartProduct) {
        // Does nothing before the field view exists; onCreateView applies the item later.
        if (cartProduct == null || fieldGroup == null) {
            return;
        }

        updatingFields = true;
        // Serializes the item to a JSON tree with the shared Gson instance, so field values match
        // the item's JSON names.
        JsonObject jsonObject = (JsonObject) GsonHolder.getGson().toJsonTree(cartProduct);
        fieldGroup.applyValues(jsonObject);

        updatingFields = false;
    }

    /**
     * Enables or disables the continue button, e.g. after an error of a request.
     */
    public final void setButtonEnabled(boolean enabled) {
        continueButton.setEnabled(enabled);
    }

    /**
     * Hides navigation for a missing or info-only product. Otherwise the label comes from the
     * shared response when editing a cart item, or PRODUCT_LOAD when no price exists yet; quickbuy
     * stays hidden until a price response offers it.
     */
    private void updateBuyButtons(final Product product) {
        if (product == null || product.isInfoOnly()) {
            navigationGroup.setVisibility(View.GONE);
        } else {
            navigationGroup.setVisibility(View.VISIBLE);
            CartContext cartContext = getConFragment().getCartContext();
            updateProceedButton(isChangeOnExistingProduct && cartContext.getCartPriceResponse() != null
                    ? determineNextStep(PURCHASE_STEP_DETAILS, cartContext.getCartPriceResponse(), cartContext)
                    : DetermineNextStep.PRODUCT_LOAD);
            continueButton.setVisibility(View.VISIBLE);
            quickbuyContainer.setVisibility(View.GONE);
            customerConsentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a relation-step button when the response has blocks, or the normal summary label when
     * it has none; the button is enabled because no price is needed to load the next level.
     */
    private void updateRelationButtons(ProductResponse response) {
        if (response == null) {
            navigationGroup.setVisibility(View.GONE);
            return;
        }
        navigationGroup.setVisibility(View.VISIBLE);
        updateProceedButton(response.getBlocks() != null
                ? DetermineNextStep.PRODUCT_LOAD_RELATION : DetermineNextStep.PRODUCT_LOAD);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setEnabled(true);
        if (quickbuyButton != null) {
            quickbuyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only the first start takes the cart's auth type; later starts compare against the value
        // saved in onPause.
        if (authType == null) {
            authType = getCartAuthType();
        }
        // Example: a login elsewhere changes the session from NONE to a logged-in type, so the
        // price is marked stale and requested again.
        if (authType != null && authType != MobileShopSession.getAuthType(getContext())) {
            cartPriceStatus = CART_PRICE_UPDATE_REQUIRED;
        }

        // Reuses this fragment's own response only when its hash still matches the shared request
        // body; a mismatch means the cart changed elsewhere.
        if (cartPriceResponse != null && cartPriceResponse.getCartHash() != null) {
            if (getCartPriceRequestBody() == null || cartPriceResponse.getCartHash().equals(getCartPriceRequestBody().getCartHash())) {
                LogCat.v(TAG, "onStart reusing mTempCartPriceResponse");
                applyCartPriceResponse(cartPriceResponse);
            } else {
                cartPriceStatus = CART_PRICE_UPDATE_REQUIRED;
                LogCat.w(TAG, "onStart mTempCartPriceResponse outdated");
            }
        }

        // Schedules a refresh when the price is stale or failed, or when no hashed response
        // exists.
        if (cartPriceStatus != CART_PRICE_CURRENT || cartPriceResponse == null || cartPriceResponse.getCartHash() == null) {
            scheduleCartPriceUpdate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fieldGroup != null) {
            fieldGroup.onResume();
            // Pending field permission requests can only run while resumed.
            requestRequiredPermissionsNow();
        }
        // Delivers results that onActivityResult deferred while the fragment was not resumed.
        replayDeferredActivityResults();
    }

    @Override
    public void onPause() {
        if (fieldGroup != null) {
            fieldGroup.onPause();
        }

        // Captured so onStart can detect an auth change made while paused.
        authType = MobileShopSession.getAuthType(getContext());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // purchaseStep, the quickbuy context, the cart item and the guid are saved so onCreate can
        // restore the flow.
        outState.putParcelable(STATE_CART_PRODUCT, cartProduct);
        outState.putBoolean(EXTRA_LOCAL_CHANGES, localChanges);
        outState.putString(EXTRA_GUID, guid);
        outState.putInt(EXTRA_QUICKBUY_TYPE, purchaseStep);
        outState.putParcelable(EXTRA_QUICKBUY_CONTEXT, cartContext);
        if (fieldGroup != null) {
            fieldGroup.saveState(outState);
        }
    }

    @Override
    public void onStop() {
        // Drops a pending refresh so no price request starts after stop; onStart schedules it
        // again if needed.
        handler.removeCallbacks(refreshRunnable);

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Removes the view from its ViewManager parent so the same rootView can be attached again;
        // if the parent is not a ViewManager, the reference is dropped and the next onCreateView
        // inflates anew.
        if (rootView != null) {
            isViewCreated = false;
            final ViewParent parent = rootView.getParent();
            if (parent instanceof ViewManager) {
                ((ViewManager) parent).removeView(rootView);
            } else {
                rootView = null;
            }
        }

        // A cancelled request leaves the price stale, so UPDATE_REQUIRED makes onStart request it
        // again.
        if (cartPriceTask != null) {
            cartPriceTask.cancel();
            cartPriceStatus = CART_PRICE_UPDATE_REQUIRED;
        }

        fieldItems = null;

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        // Registers before the base attach so onResourceLoaded can update the quickbuy icon once
        // it loads.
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
        if (productObserver != null) {
            productObserver.unregister(getContext(), this);
        }

        if (fieldGroup != null) {
            fieldGroup.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while not resumed are stored and handled later in onResume.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            return;
        }

        // After a login, the login fragment's price body and response are handled with the stored
        // purchaseStep, so the purchase continues where it paused.
        if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                loginAccepted = true;
                super.getConFragment().getCartContext().setLoginAccepted(loginAccepted);

                // Save and reuse received (new) cart prices.
                final CartPriceRequestBody requestBody = data.getParcelableExtra(LoginFragment.EXTRA_CART_PRICE_REQUEST_BODY);
                final CartPriceResponse response = data.getParcelableExtra(LoginFragment.EXTRA_CART_PRICE_RESPONSE);
                handleCartPriceResponse(purchaseStep, requestBody, response);
            }
        } else if (requestCode == REQUEST_CODE_CUSTOMER_DATA) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    final String authAnonUsername = data.getExtras().getString("customerUsername");
                    if (authAnonUsername != null && authAnonUsername.length() > 0) {
                        MobileShopSession.setUsername(getActivity(), authAnonUsername);
                    }
                }

                // Clears the response so preValidateProduct goes straight to validateProduct and a
                // new price request picks up the customer data.
                cartPriceResponse = null;
                preValidateProduct(purchaseStep);
            }
        } else if (requestCode == REQUEST_CODE_PAY && resultCode == Activity.RESULT_OK && cartContext != null) {
            final Bundle args = new Bundle();
            putBuyData(this, createBuyRequest(cartContext), args);
            data.putExtra(BuyFragment.EXTRA_EXTRAS, args);
        }

        // Every result is also forwarded to the field view.
        if (fieldGroup != null) {
            fieldGroup.onActivityResult(requestCode, resultCode, data);
        } else {
            LogCat.e(TAG, "onActivityResult: field handler is not initialized");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFieldActivityResult(FieldItem field, int requestCode, int resultCode, Intent data) {
        if (fieldGroup != null) {
            fieldGroup.onFieldActivityResult(field, requestCode, resultCode, data);
        }

        super.onFieldActivityResult(field, requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Favorites need the backend feature, a non-info, non-"relational", favorable product and
        // no relation. Save only appears for an opened favorite; add appears whenever favorites
        // apply.
        boolean addFavoritesEnabled = BackendConfig.getInstance().isFavoritesEnabled() && relationProduct == null && product != null && !product.isInfoOnly()
                && !"relational".equals(product.getType())
                && product.isFavorable();
        MenuItem saveFavorite = menu.findItem(R.id.action_favorite_save);
        if (saveFavorite != null) {
            saveFavorite.setVisible(addFavoritesEnabled && favorite != null);
        }
        MenuItem addFavorite = menu.findItem(R.id.action_favorite_add);
        if (addFavorite != null) {
            addFavorite.setVisible(addFavoritesEnabled);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_favorite_save) {
            saveFavorite(favorite);
            showFavoriteSavedMessage(favorite.getName());
            return true;
        } else if (id == R.id.action_favorite_add) {
            showSaveFavoriteDialog(product.getName());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // A quickbuy click uses quickbuyType (1 or 2) as the purchase step; continue uses the
        // details step.
        if (quickbuyButton != null && quickbuyButton.getId() == id) {

            preValidateProduct(quickbuyType);
            TrackerRegistry.getTracker().trackButtonEvent("ticketConfiguration.quickCheckout");
        } else if (id == R.id.btn_continue) {
            TrackerRegistry.getTracker().trackButtonEvent(trackingEvent);

            // Continues to checkout when a cart item or a final loaded product exists; otherwise
            // continue loads the next relation level.
            if (cartProduct != null || productResponse.getProduct() != null) {
                preValidateProduct(PURCHASE_STEP_DETAILS);
            } else {
                loadRelationProduct(relationProduct);
            }
        }
    }

    @Override
    public final void onFieldChanged(LayoutFieldView field) {
        // Changes written by code are ignored.
        if (updatingFields) {
            return;
        }
        // Only changes after the first field build count as user edits.
        if (fieldsReady) {
            localChanges = true;
        }

        scheduleCartPriceUpdate();
    }

    @Override
    public void notifyFieldPermissionRequired(String requestId) {
        super.notifyFieldPermissionRequired(requestId);
        // Requests permissions now if resumed; otherwise onResume does it.
        if (isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    /**
     * Marks the price stale and restarts a 100 ms timer, so several changes in a row start only
     * one request. Example: three field edits 40 ms apart lead to one request 100 ms after the
     * last edit.
     */
    private void scheduleCartPriceUpdate() {
        cartPriceStatus = CART_PRICE_UPDATE_REQUIRED;
        if (isViewCreated) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 100L);
        }
    }

    private void copyCartPriceRequestBody() {
        // Without a cart, this guid's item is removed from the shared body before copying, so the
        // added item does not sit next to an older version.
        CartPriceRequestBody requestBodyCopyPrice = getCartPriceRequestBody();
        if (!BackendConfig.getInstance().isCartEnabled()) {
            requestBodyCopyPrice.getCart().removeProduct(guid);
        }
        // Copies through a Parcel so changes to the copy do not reach the shared body; the parcel
        // is recycled after use.
        Parcel parcel = Parcel.obtain();
        cartPriceRequestBody = ParcelUtils.copy(parcel, requestBodyCopyPrice, CartPriceRequestBody.class.getClassLoader());
        parcel.recycle();
    }

    /**
     * Checks in order: initialization, ticket inspection, field errors, pending required fields,
     * then a similar-purchase confirmation, and only then calls validateProduct. Each failed check
     * stops the purchase and shows the reason.
     */
    private void preValidateProduct(final int purchaseStep) {
        if (fieldGroup == null || product == null || product.isInfoOnly()) {
            LogCat.e(TAG, "preValidateProduct: not initialized: " + fieldGroup + " " + product + " " + (product != null && product.isInfoOnly()));
            return;
        }

        if (ticketInspectionInProgress) {
            InfoDialog.createInfoDialog(mActivity).setMessage(R.string.dialog_ticket_inspection_in_progress_buy).setTitle(R.string.dialog_ticket_inspection_in_progress_title).create().show();
            return;
        }

        if (fieldGroup.hasErrors(true)) {
            ViewUtils.scrollToErrorField(fieldGroup, scrollView);
            return;
        }

        // Required fields from the last price response are marked in the view before any purchase
        // is attempted.
        if (collectPendingFields(cartPriceResponse).size() > 0) {
            // There are pending fields.
            setFields(collectPendingFields(cartPriceResponse));
            ViewUtils.scrollToErrorField(fieldGroup, scrollView);
            return;
        }

        // Without a price response no similar-purchase data exists, so validation starts directly.
        if (cartPriceResponse == null) {
            final CartItemInfo cartProduct = createCartProduct(false);
            validateProduct(cartProduct, purchaseStep);
            return;
        }

        // Confirmation to buy similar products still neccessary:

        CartItemInfo cartItemInfo = cartPriceResponse.getCart().findProduct(guid);
        // The server flags a similar earlier purchase that needs confirming; the dialog offers to
        // buy anyway, view existing tickets, or go back to change the product.
        if (cartItemInfo.hasSimilarPurchase() && !cartItemInfo.isSimilarPurchaseConfirmed()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_similar_purchase_title);
            builder.setMessage(R.string.dialog_similar_purchase_confirmation);
            // Buying anyway validates a newly built item from the current fields.
            builder.setNeutralButton(getActivity().getString(R.string.dialog_similar_purchase_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cartPriceResponse.getCart().findProduct(guid).getSimilarPurchaseHash();

                    CartItemInfo proposedCartItem = createCartProduct(false);
                    proposedCartItem.getSimilarPurchaseData();
                    proposedCartItem.getSimilarPurchaseHash();

                    validateProduct(proposedCartItem, purchaseStep);
                }
            });

            builder.setPositiveButton(getActivity().getString(R.string.dialog_similar_purchase_show_existing), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Looks up an external ticket list intent for this backend; without one, or
                    // when no activity can handle it, the app's own ticket list is shown.
                    final Intent intent = LibraryManager.getIntentExtra("de.rendavia.mticket.RenteroLibrary.TICKETLIST." + BackendConfig.getInstance().getBackendId());
                    if (intent != null ? !openIntentIfPossible(intent) : true) {
                        // No intent or no application to handle it: show our own ticket list.
                        if (getTargetFragment() instanceof TicketListFragment) {
                            getEosFragmentManager().popBackStack();
                            return;
                        }
                        getEosFragmentManager().showFragment(new TicketListHostFragment(), new Bundle(), TicketListHostFragment.TAG);
                    }
                }
            });

            // An empty listener: the dialog just closes so the user can change the product.
            builder.setNegativeButton(getActivity().getString(R.string.dialog_similar_purchase_change_product), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.create().show();
        } else {
            final CartItemInfo cartProduct = createCartProduct(false);
            validateProduct(cartProduct, purchaseStep);
        }
    }


    /**
     * Builds the checkout request from a copy of the shared body plus the item. The steps are an
     * optional reservation, the login check, then reuse of a current price or a mode 1 price
     * request; each result goes to handleCartPriceResponse.
     */
    private void validateProduct(CartItemInfo cartProd, final int purchaseStep) {
        if (cartProd == null) {
            LogCat.w(TAG, "validateProduct: cartProd == null");
            return;
        }

        copyCartPriceRequestBody();
        cartPriceRequestBody.getCart().addProduct(cartProd);

        // Products that need a reservation get one before pricing; both buttons stay disabled
        // until it finishes.
        if (product.requiresReservation() && !buyRequestDone) {
            continueButton.setEnabled(false);
            if (quickbuyButton != null) {
                quickbuyButton.setEnabled(false);
            }
            final ReservationRequest request = new ReservationRequest(getActivity(), cartPriceRequestBody.getCart().findProduct(guid));

            new ServiceTask(getActivity(), mActivity, mActivity) {
                @Override
                protected void onSuccess(Object response) {
                    final ReservationResponse reservationResponse = (ReservationResponse) response;
                    // The reservation's relation parameters go into both the stored response item
                    // and the request item, so the next steps use them.
                    if (cartPriceResponse != null) {
                        cartPriceResponse.getCart().findProduct(guid).setRelationParameters(reservationResponse.getCartItem().getRelationParameters());
                    }
                    cartPriceRequestBody.getCart().findProduct(guid).setRelationParameters(reservationResponse.getCartItem().getRelationParameters());
                    // Marks the reservation done so the next validateProduct call goes past this
                    // branch.
                    buyRequestDone = true;
                    validateProduct(cartProduct, purchaseStep);
                }

                @Override
                protected void onFinished() {
                    continueButton.setEnabled(true);
                    if (quickbuyButton != null) {
                        quickbuyButton.setEnabled(true);
                    }
                    super.onFinished();
                }
            }.execute(request);
            return;
        }

        // Stored so the login and customer data results can continue with the same step.
        this.purchaseStep = purchaseStep;
        if (requiresLogin(purchaseStep)) {
            // The login screen gets the prepared request body; its result comes back through
            // onActivityResult with REQUEST_CODE_LOGIN.
            final Fragment fCredentials = new LoginFragment(getConFragment(), cartPriceRequestBody);
            fCredentials.setTargetFragment(this, REQUEST_CODE_LOGIN);
            getEosFragmentManager().addFragment(fCredentials, LoginFragment.TAG);
            return;
        }

        // A response is reused only when no request is running and no change happened since it
        // arrived.
        if (cartPriceResponse != null && cartPriceTask == null && cartPriceStatus == CART_PRICE_CURRENT) {
            handleCartPriceResponse(purchaseStep, cartPriceRequestBody, cartPriceResponse);
            return;
        }

        final CartPriceRequestBody requestBody = cartPriceRequestBody;
        if (cartPriceTask != null) {
            cartPriceTask.cancel();
        }
        // Set before sending, so a field change during the request marks it stale again.
        cartPriceStatus = CART_PRICE_CURRENT;
        progressBar.setVisibility(View.VISIBLE);
        priceView.setVisibility(View.GONE);
        // The argument is a loading flag: true disables the buttons, back navigation and fields
        // until onFinished passes false.
        setInputEnabled(true);

        // Mode 1 is used here at checkout, while the background refresh uses 0, 2 or -1.
        final PriceRequest request = new PriceRequest(getActivity(), requestBody, 1);
        cartPriceTask = new ServiceTask(getActivity(), mActivity, this) {
            @Override
            protected void onSuccess(Object response) {
                final CartPriceResponse priceResponse = (CartPriceResponse) response;
                applyCartPriceResponse(priceResponse);
                handleCartPriceResponse(purchaseStep, requestBody, priceResponse);
            }

            @Override
            protected void onFinished() {
                if (cartPriceTask == this) {
                    cartPriceTask = null;
                    setInputEnabled(false);
                    progressBar.setVisibility(View.GONE);
                    priceView.setVisibility(View.VISIBLE);
                }
                super.onFinished();
            }

            @Override
            protected void onError(ResponseWrapper wrapper) {
                cartPriceStatus = CART_PRICE_FAILED;
                super.onError(wrapper);
            }
        }.execute(request);
    }


    private boolean openIntentIfPossible(Intent intent) {
        if (intent == null) {
            return false;
        }

        // Works on a copy, so the extras added here do not change the intent passed in.
        intent = new Intent(intent);
        intent.putExtra("de.rendavia.mticket.RenteroLibrary.BACKEND", BackendConfig.getInstance().getBackendId());
        intent.putExtra("refreshTicketList", true);

        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogCat.stackTrace(TAG, e);
            return false;
        }
    }

    /**
     * Anonymous quickbuy never needs a login, and a NONE session always does. An ANONYMOUS session
     * needs one when the cart is not anonymously purchasable, or when login was not accepted and
     * the remember mode is not "active_remember"; any other session needs none.
     */
    private boolean requiresLogin(int purchaseStep) {
        if (purchaseStep == QUICKBUY_ANONYMOUS) {
            return false;
        }
        MobileShopAuthType type = MobileShopSession.getAuthType(getActivity());
        if (type == MobileShopAuthType.NONE) {
            return true;
        }
        if (type == MobileShopAuthType.ANONYMOUS) {
            if (cartPriceRequestBody != null && !cartPriceRequestBody.getCart().isAnonymousPurchasable()) {
                return true;
            }
            if (!loginAccepted && !"active_remember".equals(ServerTime.getRememberMode(getActivity()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in a fixed order. Example: a response that needs customer data yields CUSTOMER_DATA
     * even when payment is missing. The payment checks run only when the context has no payment
     * yet, and an existing default payment leads to NORMAL_BUY.
     */
    private int determineNextStep(final int purchaseStep, CartPriceResponse response, CartContext context) {
        if (response == null) {
            return DetermineNextStep.PRODUCT_LOAD;
        }
        if (requiresLogin(purchaseStep)) {
            return DetermineNextStep.LOGIN;
        }
        if (response.needsCustomerData()) {
            return DetermineNextStep.CUSTOMER_DATA;
        }
        if (context == null || context.getPayment() == null) {
            if (!response.hasPaymentMethods()) {
                return DetermineNextStep.PAYMENT_MISSING_ERROR;
            }
            if (response.getDefaultPayment() == null) {
                return DetermineNextStep.PAYMENT_LIST;
            }
        }
        return DetermineNextStep.NORMAL_BUY;
    }

    private void handleCartPriceResponse(final int purchaseStep, CartPriceRequestBody request, CartPriceResponse response) {
        final CartContextProvider contextProvider;
        final CartContext context;
        // Quickbuy steps work on a copy of the shared context, with this fragment as provider and
        // the quickbuy payment preset; the shared cart stays untouched until the booking.
        if (purchaseStep != PURCHASE_STEP_DETAILS) {
            // Work on a copy of the cart when booking.
            context = getConFragment().getCartContext().copy();
            this.cartContext = context;

            // Checks quickbuyType rather than the step itself before the anonymous login.
            if (quickbuyType == QUICKBUY_ANONYMOUS) {
                MobileShopSession.loginAnonymous(mActivity);
            }
            context.setPayment(quickbuyPayment);
            contextProvider = this;
        } else {
            contextProvider = getConFragment();
            context = getConFragment().getCartContext();
        }


        // Required fields stop the flow; they are marked and the user must fill them and click
        // again.
        if (response.hasRequiredFields()) {
            setFields(response.getRequiredFields());
            return;
        }
        // In the details step the response moves to the shared context, so this fragment's
        // temporary copies are cleared and later starts read the shared data.
        if (purchaseStep == PURCHASE_STEP_DETAILS) {
            localChanges = false;
            cartPriceResponse = null;
            cartPriceRequestBody = null;
            authType = null;
        }
        // The chosen context stores the response, its request body and the session auth type for
        // the following screens.
        context.setCartPriceResponse(response, getContext());

        context.setCartPriceRequestBody(request);
        context.setAuthType(MobileShopSession.getAuthType(getContext()));

        final int nextStep = determineNextStep(purchaseStep, response, context);
        switch (nextStep) {
            case DetermineNextStep.CUSTOMER_DATA: {
                // The customer data screen reports back with REQUEST_CODE_CUSTOMER_DATA, which
                // starts validation again.
                final Customer customer = new Customer(response.getCustomer());
                final ArrayList customerDataFields = new ArrayList<>(response.getCustomerDataFields());
                final Fragment fragment = new CustomerDataFragment(customerDataFields, customer);
                fragment.setTargetFragment(this, REQUEST_CODE_CUSTOMER_DATA);
                mActivity.getEosFragmentManager().addFragment(fragment, CustomerDataFragment.TAG);
                return;
            }

            case DetermineNextStep.PAYMENT_LIST:
                // The payment list gets the provider chosen above, so a quickbuy selection goes
                // into the copied context.
                startFragment(new PaymentListFragment(contextProvider, false), PaymentListFragment.TAG);
                return;

            case DetermineNextStep.PAYMENT_MISSING_ERROR: {
                // A TCONNECT session gets its own missing-payment message.
                int m = MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.TCONNECT ? R.string.rentero_msg_missing_payments_tconnect : R.string.rentero_msg_missing_payments;
                ErrorDialog.buildMessageDialogById(getContext(), m).setTitle(R.string.rentero_title_missing_payments).show();
                return;
            }

            case DetermineNextStep.NORMAL_BUY:
                // Falls back to the response's default payment only when none was chosen.
                if (context.getPayment() == null) {
                    context.setPayment(response.getDefaultPayment());
                }

                if (purchaseStep != PURCHASE_STEP_DETAILS) {
                    final CartContext purchaseContext = contextProvider.getCartContext();

                    // With customer consent fields but quickbuy consent disabled, the quickbuy
                    // data is copied to the base fragment as an anonymous purchase and the summary
                    // screen is shown instead of a direct buy.
                    if (ConsentHelper.hasCustomerConsent(purchaseContext.getCartPriceResponse().getCart().getCheckout().getFields())
                            && !BackendConfig.getInstance().isQuickbuyCustomerConsentEnabled()) {
                        setCartAuthType(MobileShopAuthType.ANONYMOUS);
                        setCartPriceRequestBody(purchaseContext.getCartPriceRequestBody());
                        setCartPriceResponse(purchaseContext.getCartPriceResponse());
                        setPayment(purchaseContext.getPayment());

                        super.showSummaryFragment();
                        return;
                    }
                    // Otherwise the quickbuy books directly from the copied context.
                    executeBuyRequest(contextProvider, createBuyRequest(purchaseContext));
                    return;
                }
                showSummaryFragment();
                return;
            default:
                LogCat.e(TAG, "handleCartValidityInfo: unknown nextStep=" + nextStep);
                return;
        }
    }

    /**
     * Builds the buy request from a context holding a request body, a price response and a
     * payment; the cart hash links the buy to the priced cart, and consent values from the
     * checkout fields are added.
     */
    private BuyRequestBody createBuyRequest(CartContext context) {
        final BuyRequestBody buyRequest = new BuyRequestBody();
        buyRequest.setCart(
                context.getCartPriceRequestBody()
                        .getCart());
        buyRequest.setCartHash(
                context.getCartPriceResponse()
                        .getCartHash());
        buyRequest.setSummary(
                context.getCartPriceResponse()
                        .getCart()
                        .getSummary());
        buyRequest.putParameter("id", context.getPayment().getCode());
        // Payment-specific extras are added by PaymentHelper into this map.
        HashMap<String, String> paymentData = new HashMap<>(2);
        PaymentHelper.addPaymentExtras(mActivity, context.getPayment(), paymentData);
        buyRequest.setPaymentData(paymentData);

        ConsentHelper.applyConsents(buyRequest, context.getCartPriceResponse().getCart().getCheckout().getFields());

        return buyRequest;
    }

    /**
     * Non-cancelable dialog asking for a favorite name. A free name is saved and confirmed; a
     * taken name opens a dialog that reopens this one. In embedded mode every close also pops the
     * back stack.
     */
    private void showSaveFavoriteDialog(String name) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.fav_prod_save_title));
        builder.setMessage(getActivity().getString(R.string.fav_prod_save_text));

        final EditText editText = new EditText(getActivity());
        editText.setText(name);
        builder.setView(editText);
        builder.setPositiveButton(getActivity().getString(R.string.dialog_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the activity is gone, the dialog only closes without saving.
                if (getActivity() == null) {
                    dialog.dismiss();
                    if (embedded) {
                        getEosFragmentManager().popBackStack();
                    }
                } else {
                    final String name = editText.getText().toString();
                    if (saveFavoriteIfNameFree(name)) {
                        dialog.dismiss();
                        showFavoriteSavedMessage(name);
                        if (embedded) {
                            getEosFragmentManager().popBackStack();
                        }
                    } else {
                        showNameExistsDialog(name);
                    }
                }
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (embedded) {
                    getEosFragmentManager().popBackStack();
                }
            }
        });
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        // Requests the soft keyboard whenever the name field gains focus.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
        ViewUtils.focusEditText(editText);
    }

    private void showFavoriteSavedMessage(String name) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.favorite_dialog_saved_successful_title).
                setMessage(getString(R.string.favorite_dialog_saved_successful_msg, name))
                .setPositiveButton(R.string.dialog_set, null).show();
    }

    /**
     * Writes a new Favorite with the existing id, backend, name and product id, plus the current
     * field values and description, then broadcasts the change.
     */
    private void saveFavorite(Favorite existing) {
        Favorite favorite = new Favorite();
        favorite.setId(existing.getId());
        favorite.setBackend(existing.getBackend());
        favorite.setName(existing.getName());
        favorite.setProductId(existing.getProductId());
        CartItemInfo prod = createCartProduct(true);
        Description description = fieldGroup.getDescription(true);
        favorite.setCartProductJson(GsonHolder.getGson().toJson(prod));
        favorite.setDescriptionJson(GsonHolder.getGson().toJson(description));

        // Relational products also store the relation path and ref; relationProduct must then be
        // set.
        if ("relational".equals(product.getType())) {
            favorite.setRelationPath(relationProduct.getPath());
            favorite.setRelationRef(relationProduct.getRef());
        }

        new FavoriteDao(getActivity(), DatabaseProvider.getInstance(getActivity())).save(favorite);
        FavoriteDao.sendChangeBroadcast(getContext());
    }

    /**
     * Returns false without saving when the name is already used; otherwise saves a new favorite
     * for the current backend and product and returns true.
     */
    private boolean saveFavoriteIfNameFree(String name) {
        final FavoriteDao dao = new FavoriteDao(getActivity(), DatabaseProvider.getInstance(getActivity()));

        if (!dao.isFavoriteNameTaken(name)) {
            Favorite favorite = new Favorite();
            favorite.setName(name);
            favorite.setBackend(BackendConfig.getInstance().getBackendId());
            favorite.setProductId(product.getId());
            CartItemInfo prod = createCartProduct(true);
            Description description = fieldGroup.getDescription(true);
            favorite.setCartProductJson(GsonHolder.getGson().toJson(prod));
            favorite.setDescriptionJson(GsonHolder.getGson().toJson(description));

            if ("relational".equals(product.getType())) {
                favorite.setRelationPath(relationProduct.getPath());
                favorite.setRelationRef(relationProduct.getRef());
            }

            dao.save(favorite);
            FavoriteDao.sendChangeBroadcast(getContext());
            return true;
        }

        return false;
    }

    private void showNameExistsDialog(final String name) {
        final AlertDialog.Builder nameExistsDialogBuilder = new AlertDialog.Builder(getActivity());
        nameExistsDialogBuilder.setTitle(R.string.fav_prod_name_exists_title).
                setMessage(getString(R.string.fav_prod_name_exists, name))
                .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSaveFavoriteDialog(name);
                    }
                });
        nameExistsDialogBuilder.show();
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();

        getNavigationController().reset();
        // An embedded fragment keeps the title set by its host.
        if (!embedded) {
            getNavigationController().setTitle(R.string.headline_product);
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    /**
     * Turns the field values into a cart item through a JSON object and sets the guid and quickbuy
     * flag. Relation parameters come from the response item, the product response,
     * relationProduct's ref and path, or an empty map, in that order. Returns null when no field
     * view exists.
     */
    public final CartItemInfo createCartProduct(boolean isForFavorite) {
        CartItemInfo prod = null;
        if (fieldGroup != null) {
            final JsonObject data = new JsonObject();
            fieldGroup.writeValues(data, false, isForFavorite);

            prod = GsonHolder.getGson().fromJson(data, CartItemInfo.class);

            prod.setGuid(guid);
            prod.setQuickbuyAllowed(product.isQuickbuyAllowed());
            if (product.hasRelation()) {
                HashMap<String, String> value = null;
                if (cartPriceResponse != null && cartPriceResponse.getCart().findProduct(guid) != null) {
                    value = cartPriceResponse.getCart().findProduct(guid).getRelationParameters();
                    // An empty parameter map counts as missing, so the next source is used.
                    if (value != null && value.size() <= 0) {
                        value = null;
                    }
                }
                if (value == null) {
                    if (productResponse != null) {
                        value = productResponse.getProduct().getRelationParameters();
                    } else if (relationProduct != null) {
                        value = new HashMap<>();
                        value.put("ref", relationProduct.getRef());
                        value.put("path", relationProduct.getPath());
                    } else {
                        value = new HashMap<>();
                    }
                }


                prod.setRelationParameters(value);
            }
        }

        // Always overwrites cartProduct, with null when there is no field view.
        cartProduct = prod;

        return prod;
    }

    /**
     * Applies the {@link CartPriceResponse} to the product view.
     *
     * @param priceResponse
     *         the received price response
     */
    private void applyCartPriceResponse(final CartPriceResponse priceResponse) {
        continueButton.setEnabled(true);
        if (quickbuyButton != null) {
            quickbuyButton.setEnabled(true);
        }
        buyRequestDone = false;
        if (cartPriceRequestBody != null) {
            cartPriceRequestBody.setCartHash(priceResponse.getCartHash());
        }

        if (getCartPriceRequestBody() != null) {
            getCartPriceRequestBody().setCartHash(priceResponse.getCartHash());
        }
        cartPriceResponse = priceResponse;
        CartItemInfo product = priceResponse.getCart().findProduct(guid);
        if (product != null) {
            updatePriceText(product.getPrice(), product.getCurrency());

            if (firstPriceUpdate && !product.hasRequiredFields()) {
                if (baseProduct != null) {
                    final boolean priceDismatch;
                    // compareTo returning -1 means the expected price is lower than the server's;
                    // for example an expected 2.00 against 2.50 shows the mismatch dialog.
                    if (baseProduct.hasPrice() &&
                            baseProduct.getPrice().compareTo(product.getPrice()) == -1 && this.product != null && this.product.showsPriceMismatch()) {
                        ErrorDialog.createErrorBuilder(getActivity())
                                .setTitle(R.string.error_price_dismatch_title)
                                .setMessage(this.product.getPriceMismatchMessage())
                                .show();
                        priceDismatch = true;
                    } else {
                        priceDismatch = false;
                    }
                    // Currency.getInstance throws for codes that are not ISO 4217. The currency
                    // check only runs when no price dialog was shown.
                    Currency priceCurrency = Currency.getInstance(product.getCurrency());
                    if (!priceDismatch && baseProduct.hasCurrency() &&
                            !baseProduct.getCurrency().equals(priceCurrency)) {
                        ErrorDialog.createErrorBuilder(getActivity())
                                .setTitle(R.string.error_currency_dismatch_title)
                                .setMessage(R.string.error_currency_dismatch)
                                .show();
                    }
                }
            }

            // The server can change field values or definitions in response to the current input.
            if (fieldGroup != null && product.hasFieldUpdates()) {
                fieldGroup.applyFieldUpdates(product.getFieldUpdates());
            }

            // Is quickbuy available
            boolean quickbuyAvailable = false;
            // Anonymous quickbuy is tried first; logged-in quickbuy only when anonymous is
            // unavailable. Each check sets quickbuyPayment when it succeeds.
            quickbuyType = QUICKBUY_NONE;
            if (isAnonQuickbuyAvailable(priceResponse)) {
                quickbuyType = QUICKBUY_ANONYMOUS;
                quickbuyAvailable = true;
            }

            if (!quickbuyAvailable && isQuickbuyAvailable(priceResponse)) {
                quickbuyType = QUICKBUY_LOGGED_IN;
                quickbuyAvailable = true;
            }

            if (quickbuyAvailable) {
                // Shows the payment fee text under the button when the fee provides one.
                if (quickbuyPayment.hasFee() && quickbuyPayment.getFee().hasText()) {
                    quickbuyFeeText.setText(quickbuyPayment.getFee().getText());
                    quickbuyFeeText.setVisibility(View.VISIBLE);
                } else {
                    quickbuyFeeText.setVisibility(View.GONE);
                }

                if (BackendConfig.getInstance().isQuickbuyCustomerConsentEnabled()) {
                    updateCustomerConsent(priceResponse);
                }

                LayoutInflater inflater = LayoutInflater.from(getContext());
                quickbuyContainer.removeAllViews();
                // One payment code gets its own button layout added by hand; other payments
                // inflate the standard layout directly into the container.
                if (quickbuyPayment.getCode().equalsIgnoreCase("logpay_wallet_google_pay")) {
                    quickbuyButton = inflater.inflate(R.layout.buy_with_googlepay_button, quickbuyContainer, false);
                    quickbuyContainer.addView(quickbuyButton);
                } else {
                    ViewGroup v = (ViewGroup) inflater.inflate(
                            R.layout.rentero_button_quickcheckout,
                            quickbuyContainer,
                            true);
                    Button button = (Button) v.findViewById(R.id.btn_quickbuy);
                    CartItemInfo item = priceResponse.getCart().findProduct(guid);
                    List<CheckoutField> consents = priceResponse.getCart().getCheckout().getFields();
                    SpannableStringBuilder text = new SpannableStringBuilder();
                    // The label shows the item price, or the fee amount when the fee has one.
                    // Example: a price of 3.00 with a fee amount of 0.50 shows 0.50.
                    String price = PriceFormatter.format(item.getPrice(), item.getCurrency());
                    if (quickbuyPayment.hasFee() && quickbuyPayment.getFee().hasAmount()) {
                        price = PriceFormatter.format(quickbuyPayment.getFee().getAmount(), item.getCurrency());
                    }
                    if (ConsentHelper.hasCustomerConsent(consents)) {
                        text.append(getString(R.string.rentero_btn_quickbuy_customer_consent, price));
                    } else {
                        text.append(getString(R.string.rentero_btn_quickbuy, price));
                    }
                    // A second line with the payment name and account info is shown in secondary
                    // style.
                    if (quickbuyPayment.showsAccountInfo() && quickbuyPayment.hasAccountInfo()) {
                        text.append("\n");
                        int start = text.length();
                        text.append(quickbuyPayment.getName() + " (" + quickbuyPayment.getAccountInfo() + ")");
                        text.setSpan(HtmlSpans.SECONDARY_TEXT_SPAN, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    button.setText(text);
                    if (quickbuyPayment.hasBackgroundColor()) {
                        Drawable background = button.getBackground();
                        if (background != null) {
                            // The colors are given without "#", so it is prepended before parsing.
                            background.setColorFilter(Color.parseColor("#" + quickbuyPayment.getBackgroundColor()),
                                    PorterDuff.Mode.SRC_OVER);
                        }
                    }
                    if (quickbuyPayment.hasTextColor()) {
                        button.setTextColor(Color.parseColor("#" +
                                quickbuyPayment.getTextColor()));
                    }

                    setPaymentIcon(button, quickbuyPayment.getIconId());
                    quickbuyButton = button;
                }
                quickbuyButton.setClickable(true);
                quickbuyButton.setEnabled(true);
                quickbuyButton.setOnClickListener(this);

                quickbuyContainer.setVisibility(View.VISIBLE);


            } else if (quickbuyButton != null) {
                quickbuyButton.setEnabled(false);
            } else {
                quickbuyContainer.setVisibility(View.GONE);
                customerConsentContainer.setVisibility(View.GONE);
            }
            // The proceed label is computed against the shared context for the details step.
            int nextStep = determineNextStep(PURCHASE_STEP_DETAILS, priceResponse, getConFragment().getCartContext());
            updateProceedButton(nextStep);
            if (product.hasCsrfToken()) {
                updateCustomerConsentFields(product.getCsrfToken());
            }
        } else {
            LogCat.w(TAG, "onCartPriceAvailable: cartProd is null for guid:" + guid);
        }
        // Cleared even when the item was missing, so the mismatch dialogs cannot appear later.
        firstPriceUpdate = false;

    }

    /**
     * Logged-in quickbuy requires the feature, and, with a cart, a new product alone in the cart.
     * It also requires no voucher, no account fields, a quickbuy payment usable on this device,
     * and no customer consent fields unless quickbuy consent is enabled.
     */
    private boolean isQuickbuyAvailable(CartPriceResponse priceResponse) {

        if (!BackendConfig.getInstance().isQuickbuyEnabled()) {
            LogCat.i(TAG, "isQuickbuyAvailable: quickbuy feature not enabled");
            return false;
        }

        if (BackendConfig.getInstance().isCartEnabled()) {
            if (isChangeOnExistingProduct) {
                LogCat.i(TAG, "isQuickbuyAvailable: product is in cart");
                return false;
            }

            if (priceResponse.getCart().getProducts().size() > 1) {
                LogCat.i(TAG, "isQuickbuyAvailable: there are more products in cart");
                return false;
            }
        }

        if (priceResponse.getCart().hasVoucher()) {
            LogCat.i(TAG, "isQuickbuyAvailable: has voucher == " + priceResponse.getCart().hasVoucher());
            return false;
        }

        if (priceResponse.hasAccountFields()) {
            LogCat.i(TAG, "isQuickbuyAvailable: there are account fields");
            return false;
        }

        quickbuyPayment = priceResponse.findQuickbuyPayment(quickbuyHelper);
        if (quickbuyPayment == null) {
            LogCat.i(TAG, "isQuickbuyAvailable: there is no payment set");
            return false;
        }

        if (!BackendConfig.getInstance().isQuickbuyCustomerConsentEnabled()
                && ConsentHelper.hasCustomerConsent(priceResponse.getCart().getCheckout().getFields())) {
            LogCat.i(TAG, "isQuickbuyAvailable: there are customer_consent fields");
            return false;
        }

        return true;
    }

    /**
     * Anonymous quickbuy requires the feature, a NONE or ANONYMOUS session, a remember mode other
     * than "none", a quickbuy-enabled product, exactly one cart product and no voucher. The first
     * payment allowing anonymous quickbuy whose provider is available is chosen.
     */
    private boolean isAnonQuickbuyAvailable(CartPriceResponse priceResponse) {
        if (!BackendConfig.getInstance().isQuickbuyEnabled()) {
            LogCat.i(TAG, "isAnonQuickbuyAvailable: quickbuy feature not enabled");
            return false;
        } else if (!(MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.NONE
            || MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.ANONYMOUS)) {
            LogCat.i(TAG, "isAnonQuickbuyAvailable: logged in and not anon");
            return false;
        } else if ("none".equals(ServerTime.getRememberMode(getActivity()))) {
            return false;
        } else if (!product.isQuickbuyAllowed()) {
            return false;
        } else if (priceResponse.getCart().getProducts().size() != 1) {
            LogCat.i(TAG, "isAnonQuickbuyAvailable: product count == " + priceResponse.getCart().getProducts().size());
            return false;
        } else if (priceResponse.getCart().hasVoucher()) {
            LogCat.i(TAG, "isAnonQuickbuyAvailable: has voucher == " + priceResponse.getCart().hasVoucher());
            return false;
        }

        List<PaymentMethod> payments = priceResponse.getPaymentMethods();
        if (payments != null) {
            FieldFilter.filterByType(CollectionUtils.copyOf(priceResponse.getCart().getCheckout().getFields()), "customer_consent");
            for (PaymentMethod payment : payments) {
                // a result of 0 means the payment is available on this device
                if (payment != null && payment.isAnonQuickbuyAllowed()
                        && quickbuyHelper.checkAvailability(payment.getProvider()) == 0) {
                    quickbuyPayment = payment;
                    return true;
                }
            }
        } else {
            LogCat.i(TAG, "isAnonQuickbuyAvailable: payment methods == null");
        }

        return false;
    }

    /**
     * Builds one centered text from the consent items. Plain items add their text, others add a
     * link if they have a "url" attribute or else their label, each followed by a space. Links are
     * clickable.
     */
    private void updateCustomerConsent(CartPriceResponse priceResponse) {
        customerConsentContainer.removeAllViews();
        List<ConsentItem> consents = ConsentHelper.getConsentItems(priceResponse.getCart().getCheckout().getFields());
        if (consents.size() > 0) {
            final TextView text = new TextView(getContext());
            String consentText = "";
            for (ConsentItem consent : consents) {
                if (consent.isPlainText()) {
                    consentText += consent.getText();
                } else {
                    if (consent.getAttributes().has("url")) {
                        consentText += "<a href=\"" + consent.getAttributes().get("url").getAsString() + "\">" + consent.getLabel() + "</a>";
                    } else {
                        consentText += consent.getLabel();
                    }
                }
                consentText += " ";
            }
            text.setGravity(Gravity.CENTER);
            text.setText(HtmlSpans.fromHtmlWithLinks(mActivity, consentText));
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setLinkTextColor(Color.BLUE);
            customerConsentContainer.addView(text);
            customerConsentContainer.setVisibility(View.VISIBLE);
        } else {
            customerConsentContainer.setVisibility(View.GONE);
        }

        // Adds the payment's personalization hint when no credentials are stored and the
        // personalization switch is missing, unset or "true".
        if (quickbuyPayment.showsPersonalizationHint() && !MobileShopSession.hasCredentials(getContext())) {
            FieldItem personalization = new FieldItem(product.getId(), "fields", "personalization_switch");
            LayoutFieldView view = fieldGroup.findFieldView(personalization);
            if (view == null || view.getField().getValue() == null || Boolean.valueOf(view.getField().getValue())) {
                final TextView text = new TextView(getContext());
                text.setGravity(Gravity.CENTER);
                text.setText(quickbuyPayment.getPersonalizationHint());
                customerConsentContainer.addView(text);
                customerConsentContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the {@link #continueButton} depending on the next step to buy a product.
     *
     * @param nextStep
     *         the {@link DetermineNextStep} to execute next.
     */
    private void updateProceedButton(int nextStep) {
        switch (nextStep) {
            case DetermineNextStep.LOGIN:
                continueButton.setText(R.string.button_proceed_login);
                trackingEvent = "ticketConfiguration.login";
                break;
            case DetermineNextStep.CUSTOMER_DATA:
                continueButton.setText(R.string.button_proceed_customer_data);
                trackingEvent = "ticketConfiguration.personalData";
                break;
            case DetermineNextStep.PAYMENT_LIST:
                continueButton.setText(R.string.button_proceed_payment_list);
                trackingEvent = "ticketConfiguration.paymentList";
                break;
            case DetermineNextStep.PAYMENT_MISSING_ERROR:
            // PAYMENT_MISSING_ERROR, NORMAL_BUY and PRODUCT_LOAD share the summary label; cart and
            // no-cart setups only differ for new items.
            case DetermineNextStep.NORMAL_BUY:
            case DetermineNextStep.PRODUCT_LOAD:
                if (BackendConfig.getInstance().isCartEnabled()) {
                    if (isChangeOnExistingProduct) {
                        continueButton.setText(R.string.button_proceed_summary_cart_changes);
                    } else {
                        continueButton.setText(R.string.button_proceed_summary_cart);
                    }

                } else {
                    if (isChangeOnExistingProduct) {
                        continueButton.setText(R.string.button_proceed_summary_cart_changes);
                    } else {
                        continueButton.setText(R.string.button_proceed_summary_no_cart);
                    }
                }
                trackingEvent = "ticketConfiguration.summary";
                break;
            case DetermineNextStep.PRODUCT_LOAD_RELATION:
                continueButton.setText(R.string.button_proceed_relation_product);
                trackingEvent = "ticketConfiguration.summary";
                break;
            default:
                LogCat.w(TAG, "updateProceedButton: unknown nextStep=" + nextStep);
        }
    }

    @Override
    protected void onContactDataReceived(HashMap<String, String> infos) {
        // Converts the contact map to a JSON object so the field view can fill matching fields.
        JsonObject jsonObject = GsonHolder.getGson().toJsonTree(infos).getAsJsonObject();

        fieldGroup.applyContactData(jsonObject);
    }

    private void updateCustomerConsentFields(String csrf) {
        // Hands the server's CSRF token to every customer consent field view.
        List<CustomerConsentFieldView> customerConsentFields = fieldGroup.getFieldViewsOfType(CustomerConsentFieldView.class);
        for (CustomerConsentFieldView consent : customerConsentFields) {
            consent.setCsrfToken(csrf);
        }
    }


    /**
     * Collects pending fields of common validate response,
     * for more info see {@link CartPriceResponse},
     * and product validate response, for more info see {@link CartItemInfo}.
     *
     * @return A list of fields that should be filled out by the customer.
     */
    private List<FormField> collectPendingFields(CartPriceResponse priceResponse) {
        // Combines the cart-level and this item's required fields; an absent response gives an
        // empty list.
        List<FormField> fields = new ArrayList<>();
        if (priceResponse != null) {
            if (priceResponse.hasRequiredFields()) {
                fields.addAll(priceResponse.getRequiredFields());
            }
            CartItemInfo priceResponseProd = priceResponse.getCart().findProduct(guid);
            if (priceResponseProd != null && priceResponseProd.hasRequiredFields()) {
                fields.addAll(priceResponseProd.getRequiredFields());
            }
        }

        return fields;
    }

    @Override
    public void onErrorOccured(HttpResponseStatus status) {
        // A not-found status is handled here first; other errors go to the activity.
        if (!errorHandler.handleNotFound(status)) {
            mActivity.onErrorOccured(status);
        }
    }

    private void updatePriceText(BigDecimal price, String priceCurrency) {
        // The price label uses an empty price when none is known. The button's content description
        // becomes "continue - price", or just "continue" without a price.
        String priceText = "";
        if (price != null) {
            String formattedPrice = PriceFormatter.format(price, priceCurrency);
            priceText = formattedPrice;
        }
        StringBuilder text = new StringBuilder();
        text.append(getString(R.string.price, priceText));

        if (priceView != null) {
            priceView.setText(text);
            priceView.setVisibility(View.VISIBLE);
        }

        if (price == null) {
            text.setLength(0);
            text.append(getString(R.string.button_continue));
        } else {
            text.insert(0, " - ");
            text.insert(0, getString(R.string.button_continue));
        }
        continueButton.setContentDescription(text);
    }

    /**
     * The argument is a loading flag, so true disables. The container is only toggled when no
     * quickbuy button exists. Navigation and field loading state follow the same flag.
     */
    public final void setInputEnabled(boolean isLoading) {
        if (isViewCreated) {
            continueButton.setEnabled(!isLoading);
            if (quickbuyButton != null) {
                quickbuyButton.setEnabled(!isLoading);
            } else if (quickbuyContainer != null) {
                quickbuyContainer.setEnabled(!isLoading);
            }
        }

        if (getNavigationController() != null) {
            getNavigationController().setBackEnabled(!isLoading);
        }

        if (fieldsManager != null) {
            fieldsManager.setLoading(isLoading);
        }
    }

    /**
     * Stores the fields and re-enables input, since setInputEnabled(false) means not loading.
     */
    public final void setFields(List<FormField> fields) {
        setInputEnabled(false);
        this.fieldItems = fields;

        applyFields();
    }

    private void applyFields() {
        // Fields set before the view exists wait until onCreateView calls this.
        if (fieldItems != null && fieldGroup != null) {
            fieldGroup.setRequiredFields(fieldItems);
        }
    }

    @Override
    public final CartContext getCartContext() {
        // Returns the quickbuy copy, which is null until handleCartPriceResponse makes one or it
        // is restored.
        return cartContext;
    }

    @Override
    public final void clearCartContext() {
        // Clears the quickbuy copy; the shared container context is untouched.
        cartContext.clearData();
    }

    @Override
    public void onTicketInspectionInProgress(TicketInspection inspection) {
        ticketInspectionInProgress = true;
    }

    @Override
    public void onTicketInspectionFinished() {
        ticketInspectionInProgress = false;
    }

    @Override
    protected void onPreRequest() {
        super.onPreRequest();
        // Request hooks of the base fragment switch the loading state on before a request and off
        // after it.
        setInputEnabled(true);
    }

    @Override
    protected void onPostRequest() {
        super.onPostRequest();
        setInputEnabled(false);
    }

    @Override
    public final void onResourceLoaded(ResourceFile resourceFile, File file) {
        if (quickbuyPayment == null) {
            return;
        }
        final String iconId = quickbuyPayment.getIconId();
        if (iconId != null && iconId.equals(resourceFile.getName()) && quickbuyButton instanceof Button) {
            setPaymentIcon((Button) quickbuyButton, iconId);
        }
    }

    /**
     * Scales the icon to fit the bound dimensions while keeping its aspect ratio. Example: a 96×48
     * icon in 48×48 bounds gets factors 0.5 and 1, uses 0.5 and ends 48×24. A missing icon clears
     * the right drawable.
     */
    private void setPaymentIcon(Button payment, final String iconId) {
        Drawable paymentIcon = null;
        if (iconId != null) {
            paymentIcon = LibraryManager.loadResourceDrawable(getActivity(), iconId);
            if (paymentIcon != null) {
                final int intrinsicWidth = paymentIcon.getIntrinsicWidth();
                final int intrinsicHeight = paymentIcon.getIntrinsicHeight();
                final float scaleXFactor = (float) getResources().getDimensionPixelSize(R.dimen.rentero_payment_button_icon_bounds_width) / intrinsicWidth;
                final float scaleYFactor = (float) getResources().getDimensionPixelSize(R.dimen.rentero_payment_button_icon_bounds_height) / intrinsicHeight;
                final float scaleFactor = Math.min(scaleXFactor, scaleYFactor);
                paymentIcon.setBounds(0, 0, (int) (intrinsicWidth * scaleFactor), (int) (intrinsicHeight * scaleFactor));
            }
        }

        payment.setCompoundDrawables(null, null, paymentIcon, null);
    }

    @Override
    public final Fragment getFragment() {
        return this;
    }

    /**
     * Nothing is held that depends on the released context.
     */
    @Override
    public final void onCartContextReleased() {}
}
