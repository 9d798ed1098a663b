package de.rendavia.mticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.CollectionUtils;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.dao.CategoryProductRelationDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.eventlog.EventLogger;
import de.rendavia.mticket.eventlog.LogEntry;
import de.rendavia.mticket.eventlog.LogEvent;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.exception.UnavailableException;
import de.rendavia.mticket.fragment.debug.payload.EventPayloads;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.model.accesstoken.AccessTokenData;
import de.rendavia.mticket.model.accesstoken.AccessTokenParams;
import de.rendavia.mticket.model.product.Category;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.RelationProductIdent;
import de.rendavia.mticket.model.relation.RelationProductResponse;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.accesstoken.AccessTokenRequest;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rendavia.ticketkauf.common.ResponseCallbacks;
import de.rendavia.ticketkauf.service.ResponseWrapper;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public abstract class RenteroLibrary {

    public static final String TAG = "RenteroLibrary";

    /**
     * All keys are prefixed with the class's fully qualified name so they cannot clash with other
     * extras in the same Intent or Bundle. The string values, not the field names, are what get
     * written, so renaming a field is harmless but changing a value breaks readers.
     */
    private static final String EXTRA_BASE = "de.rendavia.mticket.RenteroLibrary";

    public static final String EXTRA_BACKEND = EXTRA_BASE + ".BACKEND";
    public static final String EXTRA_LOCATION = EXTRA_BASE + ".LOCATION";

    /**
     * These prefixes end in a dot and are meant to have a setting name appended.
     */
    public static final String SETTING_BASE_LOCATIONPICKER = EXTRA_BASE + ".LOCATIONPICKER.";
    public static final String SETTING_BASE_JOURNEYPLANNER = EXTRA_BASE + ".JOURNEYPLANNER.";
    public static final String SETTING_BASE_PRODUCTLIST = EXTRA_BASE + ".PRODUCTLIST.";
    public static final String SETTING_BASE_TICKETLIST = EXTRA_BASE + ".TICKETLIST.";

    public static final String DATA_ACTION = EXTRA_BASE + ".ACTION";
    /**
     * This key's value is ".TAB_ENTER_ACTION", which differs from its field name; readers must use
     * the constant.
     */
    public static final String DATA_TAB_INIT_ACTION = EXTRA_BASE + ".TAB_ENTER_ACTION";
    public static final String DATA_PRODUCT = EXTRA_BASE + ".PRODUCT";
    public static final String DATA_SIMLPE_PRODUCT = EXTRA_BASE + ".SIMPLE_PRODUCT";
    public static final String DATA_RELATION_PRODUCT = EXTRA_BASE + ".RELATION_PRODUCT";
    public static final String DATA_RELATION_PRODUCT_PRODUCT = EXTRA_BASE + ".RELATION_PRODUCT_PRODUCT";
    public static final String DATA_PRODUCT_CATEGORY_ID = EXTRA_BASE + ".PRODUCT_CATEGORY_ID";
    public static final String DATA_TICKETLIST_TAB = EXTRA_BASE + ".TICKETLIST_TAB";
    public static final String EXTRA_DATA = EXTRA_BASE + ".DATA";

    /**
     * Request code used by RenteroLibrary methods starting activities.
     */
    public static final int LIBRARY_REQUEST_CODE = 8425;

    /**
     * Values are put into bundles with putSerializable. Enum serialization uses the constant name,
     * so renaming a constant, including the spelling SHOW_PRODCUT_LIST_SCREEN, breaks bundles
     * written with the old name.
     */
    @SuppressWarnings("unused")
    public enum LibraryAction {
        SHOW_DASHBOARD,
        SHOW_PRODUCT_SCREEN,
        SHOW_INFO_SCREEN,
        SHOW_PERSONAL_DATA_SCREEN,
        SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN,
        SHOW_LOGIN_SCREEN,
        SHOW_PRODCUT_LIST_SCREEN,
        SHOW_TICKET_LIST_SCREEN,
        SHOW_REQUEST_RECEIPT,
        ENTER_TAB,
    }

    private static RenteroLibraryTabBarHandler sTabBarHandler;
    private static RenteroLibraryNavigationDrawerHandler sNavigationDrawerHandler;

    /**
     * With the only constructor private and the class abstract, the class can be neither
     * instantiated nor subclassed from outside; everything is static.
     */
    private RenteroLibrary() {
        // does nothing
    }

    /**
     * Adds a {@link RenteroLibraryLoginEventListener}.
     *
     * @param listener The {@link RenteroLibraryLoginEventListener} to be added
     * @return true on success, false on failure
     * @see #addLoginEventListener(RenteroLibraryLoginEventListener)
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static boolean addLibraryEventListener(RenteroLibraryLoginEventListener listener) {
        // The deprecated overloads forward to the same LibraryManager calls as the named
        // add/remove methods below. A listener added through one can be removed through the other.
        return LibraryManager.addLoginListener(listener);
    }

    /**
     * Adds a {@link RenteroLibraryProductSyncEventListener}.
     *
     * @param listener The {@link RenteroLibraryProductSyncEventListener} to be added
     * @return true on success, false on failure
     * @see #addProductSyncEventListener(RenteroLibraryProductSyncEventListener)
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static boolean addLibraryEventListener(RenteroLibraryProductSyncEventListener listener) {
        return LibraryManager.addProductSyncListener(listener);
    }

    /**
     * Adds a {@link RenteroLibraryPurchaseEventListener}.
     *
     * @param listener The {@link RenteroLibraryPurchaseEventListener} to be added
     * @return true on success, false on failure
     * @see #addPurchaseEventListener(RenteroLibraryPurchaseEventListener)
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static boolean addLibraryEventListener(RenteroLibraryPurchaseEventListener listener) {
        return LibraryManager.addPurchaseListener(listener);
    }

    /**
     * Adds a {@link RenteroLibraryTicketSyncEventListener2}.
     *
     * @param listener The {@link RenteroLibraryTicketSyncEventListener2} to be added
     * @return true on success, false on failure
     * @see #addTicketSyncEventListener(RenteroLibraryTicketSyncEventListener2)
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static boolean addLibraryEventListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return LibraryManager.addTicketSyncListener(listener);
    }

    /**
     * Adds a {@link RenteroLibraryTicketDownloadEventListener}.
     *
     * @param listener The {@link RenteroLibraryTicketDownloadEventListener} to be added
     * @return true on success, false on failure
     * @see #addTicketDownloadEventListener(RenteroLibraryTicketDownloadEventListener)
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static boolean addLibraryEventListener(RenteroLibraryTicketDownloadEventListener listener) {
        return LibraryManager.addTicketDownloadListener(listener);
    }

    /**
     * Removes a {@link RenteroLibraryLoginEventListener}
     *
     * @param listener The {@link RenteroLibraryLoginEventListener} to be removed
     * @return true if the given listener was found and removed, otherwise false
     * @see #removeLoginEventListener(RenteroLibraryLoginEventListener)
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static boolean removeLibraryEventListener(RenteroLibraryLoginEventListener listener) {
        return LibraryManager.removeLoginListener(listener);
    }

    /**
     * Removes a {@link RenteroLibraryProductSyncEventListener}
     *
     * @param listener The {@link RenteroLibraryProductSyncEventListener} to be removed
     * @return true if the given listener was found and removed, otherwise false
     * @see #removeProductSyncEventListener(RenteroLibraryProductSyncEventListener)
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static boolean removeLibraryEventListener(RenteroLibraryProductSyncEventListener listener) {
        return LibraryManager.removeProductSyncListener(listener);
    }

    /**
     * Removes a {@link RenteroLibraryPurchaseEventListener}
     *
     * @param listener The {@link RenteroLibraryPurchaseEventListener} to be removed
     * @return true if the given listener was found and removed, otherwise false
     * @see #removePurchaseEventListener(RenteroLibraryPurchaseEventListener)
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static boolean removeLibraryEventListener(RenteroLibraryPurchaseEventListener listener) {
        return LibraryManager.removePurchaseListener(listener);
    }

    /**
     * Removes a {@link RenteroLibraryTicketSyncEventListener2}
     *
     * @param listener The {@link RenteroLibraryTicketSyncEventListener2} to be removed
     * @return true if the given listener was found and removed, otherwise false
     * @see #removeTicketSyncEventListener(RenteroLibraryTicketSyncEventListener2)
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static boolean removeLibraryEventListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return LibraryManager.removeTicketSyncListener(listener);
    }

    /**
     * Removes a {@link RenteroLibraryTicketDownloadEventListener}
     *
     * @param listener The {@link RenteroLibraryTicketDownloadEventListener} to be removed
     * @return true if the given listener was found and removed, otherwise false
     * @see #removeTicketDownloadEventListener(RenteroLibraryTicketDownloadEventListener)
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static boolean removeLibraryEventListener(RenteroLibraryTicketDownloadEventListener listener) {
        return LibraryManager.removeTicketDownloadListener(listener);
    }

    /**
     * Adds a {@link RenteroLibraryLoginEventListener}.
     *
     * @param listener The {@link RenteroLibraryLoginEventListener} to be added
     * @return true on success, false on failure
     */
    public static boolean addLoginEventListener(RenteroLibraryLoginEventListener listener) {
        return LibraryManager.addLoginListener(listener);
    }

    /**
     * Removes a {@link RenteroLibraryLoginEventListener}
     *
     * @param listener The {@link RenteroLibraryLoginEventListener} to be removed
     * @return true if the given listener was found and removed, otherwise false
     */
    public static boolean removeLoginEventListener(RenteroLibraryLoginEventListener listener) {
        return LibraryManager.removeLoginListener(listener);
    }

    /**
     * Adds a {@link RenteroLibraryProductSyncEventListener}.
     *
     * @param listener The {@link RenteroLibraryProductSyncEventListener} to be added
     * @return true on success, false on failure
     */
    public static boolean addProductSyncEventListener(RenteroLibraryProductSyncEventListener listener) {
        return LibraryManager.addProductSyncListener(listener);
    }

    /**
     * Removes a {@link RenteroLibraryProductSyncEventListener}
     *
     * @param listener The {@link RenteroLibraryProductSyncEventListener} to be removed
     * @return true if the given listener was found and removed, otherwise false
     */
    public static boolean removeProductSyncEventListener(RenteroLibraryProductSyncEventListener listener) {
        return LibraryManager.removeProductSyncListener(listener);
    }

    /**
     * Adds a {@link RenteroLibraryPurchaseEventListener}.
     *
     * @param listener The {@link RenteroLibraryPurchaseEventListener} to be added
     * @return true on success, false on failure
     */
    public static boolean addPurchaseEventListener(RenteroLibraryPurchaseEventListener listener) {
        return LibraryManager.addPurchaseListener(listener);
    }

    /**
     * Removes a {@link RenteroLibraryPurchaseEventListener}
     *
     * @param listener The {@link RenteroLibraryPurchaseEventListener} to be removed
     * @return true if the given listener was found and removed, otherwise false
     */
    public static boolean removePurchaseEventListener(RenteroLibraryPurchaseEventListener listener) {
        return LibraryManager.removePurchaseListener(listener);
    }

    /**
     * Adds a {@link RenteroLibraryTicketDownloadEventListener}.
     *
     * @param listener The {@link RenteroLibraryTicketDownloadEventListener} to be added
     * @return true on success, false on failure
     */
    public static boolean addTicketDownloadEventListener(RenteroLibraryTicketDownloadEventListener listener) {
        return LibraryManager.addTicketDownloadListener(listener);
    }

    /**
     * Removes a {@link RenteroLibraryTicketDownloadEventListener}
     *
     * @param listener The {@link RenteroLibraryTicketDownloadEventListener} to be removed
     * @return true if the given listener was found and removed, otherwise false
     */
    public static boolean removeTicketDownloadEventListener(RenteroLibraryTicketDownloadEventListener listener) {
        return LibraryManager.removeTicketDownloadListener(listener);
    }

    /**
     * Adds a {@link RenteroLibraryTicketSyncEventListener2}.
     *
     * @param listener The {@link RenteroLibraryTicketSyncEventListener2} to be added
     * @return true on success, false on failure
     */
    public static boolean addTicketSyncEventListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return LibraryManager.addTicketSyncListener(listener);
    }

    /**
     * Removes a {@link RenteroLibraryTicketSyncEventListener2}
     *
     * @param listener The {@link RenteroLibraryTicketSyncEventListener2} to be removed
     * @return true if the given listener was found and removed, otherwise false
     */
    public static boolean removeTicketSyncEventListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return LibraryManager.removeTicketSyncListener(listener);
    }

    /**
     * Synchronizes the available products from the service backend.
     *
     * @param context the {@link Context} to be used
     * @param silent  {@code true} if the products shall be synced silently
     * @return {@code true} if the synchronization of the products worked, or
     * {@code false} if not
     */
    public static boolean syncProducts(final Context context, final boolean silent) {
        boolean result = false;
        RuntimeException error = null;
        try {
            result = LibraryManager.syncManifest(context, silent, false);
            return result;
        }
        catch (final RuntimeException e)
        {
            error = e;
             throw e;
        }
        finally
        {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                final JsonObject input = EventPayloads.contextJson(context);

                input.addProperty("silent", silent);
                // Products are always synced with completeRefresh false here. syncTickets(Context,
                // boolean) passes true instead.
                input.addProperty("completeRefresh",false);

                final JsonObject output = EventPayloads.resultJson(result);
                eventLogger.insert(new LogEntry(3, "syncProducts", error, input, output));
                eventLogger.flush();
            }
        }
    }

    /**
     * Updates the list of products in the overview/widget.
     *
     * @param context the {@link Context} to be used
     */
    public static void updateOverviewList(final Context context) {
        RuntimeException error = null;
        try {
            LibraryManager.updateWidgets(context);
        }
        catch (final RuntimeException e)
        {
            error = e;
            throw e;
        }
        finally
        {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                final JsonObject input = EventPayloads.contextJson(context);
                final JsonObject output = EventPayloads.resultJson(true);
                eventLogger.insert(new LogEntry(3, "updateOverviewList", error, input, output));
                eventLogger.flush();
            }
        }
    }

    public static boolean hasSyncedProducts() {
        return LibraryManager.isProductSyncFinished();
    }

    public static boolean isFirstProductSync(final Context context) {
        return ServerTime.isFirstProductSync(context);
    }

    public static long getLastProductSyncDate(final Context context) {
        final long lastProductSyncTime = ServerTime.getLastProductSyncTime(context);

        // Product Sync times are "uptime" times. Transfer to normal "current time millis".
        return lastProductSyncTime + System.currentTimeMillis() - SystemClock.uptimeMillis();
    }

    /**
     * Starts an {@link Activity} which shows the main purchase screen/activity.
     *
     * @param activity            the {@link Activity} to be used
     * @param isStandaloneScreen if the product list screen should be shown as a standalone screen
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    public static int showProductListScreen(final Activity activity, final boolean isStandaloneScreen) throws IllegalArgumentException {
        RuntimeException error = null;
        // result stays 0 if anything below throws, so a failed call is logged with result 0.
        int result = 0;
        try
        {
            LibraryManager.init(activity);
            BackendConfig.getCurrentBackend();
            Backend.ensureInitialized();

            final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
            if (isStandaloneScreen) {
                intentBuilder.rootAction(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
            }

            activity.startActivityForResult(intentBuilder.showProductList().create(activity), LIBRARY_REQUEST_CODE);

            result = LIBRARY_REQUEST_CODE;
            return LIBRARY_REQUEST_CODE;
        }
        catch (final RuntimeException e)
        {
            error = e;
            throw e;
        }
        finally
        {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                final JsonObject input = EventPayloads.contextJson(activity);
                input.addProperty("standaloneScreen", isStandaloneScreen);
                final JsonObject output = EventPayloads.resultJson(result);
                eventLogger.insert(new LogEntry(2, "showProductListScreen", error, input, output));
                eventLogger.flush();
            }

        }

    }

    /**
     * Starts an {@link Activity} which shows the main purchase screen/activity.
     *
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    public static int showProductListScreen(final Activity activity)
    {
        final JsonObject output;
        final JsonObject input;
        RuntimeException error = null;
        int result = 0;
        try
        {
            LibraryManager.init(activity);

            final Bundle data = new Bundle();
            data.putSerializable(DATA_ACTION, LibraryAction.SHOW_PRODCUT_LIST_SCREEN);

            // The return value comes from openLibraryScreen; this overload does not return
            // LIBRARY_REQUEST_CODE itself.
            result = LibraryManager.openLibraryScreen(activity, data);
            return result;
        }
        catch( final RuntimeException e)
        {
            error = e;
            throw e;
        }
        finally
        {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                input = EventPayloads.contextJson(activity);
                output = EventPayloads.resultJson(result);
                eventLogger.insert(new LogEntry(2, "showProductListScreen", error, input, output));
                eventLogger.flush();
            }
        }
    }

    /**
     * Starts an {@link Activity} which shows the main purchase screen/activity
     *
     * @param activity            the {@link Activity} to be used
     * @param isStandaloneScreen if the product list screen should be shown as a standalone screen
     * @param categoryId     Der Identifikator für eine Kategorie.
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    public static int showProductListScreenByCategoryId(final Activity activity, final boolean isStandaloneScreen, final int categoryId) throws IllegalArgumentException {
        LibraryManager.init(activity);
        BackendConfig.getCurrentBackend();
        Backend.ensureInitialized();

        //check for category products
        final CategoryProductRelationDao dao = new CategoryProductRelationDao(activity.getApplicationContext(), DatabaseProvider.getInstance(activity.getApplicationContext()));

        // Both 0 and -1 are mapped to -98, the id that getProductCategories also queries. So 0
        // becomes -98, -1 becomes -98, and 12 stays 12. Every later use, including the intent,
        // gets the mapped id.
        int newCategoryId = (categoryId == 0 || categoryId == -1)? -98 : categoryId;

        // If the mapped category has no products, this falls back to the plain product list with
        // the same standalone flag. This method writes no log entry of its own; only the fallback
        // path is logged, inside showProductListScreen.
        if (dao.getCategoryProductsMap(newCategoryId).size() > 0){

            final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();

            if (isStandaloneScreen) {
                intentBuilder.rootAction(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
            }

            activity.startActivityForResult(intentBuilder.showProductCategory(newCategoryId).create(activity), LIBRARY_REQUEST_CODE);

            return LIBRARY_REQUEST_CODE;
        }else{
            return showProductListScreen(activity, isStandaloneScreen);
        }
    }

    /**
     * Gibt eine Liste von allen Kategorien mit Kategorieinformationen zurück.
     *
     * @param context Der Context für die Open-Helper-Klasse
     * @return {@link HashMap<>} mit Category-Id und Category-Name
     */
    public static HashMap<Integer, String> getProductCategories(final Context context) {
        LibraryManager.init(context);
        final CategoryProductRelationDao mCategoryDao = new CategoryProductRelationDao(context, DatabaseProvider.getInstance(context));
        final LinkedHashMap<Category, List<Product>> categoryProductRelationMap = mCategoryDao.getCategoryProductsMap(-98);

        HashMap<Integer, String> categoryNameIdPair = new HashMap<>();

        // Converting to a HashMap drops the category order of the LinkedHashMap. If two categories
        // share an id, the later one's name overwrites the earlier.
        for (Category category : categoryProductRelationMap.keySet()) {
            categoryNameIdPair.put(category.getId(), category.getName());
        }

        return categoryNameIdPair;
    }

    /**
     * Get the configured Time Zone from Backend
     *
     * @param context the {@link Context} to use
     * @return the backend-specific configured {@link TimeZone}
     */
    @SuppressWarnings("unused")
    public static TimeZone getTimezone(final Context context) {
        LibraryManager.init(context);
        BackendConfig.getCurrentBackend();
        return Backend.getTimeZone();
    }


    /**
     * Check if a {@link RenteRoMobileShopProductData} is purchasable.
     *
     * @param context the {@link Context} to be used
     * @param productData the {@link RenteRoMobileShopProductData} that should be checked
     * @return {@code true} if the product at hand is purchasable, otherwise {@code false}
     */
    public static boolean purchaseableProduct(final Context context, final RenteRoMobileShopProductData productData) {

        boolean result = false;
        RuntimeException error = null;
        RenteroLibraryProduct product = null;
        try {
            LibraryManager.init(context);

            product = new RenteroLibraryProduct(productData);
            BackendConfig.getCurrentBackend();
            final ProductPurchaseChecker checker =
                    new ProductPurchaseChecker(context.getApplicationContext(), product);
            result = checker.check();
            return result;
        }
        catch (final RuntimeException e)
        {
            error = e;
            throw e;
        }
        finally
        {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                final JsonObject input = EventPayloads.contextJson(context);
                // The product is null if its constructor threw. Only the raw productData is logged
                // in that case.
                if (product != null) {
                    input.add("libraryProduct", EventPayloads.gson().toJsonTree(product, RenteroLibraryProduct.class));
                }
                input.add("productData", EventPayloads.toJson(productData));

                eventLogger.insert(new LogEvent(1, "purchaseableProduct", input, new JsonPrimitive(result), error));
                eventLogger.flush();
            }
        }
    }

    /**
     * Check if a {@link RenteRoMobileShopSimpleProductData} is purchasable.
     *
     * @param context the {@link Context} to be used
     * @param productData the {@link RenteRoMobileShopSimpleProductData}that should be checked
     * @return {@code true} if the product at hand is purchasable, otherwise {@code false}
     */
    public static boolean purchaseableProduct(final Context context, final RenteRoMobileShopSimpleProductData productData) {
        boolean result = false;
        RuntimeException error = null;
        String ident = null;
        try {
            LibraryManager.init(context);
            // A null productData throws NullPointerException here. That exception is logged and
            // rethrown like any other RuntimeException, with ident still null.
            ident = productData.getTMSIdentifier();

            final SimpleProductPurchaseChecker checker =
                    new SimpleProductPurchaseChecker(context, ident);

            result = checker.check();
            return result;
        }
        catch (final RuntimeException e)
        {
            error = e;
            throw e;
        }
        finally
        {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                final JsonObject input = EventPayloads.contextJson(context);
                if (ident != null) {
                    input.add("ident", EventPayloads.gson().toJsonTree(ident));
                }
                input.add("simpleProductData", EventPayloads.toJson(productData));

                eventLogger.insert(new LogEvent(1, "purchaseableProduct", input, new JsonPrimitive(result), error));
                eventLogger.flush();
            }
        }
    }

    /**
     * Starts an {@link Activity} which shows the specified product.
     *
     * @param activity             the {@link Activity} to be used
     * @param productData          the {@link RenteRoMobileShopProductData} that should be started
     *                             directly.
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    @Deprecated
    public static int showProduct(final Activity activity,
                                  final RenteRoMobileShopProductData productData) {
        return showProduct(activity, productData, false);
    }

    /**
     * Starts an {@link Activity} which shows the specified product.
     *
     * @param activity             the {@link Activity} to be used
     * @param productData          the {@link RenteRoMobileShopProductData} that should be started
     *                             directly.
     * @param isStandaloneScreen the product screen should be started root screen
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    public static int showProduct(final Activity activity,
                                  final RenteRoMobileShopProductData productData,
                                  final boolean isStandaloneScreen) {
        RuntimeException error = null;
        RenteroLibraryProduct product = null;
        boolean isPurchasable = false;
        try
        {
            LibraryManager.init(activity);
            product = new RenteroLibraryProduct(productData);
            // The purchase check only feeds the log entry. The product screen is started whether
            // or not the product is purchasable.
            isPurchasable = (new ProductPurchaseChecker(activity.getApplicationContext(), product)).check();

            final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
            if (isStandaloneScreen) {
                intentBuilder.rootAction(LibraryAction.SHOW_PRODUCT_SCREEN);
            }

            intentBuilder.showProduct(product);
            activity.startActivityForResult(intentBuilder.create(activity), LIBRARY_REQUEST_CODE);

            return LIBRARY_REQUEST_CODE;
        }
        catch (final RuntimeException e)
        {
            error = e;
            throw e;
        }
        finally
        {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                final JsonObject input = EventPayloads.contextJson(activity);
                if (product != null) {
                    input.add("libraryProduct", EventPayloads.gson().toJsonTree(product, RenteroLibraryProduct.class));
                }
                input.add("productData", EventPayloads.toJson(productData));

                final JsonObject output = EventPayloads.resultJson(isPurchasable);
                output.addProperty("result", 0);
                eventLogger.insert(new LogEvent(2, "showProduct", input, output, error));
                eventLogger.flush();
            }
        }
    }

    /**
     * Starts an {@link Activity} which shows the specified product.
     *
     * @param activity             the {@link Activity} to be used
     * @param simpleProductData          the {@link RenteRoMobileShopSimpleProductData} that should be started
     *                             directly.
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    @Deprecated
    public static int showProduct(final Activity activity,
                                  final RenteRoMobileShopSimpleProductData simpleProductData) {

        return showProduct(activity, simpleProductData, false);
    }

    /**
     * Starts an {@link Activity} which shows the specified product.
     *
     * @param activity             the {@link Activity} to be used
     * @param simpleProductData          the {@link RenteRoMobileShopSimpleProductData} that should be started
     *                             directly.
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    public static int showProduct(final Activity activity,
                                  final RenteRoMobileShopSimpleProductData simpleProductData,
                                  final boolean isStandaloneScreen) {
        RuntimeException error = null;
        RenteroLibrarySimpleProduct product = null;
        boolean isPurchasable = false;
        try {
            LibraryManager.init(activity);
            product = new RenteroLibrarySimpleProduct(simpleProductData);
            // As in the other overload, isPurchasable is logged but does not decide whether the
            // screen opens.
            isPurchasable = new SimpleProductPurchaseChecker(activity.getApplicationContext(), product.getIdentifier()).check();

            final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
            if (isStandaloneScreen) {
                intentBuilder.rootAction(LibraryAction.SHOW_PRODUCT_SCREEN);
            }

            activity.startActivityForResult(intentBuilder.showProduct(product).create(activity), LIBRARY_REQUEST_CODE);

            return LIBRARY_REQUEST_CODE;
        }
        catch (final RuntimeException e)
        {
            error = e;
            throw e;
        }
        finally
        {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                final JsonObject input = EventPayloads.contextJson(activity);
                if (product != null) {
                    input.add("libProd", EventPayloads.gson().toJsonTree(product, RenteroLibrarySimpleProduct.class));
                }
                input.add("simpleProductData", EventPayloads.toJson(simpleProductData));

                final JsonObject output = EventPayloads.resultJson(isPurchasable);
                output.addProperty("result", 0);
                eventLogger.insert(new LogEvent(2, "showProduct", input, output, error));
                eventLogger.flush();
            }
        }
    }

    /**
     * Starts an {@link Activity} which shows the specified product.
     *
     * @param activity             the {@link Activity} to be used
     * @param relationData         the {@link RenteRoMobileShopRelationData} that contains
     *                             identification data for the product to be shown.
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    @Deprecated
    public static int showProduct(final Activity activity, final RenteRoMobileShopRelationData relationData) {
        return showProduct(activity, relationData, false);
    }

    /**
     * Starts an {@link Activity} which shows the specified product.
     *
     * @param activity             the {@link Activity} to be used
     * @param relationData         the {@link RenteRoMobileShopRelationData} that contains
     *                             identification data for the product to be shown.
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    public static int showProduct(final Activity activity, final RenteRoMobileShopRelationData relationData, final boolean isStandaloneScreen) {
        RuntimeException error = null;
        RelationProductIdent prodIdent = null;
        try {
            LibraryManager.init(activity);
            prodIdent = new RelationProductIdent(relationData);

            final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
            if (isStandaloneScreen) {
                intentBuilder.rootAction(LibraryAction.SHOW_PRODUCT_SCREEN);
            }

            activity.startActivityForResult(intentBuilder.showProduct(prodIdent).create(activity), LIBRARY_REQUEST_CODE);

            return LIBRARY_REQUEST_CODE;
        }
        catch (final RuntimeException e)
        {
            error = e;
            throw e;
        }
        finally
        {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                final JsonObject input = EventPayloads.contextJson(activity);
                if (prodIdent != null) {
                    input.add("prodIdent", EventPayloads.gson().toJsonTree(prodIdent, RelationProductIdent.class));
                }
                input.add("simpleProductData", EventPayloads.toJson(relationData));

                final JsonObject output = EventPayloads.resultJson(true);
                output.addProperty("result", 0);
                eventLogger.insert(new LogEvent(2, "showProduct", input, output, error));
                eventLogger.flush();
            }
        }

    }

    /**
     * Starts an {@link Activity} which shows the specified product.
     *
     * @param activity             the {@link Activity} to be used
     * @param product              the {@link RenteRoMobileShopRelationProduct} that should be started
     *                             directly.
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    @Deprecated
    public static int showProduct(final Activity activity, final RenteRoMobileShopRelationProduct product) {
        return showProduct(activity, product, false);
    }

    /**
     * Starts an {@link Activity} which shows the specified product.
     *
     * @param activity             the {@link Activity} to be used
     * @param relationProduct              the {@link RenteRoMobileShopRelationProduct} that should be started
     *                             directly.
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    public static int showProduct(final Activity activity, final RenteRoMobileShopRelationProduct relationProduct, final boolean isStandaloneScreen) {
        RuntimeException error = null;

        try
        {
            // The null check sits inside the try, so a null relationProduct is logged with its
            // IllegalArgumentException before it reaches the caller.
            if (relationProduct == null) {
                throw new IllegalArgumentException("relationProduct == null");
            }

            LibraryManager.init(activity);

            final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
            if (isStandaloneScreen) {
                intentBuilder.rootAction(LibraryAction.SHOW_PRODUCT_SCREEN);
            }

            activity.startActivityForResult(intentBuilder.showProduct(relationProduct).create(activity), LIBRARY_REQUEST_CODE);

            return LIBRARY_REQUEST_CODE;
        }
        catch (final RuntimeException e)
        {
            error = e;
            throw e;
        }
        finally {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                final JsonObject input = EventPayloads.contextJson(activity);
                input.add("relationProduct", EventPayloads.gson().toJsonTree(relationProduct, RenteRoMobileShopRelationProduct.class));

                final JsonObject output = EventPayloads.resultJson(true);
                output.addProperty("result", 0);
                eventLogger.insert(new LogEvent(2, "showProduct", input, output, error));
                eventLogger.flush();
            }
        }
    }

    /**
     * Requests a complete {@link RenteRoMobileShopRelationProduct} if only incomplete
     * {@link RenteRoMobileShopRelationData} is available.
     *
     * @param context         the {@link Context} to be used
     * @param relationData    the {@link RenteRoMobileShopRelationData} for the product
     * @param requestCallback the requestCallback for being notified when the requested
     *                        {@link RenteRoMobileShopRelationProduct}  is available (or not)
     * @return a {@link Cancelable} for the request, or {@code null}
     */
    public static Cancelable loadRelationProduct(final Context context,
                                                 final RenteRoMobileShopRelationData relationData,
                                                 final RenteroLibraryRelationProductRequestCallback requestCallback) {
        RuntimeException error = null;
        RelationProductIdent prodIdent = null;
        ServiceTask<RelationProductResponse> task = null;
        try {
            // Both argument checks run before LibraryManager.init, so invalid input is rejected
            // without initializing the library. The rejection is still logged by the finally
            // block.
            if (relationData == null) {
                throw new IllegalArgumentException("relationData == null");
            }

            if (requestCallback == null) {
                throw new IllegalArgumentException("callback == null");
            }

            prodIdent = new RelationProductIdent(relationData);

            LibraryManager.init(context);
            task = LibraryManager.requestRelationProduct(context, prodIdent, relationData, requestCallback);
            return task;
        }
        catch (final RuntimeException e)
        {
            error = e;
            throw e;
        }
        finally
        {
            final EventLogger eventLogger = LibraryManager.getDataCache();
            if (eventLogger != null) {
                final JsonObject input = EventPayloads.contextJson(context);
                if (prodIdent != null) {
                    input.add("relIdent", EventPayloads.gson().toJsonTree(prodIdent, RelationProductIdent.class));
                }
                input.add("relationData", EventPayloads.toJson(relationData));

                // Success is logged as "no exception was thrown". A null task still counts as
                // success; the "result" property records whether a Cancelable came back.
                final JsonObject output = EventPayloads.resultJson(error == null);
                output.addProperty("result", task == null? "null":"Cancelable");
                eventLogger.insert(new LogEvent(3, "loadRelationProduct", input, output, error));
                eventLogger.flush();
            }
        }
    }

    /**
     * Triggers the Sync with all Tickets
     *
     * @param context the {@link Context} to be used
     * @param silent  {@code true} if the tickets shall be synced silently
     * @return {@code true} if a sync task has been started or {@code false} if no sync task has been started.
     */
    public static boolean syncTickets(final Context context, final boolean silent) {
        // The short form always asks for a complete refresh.
        return syncTickets(context, silent, true);
    }

    public static boolean syncTickets(final Context context, final boolean silent, boolean completeRefresh) {
        return LibraryManager.syncTickets(context, silent, completeRefresh, false);
    }

    public static AlertDialog.Builder buildDownloadFailedTicketDialog(final Context context, final BaseTicketMeta ticketMeta) {
        // The purchase id is read once, when the dialog is built. Later changes to ticketMeta do
        // not affect the download, and a null ticketMeta fails here rather than on click.
        final String purchaseId = ticketMeta.getPurchaseId();

        // The builder is returned unshown; the caller must create and show the dialog. The
        // negative button has no listener and only dismisses.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.error_ticket_downlaod_failed_title)
                .setMessage(R.string.error_ticket_downlaod_failed)
                .setPositiveButton(R.string.error_ticket_downlaod_failed_button_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download button requests exactly one purchase id.
                        final ArrayList<String> ids = CollectionUtils.toArrayList(new String[]{purchaseId});
                        LibraryManager.downloadTicketsByIds(context, ids);
                    }
                })
                .setNegativeButton(R.string.error_ticket_downlaod_failed_button_cancel, null);

        return builder;
    }

    public static boolean downloadTicketTemplates(final Context context) {
        return LibraryManager.downloadAllTickets(context);
    }

    public static boolean downloadTicketTemplates(final Context context, final ArrayList<String> purchaseIdList) {
        return LibraryManager.downloadTicketsByIds(context, purchaseIdList);
    }

    public static boolean hasSyncedTickets() {
        return LibraryManager.isTicketSyncFinished();
    }

    public static boolean isFirstTicketSync(final Context context) {
        return ServerTime.isFirstTicketSync(context);
    }

    public static long getLastTicketSyncDate(final Context context) {
        final long lastTicketSyncTime = ServerTime.getLastTicketSyncTime(context);

        // Ticket Sync times are "uptime" times. Transfer to normal "current time millis".
        return lastTicketSyncTime + System.currentTimeMillis() - SystemClock.uptimeMillis();
    }

    /**
     * Starts an {@link Activity} which shows the ticket list.
     *
     * @param activity the {@link Activity} to be used
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    public static int showTicketListScreen(final Activity activity) {
        LibraryManager.init(activity);

        final Bundle data = new Bundle();
        data.putSerializable(DATA_ACTION, LibraryAction.SHOW_TICKET_LIST_SCREEN);

        return LibraryManager.openLibraryScreen(activity, data);
    }

    /**
     * Starts an {@link Activity} which shows the ticket list with specified tab.
     *
     * @param activity the {@link Activity} to be used
     * @return {@link #LIBRARY_REQUEST_CODE}
     */
    public static int showTicketListScreen(final Activity activity, final TicketListTabId tab) {
        LibraryManager.init(activity);

        // The tab is passed as bundle data to openLibraryScreen, not as an intent started here.
        return LibraryManager.openLibraryScreen(activity, new RenteroIntentBuilder().showTicketsTab(tab).createData());
    }

    public static List<BaseTicketMeta> getTickets(final Context context) {
        LibraryManager.init(context);
        final TicketRepository ticketRepository = new TicketRepository(context, DatabaseProvider.getInstance(context));
        // This reads the local ticket store only; it does not trigger a sync.
        return ticketRepository.getAllTickets();
    }

    public static void showTicket(final Context context, final String ticketId) throws TicketNotFoundException {
        RenteroTicketActivity.startTicket(context, ticketId);
    }

    public static int showInfoScreen(final Activity activity) {
        return showInfoScreen(activity, false);
    }

    public static int showInfoScreen(final Activity activity, final boolean isStandaloneScreen) {
        final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
        if (isStandaloneScreen) {
            intentBuilder.rootAction(LibraryAction.SHOW_INFO_SCREEN);
        }

        activity.startActivityForResult(intentBuilder.showInfo().create(activity), LIBRARY_REQUEST_CODE);

        return LIBRARY_REQUEST_CODE;
    }

    public static int showPersonalData(final Activity activity, final boolean isStandaloneScreen) throws IllegalArgumentException, IllegalStateException {
        LibraryManager.init(activity);
        // The feature check runs before the login check. A logged-out user on a backend without
        // CustomerData gets IllegalArgumentException, not IllegalStateException.
        if (!BackendConfig.getCurrentBackend().isCustomerDataEnabled()) {
            throw new IllegalArgumentException("Feature CustomerData is missing");
        }

        if (!isUserLoggedIn(activity)) {
            throw new IllegalStateException("User not Logged in");
        }

        final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
        if (isStandaloneScreen) {
            intentBuilder.rootAction(LibraryAction.SHOW_PERSONAL_DATA_SCREEN);
        }

        activity.startActivityForResult(intentBuilder.showPersonalData().create(activity), LIBRARY_REQUEST_CODE);

        return LIBRARY_REQUEST_CODE;
    }

    public static int showLoginData(final Activity activity, final boolean isStandaloneScreen) throws IllegalArgumentException, IllegalStateException {
        LibraryManager.init(activity);
        // The order is the same as in showPersonalData: a missing ChangeCredentials feature is
        // reported before a missing login.
        if (!BackendConfig.getCurrentBackend().isChangeCredentialsEnabled()) {
            throw new IllegalArgumentException("Feature ChangeCredentials is missing");
        }

        if (!isUserLoggedIn(activity)) {
            throw new IllegalStateException("User not Logged in");
        }

        final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
        if (isStandaloneScreen) {
            intentBuilder.rootAction(LibraryAction.SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN);
        }

        activity.startActivityForResult(intentBuilder.showChangeLoginCredentials().create(activity), LIBRARY_REQUEST_CODE);

        return LIBRARY_REQUEST_CODE;
    }

    public static int showLoginScreen(final Activity activity) throws IllegalStateException {
        return showLoginScreen(activity, false);
    }

    public static int showLoginScreen(final Activity activity, final boolean isStandaloneScreen) throws IllegalStateException {
        // isUserLoggedIn calls LibraryManager.init, so the library is initialized before the
        // intent is built, even though this method never calls init itself.
        if (isUserLoggedIn(activity)) {
            throw new IllegalStateException("User is already logged in! Please call RenteroLibrary.logoutCurrentUser(Context) first");
        }

        final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
        if (isStandaloneScreen) {
            intentBuilder.rootAction(LibraryAction.SHOW_LOGIN_SCREEN);
        }

        activity.startActivityForResult(intentBuilder.showLogin().create(activity), LIBRARY_REQUEST_CODE);

        return LIBRARY_REQUEST_CODE;
    }

    public static int showDashboard(final Activity activity) {
        LibraryManager.init(activity);
        if (BackendConfig.getCurrentBackend().isDashboardEnabled()) {
            final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
            // The dashboard is always started as the root screen; there is no standalone flag
            // here.
            intentBuilder.rootAction(LibraryAction.SHOW_DASHBOARD);

            activity.startActivityForResult(intentBuilder.showDashboard().create(activity), LIBRARY_REQUEST_CODE);

            return LIBRARY_REQUEST_CODE;
        } else {
            // -1 means the dashboard is disabled for the current backend, and no activity was
            // started. Callers must not treat this as a request code.
            return -1;
        }
    }

    /**
     * Both branches delegate. The return value is LIBRARY_REQUEST_CODE or -1 from showDashboard,
     * or whatever openLibraryScreen returns for the ticket list.
     */
    public static int showDefaultRootScreen(final Activity activity) {
        LibraryManager.init(activity);
        final RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
        final Backend backend = BackendConfig.getCurrentBackend();
        if (backend.isDashboardEnabled()) {
            return showDashboard(activity);
        } else {
            return showTicketListScreen(activity);
        }
    }

    /**
     * Checks if the current user is logged in.
     *
     * @param context the {@link Context} to be used
     * @return {@code true} if the TMS is logged in, otherwise {@code false}
     */
    public static boolean isUserLoggedIn(final Context context) {
        LibraryManager.init(context);
        // Both the session flag and stored credentials are required; either alone counts as logged
        // out.
        return MobileShopSession.isLoggedIn(context) && MobileShopSession.hasCredentials(context);
    }

    /**
     * @param context the {@link Context} to be used
     * @return the username (or customer ID) of the currently logged in user, or {@code null} if
     * not logged in.
     */
    public static String getCurrentUser(final Context context) {
        // UnavailableException means no user is logged in, and it is turned into a null return.
        // Other exceptions pass through.
        try {
            return MobileShopSession.getUsername(context);
        } catch (final UnavailableException e) {
            // no user logged in, return null
        }
        return null;
    }

    /**
     * Completely logs out the current user session.
     *
     * @param context the {@link Context} to be used
     */
    @SuppressWarnings("unused")
    public static void logoutCurrentUser(final Context context) {
        MobileShopSession.logoutRemote(context);
    }

    /**
     * Sets the navigationDrawer-Handler.
     *
     * @param navigationDrawerHandler the actual {@link RenteroLibraryNavigationDrawerHandler}
     */
    @SuppressWarnings("unused")
    public static void setNavigationDrawerHandler(final RenteroLibraryNavigationDrawerHandler navigationDrawerHandler) {
        // This is a single static slot for the whole process. Each call replaces the previous
        // handler, and null is stored as given.
        sNavigationDrawerHandler = navigationDrawerHandler;
    }

    public static RenteroLibraryNavigationDrawerHandler getNavigationDrawerHandler() {
        return sNavigationDrawerHandler;
    }

    /**
     * Sets the tabBar-Handler.
     *
     * @param tabBarHandler the actual {@link RenteroLibraryTabBarHandler}
     */
    @SuppressWarnings("unused")
    public static void setTabBarHandler(final RenteroLibraryTabBarHandler tabBarHandler) {
        // The same single static slot rule applies as for the navigation drawer handler.
        sTabBarHandler = tabBarHandler;
    }

    public static RenteroLibraryTabBarHandler getTabBarHandler() {
        return sTabBarHandler;
    }

    @SuppressWarnings("unused")
    public static Set<String> getBackendKeys(final Context context) {
        return BackendConfig.getBackendKeys();
    }

    /**
     * @return A set of all backend keys supported by the configuration.
     */
    public static Set<String> getBackendKeys() {
        return BackendConfig.getBackendKeys();
    }

    /**
     * Persists a new backend as the user's current.
     *
     * @param context    the {@link Context} to be used
     * @param backendKey the key of the new backend to be used
     */
    public static void setBackend(final Context context, final String backendKey) {
        // The key is validated before anything is persisted, so an unknown key leaves the current
        // backend unchanged.
        if (!BackendConfig.isValidBackendKey(backendKey)) {
            throw new IllegalArgumentException("Invalid backendKey " + backendKey);
        }
        // The application context is used, so the persisted backend is not tied to the caller's
        // lifetime.
        BackendConfig.persistBackend(context.getApplicationContext(), BackendConfig.getBackend(backendKey));
    }

    /**
     * Updates the URL and the API key for a given backend.
     *
     * @param context  the {@link Context} to be used
     * @param bckProfileKey the Backend to be updated (must exist)
     * @param url      the new URL to be set
     * @param apiKey   the new API key to be set
     * @return {@code true}
     */
    public static boolean updateBackend(final Context context, final String bckProfileKey, final String url, final String apiKey) {
        boolean result = true;
        final Backend backend = BackendConfig.getBackend(bckProfileKey);
        // This changes the Backend object in place. The return is always true; an unknown key
        // throws instead of returning false.
        if (backend != null) {
            backend.setUrl(url);
            backend.setApiKey(apiKey);
        } else {
            throw new IllegalArgumentException("no such backend: " + bckProfileKey);
        }

        return result;
    }

    public static void setLocationResult(final Activity activity, final RenteRoMobileShopLocation location) {
        final MobileShopLocation locationResult = new MobileShopLocation(location);
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_LOCATION, locationResult);
        // The result is only delivered to the caller's onActivityResult once the activity
        // finishes.
        activity.setResult(Activity.RESULT_OK, intent);
    }


    public static void setLocationPickerIntent(final String bckProfilekey, final Intent intent) {
        LibraryManager.disableFeatureA(bckProfilekey);
    }

    public static void setJourneyPlannerIntent(final String bckProfilekey, final Intent intent) {
        LibraryManager.disableFeatureB(bckProfilekey);
    }

    public static void setProductListIntent(final String bckProfilekey, final Intent intent) {
        LibraryManager.enableProductList(bckProfilekey);
    }

    public static void setTicketListIntent(final String bckProfilekey, final Intent intent) {
        // The intent is stored per backend key.
        LibraryManager.putTicketListIntent(bckProfilekey, intent);
    }

    public static void setExternalTrackerForBackend(final Context context, final String bckProfilekey, final RenteroLibraryExternalTracker tracker) {
        LibraryManager.unsupportedBackendFeature(context, bckProfilekey);
    }

    public static void setDrawerToggleIsBackButton(final boolean defaultToolbarIcon) {
        // This is a static field on LibraryManager, so it affects every library screen opened
        // afterwards, across all backends.
        LibraryManager.featureEnabled = defaultToolbarIcon;
    }

    public static void requestAccessToken(final Context context, final String product, final RenteroLibraryAccessTokenCallback callback) {
        if (!isUserLoggedIn(context)) {
            // -2 is reported when no user is logged in. No request is built or sent in that case.
            // The callback must be non-null, because every path calls it.
            callback.onAccessTokenRequestFailed(-2);
            return;
        }

        final AccessTokenParams params = new AccessTokenParams(product);
        final AccessTokenRequest request = new AccessTokenRequest(context, params);

        final ResponseCallbacks.AuthenticationListener authListener = new ResponseCallbacks.AuthenticationListener() {

            @Override
            public void onUserAuthentificationWrong() {
                // A failed authentication is reported as 401, no matter which status the server
                // returned.
                callback.onAccessTokenRequestFailed(401);
            }
        };

        final ResponseCallbacks.ErrorListener errorListener = new ResponseCallbacks.ErrorListener() {

            @Override
            public void onErrorOccured(final HttpResponseStatus responseStatus) {
                // Other errors pass the HTTP status code through unchanged.
                callback.onAccessTokenRequestFailed(responseStatus.getStatusCode());
            }
        };

        final ServiceTask<AccessTokenData> task = new ServiceTask<AccessTokenData>(context, authListener, errorListener) {

            @Override
            protected void onSuccess(final AccessTokenData result) {
                if (result.getToken() != null) {
                    callback.onAccessTokenAvailable(result.getToken());
                } else {
                    // A successful response without a token is reported as -1. Together with -2
                    // above, negative codes come from this method, not from HTTP.
                    callback.onAccessTokenRequestFailed(-1);
                }
            }

            @Override
            protected void onResponseReceived(final ResponseWrapper responseWrapper) {
                super.onResponseReceived(responseWrapper);
            }

            @Override
            protected void onTaskFinished() {
            }
        };

        task.execute(request);
    }

}
