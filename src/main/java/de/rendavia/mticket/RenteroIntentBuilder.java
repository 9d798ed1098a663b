package de.rendavia.mticket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.RenteroLibrary.LibraryAction;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.Favorite;

/**
 * Builder to create {@link Intent}s for calling the library.
 */
public class RenteroIntentBuilder {

    @SuppressWarnings("unused")
    private static final String TAG = RenteroIntentBuilder.class.getSimpleName();


    /**
     * mData is created lazily on the first write. mSharedData becomes true once createData has
     * handed mData out. The next write then works on a copy, so the returned bundle no longer
     * changes.
     */
    private Bundle mData = null;
    private boolean mSharedData = false;


    /**
     * Constructor.
     */
    public RenteroIntentBuilder() {
    }

    /**
     * Constructor with initial data bundle.
     *
     * @param b
     *            The initial data.
     */
    public RenteroIntentBuilder(Bundle b) {
        if (b != null) {
            // A given bundle is used directly, not copied, so later builder calls write into the
            // caller's instance. A null bundle leaves mData null until the first write.
            mData = b;
        }
    }


    /**
     * Returns the data bundle.
     * If data bundle points to an instance that may be used elsewhere, a copy is made.
     *
     * @return The data bundle to be set as extra "de.rendavia.mticket.RenteroLibrary.DATA".
     */
    private Bundle getData() {
        if (mData == null) {
            mData = new Bundle();
        } else if (mSharedData) {
            // Copy-on-write: a bundle already returned by createData is copied once, then the flag
            // is cleared so further writes reuse the copy.
            mData = new Bundle(mData);
            mSharedData = false;
        }
        return mData;
    }


    /**
     * Sets the action to be executed on the library.
     * This parameter is mandatory.
     *
     * @param action
     *            The action to be executed while starting the library, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder action(LibraryAction action) {
        if (action != null) {
            getData().putSerializable("de.rendavia.mticket.RenteroLibrary.ACTION", action);
        } else {
            // A null action removes the key rather than storing null, so justEnterTab leaves no
            // ACTION entry.
            getData().remove("de.rendavia.mticket.RenteroLibrary.ACTION");
        }
        return this;
    }

    /**
     * Sets no action to be executed on the library, so it will enter the current tab.
     * This parameter is mandatory.
     *
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder justEnterTab() {
        // Only clears the action. The tab-enter action and any product keys set earlier are kept.
        return action(null);
    }

    /**
     * Sets the action to be executed when selecting the current tab.
     * This parameter is mandatory.
     *
     * @param action
     *            The action to be executed while selecting the current tab, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder rootAction(LibraryAction action) {
        if (action != null) {
            getData().putSerializable("de.rendavia.mticket.RenteroLibrary.TAB_ENTER_ACTION", action);
        } else {
            // Same rule as action(): null removes TAB_ENTER_ACTION instead of storing a null
            // value.
            getData().remove("de.rendavia.mticket.RenteroLibrary.TAB_ENTER_ACTION");
        }
        return this;
    }

    /**
     * Sets the action to be executed on the library to show the ticket list view.
     * This parameter is mandatory.
     *
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder showTicketList() {
        return action(LibraryAction.SHOW_TICKET_LIST_SCREEN);
    }

    /**
     * Sets the action to be executed on the library to show the product list view.
     * This parameter is mandatory.
     *
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder showProductList() {
        return action(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    }

    /**
     * Sets the action to be executed on the library to show the product list view with a specific category.
     * This parameter is mandatory.
     *
     * @param categoryId the category id display the category.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder showProductCategory(final int categoryId) {
        productCategory(categoryId);
        // The category id and the action use separate keys, so these two calls can run in either
        // order.
        return action(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    }

    /**
     * Sets the action to be executed on the library to show the product view.
     * The product is set via {@link #product(RenteroLibraryProduct)}.
     *
     * @param product The product to be displayed, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder showProduct(RenteroLibraryProduct product) {
        product(product);
        // Overwrites any origin set earlier with "timetable". The privShowProduct variants take
        // the origin from the caller instead.
        getData().putString("origin", "timetable");
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Sets the action to be executed on the library to show the product view.
     * The product is set via {@link #product(RenteroLibraryProduct)}.
     *
     * @param product The product to be displayed, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder showProductWebView(RenteroLibraryProduct product) {
        // Writes exactly the same keys and action as showProduct(RenteroLibraryProduct).
        product(product);
        getData().putString("origin", "timetable");
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Sets the action to be executed on the library to show the product view of a simple product.
     * The product is set via {@link #simpleProduct(RenteroLibrarySimpleProduct)}.
     *
     * @param product The simple product to be displayed, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder showProduct(RenteroLibrarySimpleProduct product) {
        simpleProduct(product);
        getData().putString("origin", "timetable");
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Opens the product screen defined by the product identifier.
     *
     * @param productIdentifier the identifier of the product to be displayed, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder showProduct(ExternalProductIdentifier productIdentifier) {
        externalProductIdentifier(productIdentifier);
        getData().putString("origin", "timetable");
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Sets the action to be executed on the library to show the product view of the product defined by the mobile shop relationship product data.
     * The product is set via {@link #relationProduct(RenteRoMobileShopRelationProduct)}.
     *
     * @param product The relationProduct for the product to be displayed, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder showProduct(RenteRoMobileShopRelationProduct product) {
        relationProduct(product);
        getData().putString("origin", "timetable");
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Sets the {@link RenteroLibraryProduct} object for any product based action.
     *
     * @param product
     *            The product for the product based action, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder product(RenteroLibraryProduct product) {
        // Unlike action(), a null product stores the key with a null value instead of removing it.
        getData().putParcelable("de.rendavia.mticket.RenteroLibrary.PRODUCT", product);
        return this;
    }

    /**
     * Sets the {@link RenteroLibrarySimpleProduct} object for any simple product based action.
     *
     * @param product
     *            The product for the product based action, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder simpleProduct(RenteroLibrarySimpleProduct product) {
        getData().putParcelable("de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT", product);
        return this;
    }

    /**
     * Sets the {@link ExternalProductIdentifier} object for any relation product based action.
     *
     * @param product
     *            The external product identifier for the product based action, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder externalProductIdentifier(ExternalProductIdentifier product) {
        // RELATION_PRODUCT is a different key from RELATION_PRODUCT_PRODUCT used by
        // relationProduct, so both can be present in one bundle.
        getData().putParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT", product);
        return this;
    }

    /**
     * Sets the {@link RenteRoMobileShopRelationProduct} object for any relation product based action.
     *
     * @param product
     *            The relationProduct for the product based action, may be null.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder relationProduct(RenteRoMobileShopRelationProduct product) {
        getData().putParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT_PRODUCT", product);
        return this;
    }

    /**
     * Sets the action to be executed on the library to show a specific tab of the ticket list view.
     * This parameter is mandatory.
     *
     * @param tab
     *            The ticket list tab to be shown.
     * @return The current RenteroIntentBuilder instance.
     */
    public RenteroIntentBuilder showTicketsTab(TicketListTabId tab) {
        ticketListTab(tab);
        return action(LibraryAction.SHOW_TICKET_LIST_SCREEN);
    }

    /**
     * Sets the {@link TicketListTabId} object for any ticket list based action.
     *
     * @param tab
     *            The ticket list tab for the ticket list based action.
     * @return The current RenteroIntentBuilder instance.
     */
    private RenteroIntentBuilder ticketListTab(TicketListTabId tab) {
        // tab must not be null, since toInt() is called on it. Only the int is stored, not the
        // enum.
        getData().putInt("de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB", tab.toInt());
        return this;
    }


    public RenteroIntentBuilder privShowProduct(final CartItemInfo cartItemInfo, final String origin) {
        // EXTRA_CART_PRODUCT holds a Parcelable here, but privShowWidgetProduct and
        // privShowWidgetFavorite store a String under the same key. Readers must accept either
        // type, and the last write wins.
        getData().putParcelable(ProductFragment.EXTRA_CART_PRODUCT, cartItemInfo);
        getData().putString("origin", origin);
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder privShowProduct(final long productId, final String guid, final String origin) {
        // "product_id", "origin" and "favorite" are plain keys, outside the RenteroLibrary prefix
        // used by the public methods.
        getData().putLong("product_id", productId);
        getData().putString(ProductFragment.EXTRA_GUID, guid);
        getData().putString("origin", origin);
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder privShowProduct(final long productId, final String origin) {
        return privShowProduct(productId, null, origin);
    }

    public RenteroIntentBuilder privShowProduct(final Favorite f) {
        // No origin is written, so any origin left by an earlier call stays in the bundle.
        getData().putParcelable("favorite", f);
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder privShowWidgetProduct(final long productId, final String cartProduct) {
        getData().putLong("product_id", productId);
        getData().putString(ProductFragment.EXTRA_CART_PRODUCT, cartProduct);
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    public RenteroIntentBuilder privShowWidgetFavorite(final long favoriteId, final String cartProduct) {
        getData().putLong(ProductFragment.EXTRA_FAVOURITE_ID, favoriteId);
        getData().putString(ProductFragment.EXTRA_CART_PRODUCT, cartProduct);
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Creates a {@link RenteroLibraryProduct} from the given product data and passes it to
     * {@link RenteroIntentBuilder#showProduct(RenteroLibraryProduct)}.
     *
     * @param productData The product data object to be shown
     * @return Updated {@link RenteroIntentBuilder}
     * @see RenteroIntentBuilder#showProduct(RenteroLibraryProduct)
     */
    public RenteroIntentBuilder showProduct(RenteRoMobileShopProductData productData) {
        return showProduct(new RenteroLibraryProduct(productData));
    }


    /**********************************************************************************************
     *                                 ~ SHORTCUTS ~                                              *
     *********************************************************************************************/

    /**
     * Shorthand for:
     * <code>
     * new RenteroIntentBuilder().action(INFO_SCREEN)
     * </code>
     *
     * @return Updated {@link RenteroIntentBuilder}
     */
    public RenteroIntentBuilder showInfo() {
        return action(LibraryAction.SHOW_INFO_SCREEN);
    }

    /**
     * Shorthand for:
     * <code>
     * new RenteroIntentBuilder().action(PERSONAL_DATA_SCREEN)
     * </code>
     *
     * @return Updated {@link RenteroIntentBuilder}
     */
    public RenteroIntentBuilder showPersonalData() {
        return action(LibraryAction.SHOW_PERSONAL_DATA_SCREEN);
    }

    /**
     * Shorthand for:
     * <code>
     * new RenteroIntentBuilder().action(CHANGE_LOGIN_CREDENTIALS_SCREEN)
     * </code>
     *
     * @return Updated {@link RenteroIntentBuilder}
     */
    public RenteroIntentBuilder showChangeLoginCredentials() {
        return action(LibraryAction.SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN);
    }

    /**
     * Shortcut to show the login screen of the library.
     *
     * @return A prepared RenteroIntentBuilder instance for the ShowLoginScreenAction.
     */
    public RenteroIntentBuilder showLogin() {
        return action(LibraryAction.SHOW_LOGIN_SCREEN);
    }

    /**
     * Shortcut to show the dashboard of the library.
     *
     * @return A prepared RenteroIntentBuilder instance for the ShowDashboardAction.
     */
    public RenteroIntentBuilder showDashboard() {
        return action(LibraryAction.SHOW_DASHBOARD);
    }

    /**
     * Shortcut to request a receipt from the library.
     *
     * @return A prepared RenteroIntentBuilder instance for the requestReceipt action.
     */
    public RenteroIntentBuilder requestReceipt(final String purchaseId) {
        // purchaseId is stored as given, including null.
        getData().putString(ReceiptFragment.PURCHASE_ID_ARG, purchaseId);
        return action(LibraryAction.SHOW_REQUEST_RECEIPT);
    }

    /**
     * Sets the product category ID for the ticket shop.
     *
     * @param productCategoryId The product category ID.
     * @return The current RenteroIntentBuilder instance.
     */
    private RenteroIntentBuilder productCategory(final int productCategoryId) {
        getData().putInt("de.rendavia.mticket.RenteroLibrary.PRODUCT_CATEGORY_ID", productCategoryId);
        return this;
    }


    /**********************************************************************************************
     *                                 ~ MAIN METHODS ~                                           *
     **********************************************************************************************/
    /**
     * Returns the data bundle to be set as extra "de.rendavia.mticket.RenteroLibrary.DATA".
     * The return value may be null.
     *
     * @return The data bundle.
     */
    public Bundle createData() {
        // Returns null if nothing was ever written. Otherwise later writes copy first, so this
        // returned bundle stays unchanged.
        mSharedData = (mData != null);
        return mData;
    }

    /**
     * Returns an intent with the current parameter set as extras.
     *
     * @param contextPackage
     *            The application context.
     * @return A RenteroActivity intent.
     */
    public Intent create(Context contextPackage) {
        // This is an explicit intent for RenteroActivity. The DATA extra is added only when some
        // data was set.
        Intent i = new Intent(contextPackage, RenteroActivity.class);

        Bundle b = createData();
        if (b != null) {
            // All parameters travel nested inside this one extra, not as top-level intent extras.
            i.putExtra("de.rendavia.mticket.RenteroLibrary.DATA", b);
        }

        return i;
    }

    /**
     * Shortcut to call {@link #create(Context)} and execute
     * {@link Context#startActivity(Intent)} directly.
     *
     * @param contextPackage
     *            The application context.
     */
    public void startActivity(Context contextPackage) {
        // No intent flags are added. When started from a non-Activity context, the platform
        // requires FLAG_ACTIVITY_NEW_TASK on the intent.
        contextPackage.startActivity(create(contextPackage));
    }

}
