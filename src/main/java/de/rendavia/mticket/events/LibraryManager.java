/*
 * Static entry point that sets up the library's shared services once, opens library screens inside
 * a RenteroActivity, and starts the manifest, ticket-sync and ticket-download services. Each
 * service start builds its own ResultReceiver, which turns result codes into calls on static
 * listener sets and sets the static "finished" flags read by the getters. Resources are served
 * straight from the repository, or queued until a local broadcast reports the file loaded while
 * the resource service runs. init must run before any of this; the service entry points call it
 * themselves, and it does work only on its first call. A static bundle also keeps Parcelable
 * intents keyed per backend.
 */
package de.rendavia.mticket.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieSyncManager;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.FragmentNavigator;
import de.rendavia.mticket.MessageDownloadListener;
import de.rendavia.mticket.PaymentListListener;
import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.RenteRoMobileShopRelationData;
import de.rendavia.mticket.RenteRoMobileShopRelationProduct;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryLoginEventListener;
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.RenteroLibraryRelationProductRequestCallback;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.buyticket.list.ProductListFragment;
import de.rendavia.mticket.buyticket.list.ProductListPagerFragment;
import de.rendavia.mticket.common.CollectionUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.core.CoreInitializer;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.passwordchange.PasswordChangeFragment;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment2;
import de.rendavia.mticket.helpers.ResourceUtils;
import de.rendavia.mticket.model.relation.Relation;
import de.rendavia.mticket.model.relation.RelationProductRequestBody;
import de.rendavia.mticket.model.relation.RelationProductResponse;
import de.rendavia.mticket.model.resource.ResourceFile;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TransferTicketBody;
import de.rendavia.mticket.model.ticket.TransferTicketResult;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.relation.RelationProductRequest;
import de.rendavia.mticket.request.transfer.TransferTicketRequest;
import de.rendavia.mticket.services.BaseResultReceiver;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.services.widget.AppWidgetUpdateService;
import de.rendavia.mticket.services.widget.BaseAppWidgetProvider;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.sharedprefs.OnSessionChangedListener;
import de.rendavia.mticket.eventlog.EventLogger;
import de.rendavia.mticket.storage.resource.ResourceRepository;
import de.rendavia.mticket.ticketstorage.TicketStorageHelper;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.ticketkauf.common.ResponseCallbacks.AuthenticationListener;
import de.rendavia.ticketkauf.common.ResponseCallbacks.ErrorListener;
import de.rendavia.ticketkauf.service.ResponseWrapper;
import de.rentero.mobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Every field and method is static, so all callers share one listener registry, one
 * pending-request list and one set of flags for the life of the process.
 */
public class LibraryManager {
    private static final String TAG = "b";
    /**
     * Shared store of Parcelable intents keyed by a prefix plus a backend key; putTicketListIntent
     * and mergeIntentExtras write to it, getIntentExtra and the getXIntent methods read from it.
     */
    private static final Bundle intentExtras = new Bundle();
    /**
     * CopyOnWriteArraySet iterates over a snapshot, so a listener can remove itself while being
     * notified without a ConcurrentModificationException. Its set semantics make add return false
     * for a listener already registered, which the addXListener methods pass on to the caller.
     */
    private static final CopyOnWriteArraySet<RenteroLibraryLoginEventListener> loginListeners = new CopyOnWriteArraySet<>();
    /**
     * Told about resource changes by ResourceBroadcastReceiver: onLogosChanged when the resource
     * service finishes, and onResourceLoaded for each loaded file.
     */
    private static final CopyOnWriteArraySet<PaymentListListener> resourceListeners = new CopyOnWriteArraySet<>();
    private static final CopyOnWriteArraySet<RenteroLibraryProductSyncEventListener> productSyncListeners = new CopyOnWriteArraySet<>();
    private static final CopyOnWriteArraySet<MessageDownloadListener> messageDownloadListeners = new CopyOnWriteArraySet<>();
    private static final CopyOnWriteArraySet<RenteroLibraryPurchaseEventListener> purchaseListeners = new CopyOnWriteArraySet<>();
    private static final CopyOnWriteArraySet<RenteroLibraryTicketSyncEventListener2> ticketSyncListeners = new CopyOnWriteArraySet<>();
    private static final CopyOnWriteArraySet<RenteroLibraryTicketDownloadEventListener> ticketDownloadListeners = new CopyOnWriteArraySet<>();
    /**
     * Plain unsynchronized list, changed by requestResource, cancelResourceRequests and
     * ResourceBroadcastReceiver. LocalBroadcastManager delivers onReceive on the main thread, so
     * the other two methods should also run there to avoid concurrent changes.
     */
    private static final ArrayList<PendingResourceRequest> pendingResourceRequests = new ArrayList<>();
    /**
     * Null until the first init call creates it.
     */
    private static EventLogger dataCache;
    /**
     * The three finished flags are only ever set to true in this class, so once set they stay true
     * for the rest of the process.
     */
    private static boolean productSyncFinished = false;
    private static boolean ticketSyncFinished = false;
    private static boolean messageDownloadFinished = false;
    /**
     * Guards init so only the first call registers receivers and listeners; later calls return at
     * once.
     */
    private static boolean initialized = false;
    public static boolean featureEnabled;
    /**
     * Passes MobileShopSession login and logout events on to every registered login listener. init
     * registers it once.
     */
    private static OnSessionChangedListener sessionListener = new OnSessionChangedListener() {
        @Override
        public final void onUserLoggedOut() {
            for (RenteroLibraryLoginEventListener listener : loginListeners) {
                listener.onUserLoggedOut();
            }
        }

        @Override
        public final void onUserLoggedIn() {
            for (RenteroLibraryLoginEventListener listener : loginListeners) {
                listener.onUserLoggedIn();
            }
        }
    };

    /**
     * Safe to call repeatedly. Every service entry point and updateWidgets calls it first, so
     * callers don't have to call it before those.
     */
    public static void init(Context context) {
        if (!initialized) {
            // Only the application context is handed to the long-lived objects set up below, so an
            // Activity passed in is not kept alive by them.
            Context applicationContext = context.getApplicationContext();
            try {
                // Forces the AsyncTask class to be loaded on this thread
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
                // ignore
            }
            // Android needs CookieSyncManager.createInstance to have run before
            // CookieSyncManager.getInstance can be used anywhere in the process.
            CookieSyncManager.createInstance(applicationContext);
            // Initialize tracking
            TrackerRegistry.init(applicationContext);

            // Without this registration, login listeners, including the LoginSessionListener added
            // below, would never receive session events.
            MobileShopSession.addSessionListener(sessionListener);

            BackendConfig.init(applicationContext);

            CoreInitializer.init(applicationContext);

            // The receiver is registered for both resource actions and never unregistered, so it
            // keeps serving pending resource requests for the life of the process.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(applicationContext);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ResourceService.ACTION_FINISHED);
            filter.addAction(ResourceService.ACTION_FILE_LOADED);
            broadcastManager.registerReceiver(new ResourceBroadcastReceiver(), filter);

            // init database storage
            dataCache = new EventLogger(applicationContext, DatabaseProvider.getInstance(applicationContext));

            // Set before the last two steps, so a nested call to init during them would return at
            // once instead of registering everything again.
            initialized = true;
            BaseAppWidgetProvider.init(applicationContext);

            // Added through the same set as external listeners, so its logout handling runs
            // alongside theirs on every logout.
            addLoginListener(new LoginSessionListener(applicationContext));
        }
    }

    /**
     * Holds the application context from init and, on logout, resets the purchase confirmation
     * state kept in the session and in preferences.
     */
    private static final class LoginSessionListener implements RenteroLibraryLoginEventListener {

        private final Context context;

        private LoginSessionListener(Context context) {
            this.context = context;
        }

        @Override
        public void onUserLoggedIn() {
            // Do nothing
        }

        @Override
        public void onUserLoggedOut() {
            // Resets the session's confirmed purchase and stores false for the confirm-purchase
            // checkbox preference, so these values are not kept after a logout.
            MobileShopSession.resetConfirmedPurchase(context, true);
            MobileShopPrefs.putBoolean(context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, Boolean.valueOf(false));
        }
    }

    /**
     * The caller's extras bundle is changed in place: "origin" is set to "timetable" before
     * dispatching. Inside a RenteroActivity the action is shown directly as a non-tab entry; from
     * any other Activity a RenteroActivity is started with the extras under the DATA key.
     */
    public static int openLibraryScreen(Activity activity, Bundle extras) {
        extras.putString("origin", "timetable");
        if (activity instanceof RenteroActivity) {
            dispatchAction((RenteroActivity) activity, extras, false);
            return 0;
        } else {
            // The RenteroActivity started here gets the extras under the DATA key and, as the
            // request code shows, reports back through the caller's onActivityResult.
            Intent intent = new Intent(activity, RenteroActivity.class);
            intent.putExtra("de.rendavia.mticket.RenteroLibrary.DATA", extras);
            // Returns the request code the caller should match in onActivityResult. It returns 0
            // when the screen is shown in the current RenteroActivity instead.
            activity.startActivityForResult(intent, 8425);
            return 8425;
        }
    }

    /**
     * Shows up to two screens. On a tab entry the tab action is shown first, then the ACTION extra
     * if it differs. Example: tab entry, no tab action, dashboard enabled, ACTION
     * SHOW_LOGIN_SCREEN gives the dashboard, then the login screen. With ACTION SHOW_DASHBOARD,
     * only one dashboard is shown. Each screen starts with a clear() on the navigator.
     */
    public static void dispatchAction(RenteroActivity activity, Bundle extras, boolean isTabEnter) {
        // Bundle.getSerializable returns null when the key is absent, so a bundle without an
        // ACTION extra shows nothing unless this is a tab entry.
        RenteroLibrary.LibraryAction action = (RenteroLibrary.LibraryAction) extras.getSerializable("de.rendavia.mticket.RenteroLibrary.ACTION");

        // Only read when choosing the default tab action below.
        Backend backend = BackendConfig.getCurrentBackend();
        if (isTabEnter) {
            RenteroLibrary.LibraryAction tabAction = (RenteroLibrary.LibraryAction) extras.getSerializable("de.rendavia.mticket.RenteroLibrary.TAB_ENTER_ACTION");

            // fall back to a default tab action if none is set
            if (tabAction == null || tabAction == RenteroLibrary.LibraryAction.ENTER_TAB) {
                if (backend.isDashboardEnabled()) {
                    tabAction = RenteroLibrary.LibraryAction.SHOW_DASHBOARD;
                } else {
                    tabAction = RenteroLibrary.LibraryAction.SHOW_TICKET_LIST_SCREEN;
                }
            }

            // only show the action if it differs from the action set in action tag
            if (tabAction != action) {
                // first show the enter action, before the action attribut is handled
                showFragmentForAction(activity, extras, tabAction);
            }
        }

        // The null check matters: showFragmentForAction switches on the action, and switching on a
        // null enum throws NullPointerException.
        if (action != null) {
            showFragmentForAction(activity, extras, action);
        }
    }

    /**
     * Clears the navigator, then shows one new fragment, handing it the extras and a tag.
     * ENTER_TAB has no case of its own, so it ends up in the default branch and shows the ticket
     * list, as does any other action without a case.
     */
    private static void showFragmentForAction(RenteroActivity activity, Bundle extras, RenteroLibrary.LibraryAction action) {
        FragmentNavigator eosFragmentManager = activity.getEosFragmentManager();
        eosFragmentManager.clear();
        switch (action) {
            case SHOW_PRODUCT_SCREEN:
                extras.getParcelable("de.rendavia.mticket.RenteroLibrary.PRODUCT");
                BackendConfig.getCurrentBackend();
                ProductFragment productFragment = new ProductFragment(activity.getContextFragment());
                eosFragmentManager.showFragment(productFragment, extras, ProductFragment.TAG);
                break;
            case SHOW_INFO_SCREEN:
                eosFragmentManager.showFragment(new InfoOptionFragment(), extras, InfoOptionFragment.TAG);
                break;
            case SHOW_LOGIN_SCREEN:
                eosFragmentManager.showFragment(new LoginFragment(activity
                        .getContextFragment()), extras, LoginFragment.TAG);
                break;
            case SHOW_PERSONAL_DATA_SCREEN:
                eosFragmentManager.showFragment(new CustomerDataFragment(), extras, CustomerDataFragment.TAG);
                break;
            case SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN:
                eosFragmentManager.showFragment(new PasswordChangeFragment(), extras, PasswordChangeFragment.TAG);
                break;
            case SHOW_PRODCUT_LIST_SCREEN:
                BackendConfig.getCurrentBackend();
                // The backend config picks the paged or the plain product list; both get the
                // activity's context fragment.
                if (BackendConfig.getCurrentBackend().isProductListPagerEnabled()) {
                    eosFragmentManager.showFragment(new ProductListPagerFragment(activity.getContextFragment()),
                            extras, ProductListPagerFragment.TAG);
                } else {
                    eosFragmentManager.showFragment(new ProductListFragment(activity.getContextFragment()),
                            extras, ProductListFragment.TAG);
                }
                break;
            case SHOW_TICKET_LIST_SCREEN:
                eosFragmentManager.showFragment(new TicketListFragment2(), extras, TicketListFragment2.TAG);
                break;
            case SHOW_REQUEST_RECEIPT:
                // This screen is tagged with its class's simple name instead of a TAG constant, so
                // navigator lookups for it must use that name.
                eosFragmentManager.showFragment(new ReceiptFragment(), extras, ReceiptFragment.class.getSimpleName());
                break;
            case SHOW_DASHBOARD:
                eosFragmentManager.showFragment(new DashboardFragment(activity.getContextFragment()), extras, DashboardFragment.TAG);
                break;
            // Any action without a case is logged as an error and falls back to the ticket list,
            // so the activity never ends up with an empty screen.
            default:
                LogCat.e(RenteroLibrary.TAG, "forwardToFragment: unknown action: " + action);
                eosFragmentManager.showFragment(new TicketListFragment2(), extras, TicketListFragment2.TAG);
                break;
        }
    }

    /**
     * Returns null until init has run.
     */
    public static EventLogger getDataCache() {
        return dataCache;
    }

    /**
     * True from the first successful product sync in this process onward; listeners are notified
     * before the flag is set.
     */
    public static boolean isProductSyncFinished() {
        return productSyncFinished;
    }

    public static boolean isTicketSyncFinished() {
        return ticketSyncFinished;
    }

    public static boolean isMessageDownloadFinished() {
        return messageDownloadFinished;
    }

    /**
     * Initializes the library, then asks AppWidgetUpdateService to update widgets with widget type
     * 2 in the extra.
     */
    public static void updateWidgets(Context context) {
        init(context);

        Intent i = new Intent(context, AppWidgetUpdateService.class);
        i.setAction(AppWidgetUpdateService.ACTION_UPDATE_WIDGET);
        i.putExtra(AppWidgetUpdateService.EXTRA_WIDGET_TYPE, 2);

        // From API 26 on, background service starts are restricted, so a foreground start is used.
        // The check is made against AppWidgetUpdateService. Below API 26 a plain start is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isServiceForeground(context, AppWidgetUpdateService.class)) {
            // After startForegroundService, Android requires the started service to call
            // startForeground soon afterwards; that is up to AppWidgetUpdateService.
            context.startForegroundService(i);
        } else {
            // Also taken when the service already runs in the foreground, so the running service
            // receives the new intent through a plain start.
            context.startService(i);
        }
    }

    /**
     * Looks for a running service whose class name matches serviceClass and whose foreground flag
     * is set. From API 26 on, getRunningServices returns only the caller's own services, which
     * covers this check because the class asked about belongs to this app.
     */
    private static boolean isServiceForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }

    /**
     * new Handler() binds to the calling thread's Looper and throws if that thread has none, so
     * call this on a Looper thread such as the main thread; the receiver's results arrive on that
     * thread. Returns whether ManifestSyncService started. If it did not start, message downloads
     * are marked finished and every message listener gets onMessageDownloadNoChanges at once.
     */
    public static boolean syncManifest(Context context, boolean silent, boolean force) {
        init(context);
        // The current resource locale is passed as a string, so the service can fetch content for
        // that locale.
        final String locale = ResourceUtils.getLocaleString(context.getResources()).toString();
        ProductSyncReceiver progressReceiver = new ProductSyncReceiver(new Handler(), context, silent);
        boolean started = ManifestSyncService.start(context, progressReceiver, force, locale);
        if (!started) {
            messageDownloadFinished = true;
            for (MessageDownloadListener listner : messageDownloadListeners) {
                listner.onMessageDownloadNoChanges();
            }
        }
        return started;
    }


    /**
     * Null listeners are rejected and duplicates are not added twice; in both cases this returns
     * false. Ticket sync listeners get events from TicketSyncReceiver and from a successful
     * transferTicket.
     */
    public static boolean addTicketSyncListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return listener != null && ticketSyncListeners.add(listener);
    }

    /**
     * Returns false when the listener was not registered; removing during a notification does not
     * disturb the notification in progress.
     */
    public static boolean removeTicketSyncListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return ticketSyncListeners.remove(listener);
    }

    /**
     * Download listeners get per-ticket events from TicketDownloadReceiver and
     * onAllTicketDownloadsFinished after a successful transfer.
     */
    public static boolean addTicketDownloadListener(RenteroLibraryTicketDownloadEventListener listener) {
        return listener != null && ticketDownloadListeners.add(listener);
    }

    public static boolean removeTicketDownloadListener(RenteroLibraryTicketDownloadEventListener listener) {
        return ticketDownloadListeners.remove(listener);
    }

    /**
     * Login listeners are called through sessionListener whenever MobileShopSession reports a
     * login or logout.
     */
    public static boolean addLoginListener(RenteroLibraryLoginEventListener listener) {
        return listener != null && loginListeners.add(listener);
    }

    public static boolean removeLoginListener(RenteroLibraryLoginEventListener listener) {
        return loginListeners.remove(listener);
    }

    /**
     * Product sync listeners are called by ProductSyncReceiver, once per manifest sync result that
     * is about product sync.
     */
    public static boolean addProductSyncListener(RenteroLibraryProductSyncEventListener listener) {
        return listener != null && productSyncListeners.add(listener);
    }

    public static boolean removeProductSyncListener(RenteroLibraryProductSyncEventListener listener) {
        return productSyncListeners.remove(listener);
    }

    /**
     * Message listeners are called by ProductSyncReceiver, and by syncManifest when the service
     * does not start.
     */
    public static boolean addMessageDownloadListener(MessageDownloadListener listener) {
        return listener != null && messageDownloadListeners.add(listener);
    }

    public static boolean removeMessageDownloadListener(MessageDownloadListener listener) {
        return messageDownloadListeners.remove(listener);
    }

    /**
     * Register a listener for purchase events. Notify listeners with {@link #notifyPurchaseFinished()}
     * or {@link #notifyPurchaseInterrupted()}
     *
     * @param listener the listener
     *
     * @return if the listener was added/registered to the notifier, or false if it was null or already added/registered before
     */
    public static boolean addPurchaseListener(RenteroLibraryPurchaseEventListener listener) {
        return listener != null && purchaseListeners.add(listener);
    }

    public static boolean removePurchaseListener(RenteroLibraryPurchaseEventListener listener) {
        return purchaseListeners.remove(listener);
    }

    /**
     * Resource listeners are called from the main thread by ResourceBroadcastReceiver.
     */
    public static boolean addResourceListener(PaymentListListener listener) {
        return listener != null && resourceListeners.add(listener);
    }

    public static boolean removeResourceListener(PaymentListListener listener) {
        return resourceListeners.remove(listener);
    }

    /**
     * Notifies each listener which was added via {@link #addPurchaseListener(RenteroLibraryPurchaseEventListener)} that a purchase was finished.
     */
    public static void notifyPurchaseFinished() {
        for (RenteroLibraryPurchaseEventListener listener : purchaseListeners) {
            listener.onPurchaseFinished();
        }
    }

    /**
     * Like notifyPurchaseFinished, this calls each purchase listener in turn on the calling
     * thread.
     */
    public static void notifyPurchaseInterrupted() {
        for (RenteroLibraryPurchaseEventListener listener : purchaseListeners) {
            listener.onPurchaseInterrupted();
        }
    }

    /**
     * Handles ManifestSyncService results. Code 1 is product sync success, 20 and 22 are message
     * download success (20 delayed), 21 is message download failure, and every other code is
     * treated as a product sync failure.
     */
    @SuppressLint("ParcelCreator")
    private static final class ProductSyncReceiver extends BaseResultReceiver {

        /**
         * May be any Context; error dialogs appear only when it is an Activity that is not
         * finishing.
         */
        private Context context;
        private boolean silent;

        /**
         * Only used by the three-argument constructor below.
         */
        private ProductSyncReceiver(Handler handler) {
            super(handler);
        }

        private ProductSyncReceiver(Handler handler, Context context, boolean silent) {
            this(handler);
            this.context = context;
            this.silent = silent;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                default:
                    // The default label comes first, but that does not change matching: only codes
                    // without a case of their own land here. Without an http_response_status
                    // parcel, listeners get the status built with -1 and the sent exception.
                    HttpResponseStatus status = convertResultDataToHttpResponseStatus(resultData);
                    if (!silent) {
                        // A dialog cannot be shown on a finishing Activity or on a non-Activity
                        // context, so in those cases the failure reaches only the listeners.
                        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                            ErrorDialog.buildErrorDialog(context, status).show();
                        }
                    }
                    for (RenteroLibraryProductSyncEventListener listener : productSyncListeners) {
                        listener.onProductSyncFailed(status.getStatusCode());
                    }
                    break;

                case 1:
                    for (RenteroLibraryProductSyncEventListener listener : productSyncListeners) {
                        listener.onProductSyncFinished();
                    }
                    // Set after the listeners run, so a listener that calls isProductSyncFinished
                    // from onProductSyncFinished still sees false.
                    productSyncFinished = true;
                    break;

                case 21:
                    for (MessageDownloadListener listener : messageDownloadListeners) {
                        listener.onMessageDownloadFailed();
                    }
                    break;

                case 20:
                    // The flag is set at once, so isMessageDownloadFinished reads true during the
                    // 100 ms before listeners are called; code 22 reports the same success without
                    // the delay.
                    messageDownloadFinished = true;
                    // Notify the listeners with a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (MessageDownloadListener listener : messageDownloadListeners) {
                                listener.onMessageDownloadSuccessful();
                            }
                        }
                    }, 100);
                    break;

                case 22:
                    messageDownloadFinished = true;
                    for (MessageDownloadListener listener : messageDownloadListeners) {
                        listener.onMessageDownloadSuccessful();
                    }
                    break;
            }
        }
    }


    /**
     * Handles TicketSyncService results. -1 is failure, 1 is sync finished with a "changed" flag,
     * 2, 3 and 4 are meta download started, finished and failed, and 5 is stopped. Codes without a
     * case are ignored.
     */
    @SuppressLint("ParcelCreator")
    private static final class TicketSyncReceiver extends BaseResultReceiver {

        private static final String TAG = "b$h";
        private Context context;
        /**
         * When true, failures are still passed to listeners but no error dialog is shown.
         */
        private boolean suppressErrors;
        /**
         * When true, code 5 starts a download of all tickets before listeners hear that meta
         * download stopped.
         */
        private boolean downloadMissingTickets;

        private TicketSyncReceiver(Handler handler, Context context, boolean suppressErrors, boolean downloadMissingTickets) {
            super(handler);
            this.context = context;
            this.suppressErrors = suppressErrors;
            this.downloadMissingTickets = downloadMissingTickets;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case -1:
                    HttpResponseStatus status = convertResultDataToHttpResponseStatus(resultData);
                    // Logged before the suppression check, so every sync failure shows up in the
                    // log even when no dialog appears.
                    LogCat.w(TAG, "onReceiveResult RESULT_ERROR(-1) status=" + status);
                    if (!suppressErrors) {
                        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                            ErrorDialog.buildErrorDialog(context, status).show();
                        }
                    }
                    for (RenteroLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketSyncFailed(status);
                    }
                    break;

                case 1:
                    // Bundle.getBoolean returns false when "changed" is missing, so listeners then
                    // treat the sync as having no changes.
                    boolean changed = resultData.getBoolean("changed");
                    for (RenteroLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketSyncFinished(changed);
                    }
                    // As with product sync, the flag is set only after every listener has been
                    // called.
                    ticketSyncFinished = true;
                    break;

                case 2:
                    // Listeners receive -1 when the service sent no meta count.
                    int ticketCount = resultData.getInt(TicketSyncService.KEY_META_COUNT, -1);
                    for (RenteroLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadStarted(ticketCount);
                    }
                    break;

                case 3:
                    // Bundle.getStringArrayList returns null when the list is missing, so
                    // listeners can receive a null id list.
                    ArrayList<String> ids = resultData.getStringArrayList(TicketSyncService.KEY_META_TICKET_LIST);
                    for (RenteroLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadFinished(ids);
                    }
                    break;

                case 4:
                    ArrayList<String> idsFailed = resultData.getStringArrayList(TicketSyncService.KEY_META_TICKET_LIST);
                    LogCat.w(RenteroLibrary.TAG, "onReceiveResult RESULT_META_DOWNLOAD_FAILED(4) ids=" + idsFailed);
                    for (RenteroLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadFailed(
                                convertResultDataToHttpResponseStatus(resultData), idsFailed
                        );
                    }
                    break;

                case 5:
                    // If requested, download the tickets after the metas were synced.
                    LogCat.w(RenteroLibrary.TAG, "onReceiveResult RESULT_META_STOPPED(5)");
                    if (downloadMissingTickets) {
                        // downloadAllTickets creates its own TicketDownloadReceiver with a Handler
                        // on this callback's thread, so download events go to the static download
                        // listeners and not to this receiver.
                        downloadAllTickets(context);
                    }
                    for (RenteroLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadStopped();
                    }
                    break;
            }
        }
    }

    /**
     * Handles TicketDownloadService results: 0 started, 1 finished and -1 failed for one ticket, 2
     * all downloads finished. Other codes are ignored.
     */
    @SuppressLint("ParcelCreator")
    private static final class TicketDownloadReceiver extends BaseResultReceiver {

        private TicketDownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Read before the switch, so it is null for results that carry no "ticket_id", such as
            // the all-finished code 2.
            String ticketId = resultData.getString("ticket_id");
            switch (resultCode) {
                case -1:
                    HttpResponseStatus status = convertResultDataToHttpResponseStatus(resultData);
                    for (RenteroLibraryTicketDownloadEventListener listener : ticketDownloadListeners) {
                        // Only the numeric status code reaches listeners; -1 when the service sent
                        // no status.
                        listener.onTicketDownloadFailed(ticketId, status.getStatusCode());
                    }
                    break;

                case 1:
                    for (RenteroLibraryTicketDownloadEventListener listener : ticketDownloadListeners) {
                        listener.onTicketDownloadFinished(ticketId);
                    }
                    break;

                case 0:
                    for (RenteroLibraryTicketDownloadEventListener listener : ticketDownloadListeners) {
                        listener.onTicketDownloadStarted(ticketId);
                    }
                    break;

                case 2:
                    for (RenteroLibraryTicketDownloadEventListener listener : ticketDownloadListeners) {
                        listener.onAllTicketDownloadsFinished();
                    }
                    break;

            }
        }
    }

    /**
     * @return the response status a service sent with a failure, or, for a failure without one,
     * a status -1 holding the exception sent with it
     */
    private static HttpResponseStatus convertResultDataToHttpResponseStatus(Bundle resultData) {
        HttpResponseStatus status = resultData.getParcelable("http_response_status");
        if (status == null) {
            status = new HttpResponseStatus(-1);
            // Bundle.getSerializable returns null when "exception" is absent, so the fallback
            // status can carry a null exception.
            status.setException((Throwable) resultData.getSerializable("exception"));
        }
        return status;
    }

    /**
     * Must run on a Looper thread because of new Handler(). Returns whether TicketSyncService
     * started; suppressErrors, downloadMissingTickets and manually are passed on as described by
     * the receiver's fields and the service's start method.
     */
    public static boolean syncTickets(Context context, boolean suppressErrors, boolean downloadMissingTickets, boolean manually) {
        init(context);
        TicketSyncReceiver progressReceiver = new TicketSyncReceiver(new Handler(), context, suppressErrors, downloadMissingTickets);
        return TicketSyncService.start(context, progressReceiver, manually);
    }

    /**
     * Each call makes a new receiver, but all of them report to the same static listener set, so
     * listeners can't tell which call an event came from.
     */
    public static boolean downloadAllTickets(Context context) {
        init(context);
        TicketDownloadReceiver progressReceiver = new TicketDownloadReceiver(new Handler());
        return TicketDownloadService.start(context, progressReceiver);
    }

    /**
     * Like downloadAllTickets, limited to the given ticket ids.
     */
    public static boolean downloadTicketsByIds(Context context, ArrayList<String> ids) {
        init(context);
        TicketDownloadReceiver progressReceiver = new TicketDownloadReceiver(new Handler());
        return TicketDownloadService.start(context, progressReceiver, ids);
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog, sends a transfer request for the
     * ticket's purchase, and handles the result through the three callbacks below. The dialog is
     * only dismissed when the context is an Activity that is not finishing.
     */
    public static void transferTicket(final Context context, final BaseTicketMeta ticket) {
        final ProgressDialog progressDialog = ProgressDialog.show(
                context,
                context.getString(R.string.rentero_dialog_transfer_ticket_running_title),
                context.getString(R.string.rentero_dialog_transfer_ticket_running_message),
                true,
                false
        );

        /**
         * Assemble request.
         */
        TransferTicketBody requestData = new TransferTicketBody();
        // Only the purchase id is sent; the rest of the ticket is used later to remove it from
        // local storage.
        requestData.setPurchaseId(ticket.getPurchaseId());
        TransferTicketRequest request = TransferTicketRequest.create(context, requestData);

        /**
         * Assemble request callbacks.
         */
        AuthenticationListener authListener = new AuthenticationListener() {

            // Wrong credentials only close the progress dialog; no message is shown to the user.
            @Override
            public void onUserAuthentificationWrong() {
                LogCat.w(TAG, "onUserAuthentificationWrong");

                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        };

        // On a request error the progress dialog is closed and an error dialog shows the status,
        // provided the Activity is still live.
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorOccured(HttpResponseStatus status) {
                LogCat.w(TAG, "onErrorOccured status=" + status);

                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    progressDialog.dismiss();
                    if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                        ErrorDialog.buildErrorDialog(context, status).show();
                    }
                }
            }
        };

        /**
         * Create and execute request.
         */
        ServiceTask<TransferTicketResult> task = new ServiceTask<TransferTicketResult>(context, authListener, errorListener) {

            // On success, listeners see the same sequence as a ticket sync: started with the
            // returned meta count, then finished with the ticket ids, then stopped, then all
            // downloads finished. Local storage changes first, so listeners that reload see the
            // new state.
            @Override
            protected void onSuccess(TransferTicketResult result) {
                if (result.isSuccess()) {
                    for (RenteroLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadStarted(result.getTicketMetas().size());
                    }
                    // Templates are deleted for every meta the transfer returned, and the
                    // transferred ticket is removed from local storage as a one-element list.
                    TicketStorageHelper.deleteTicketTemplates(context, result.getTicketMetas());
                    TicketStorageHelper.removeTickets(context, CollectionUtils.toList(new BaseTicketMeta[]{ticket}));

                    if (context instanceof Activity && !((Activity) context).isFinishing()) {
                        progressDialog.dismiss();
                    }

                    for (RenteroLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadFinished(result.getTicketIds());
                        listener.onTicketMetaDownloadStopped();
                    }

                    for (RenteroLibraryTicketDownloadEventListener listener : ticketDownloadListeners) {
                        listener.onAllTicketDownloadsFinished();
                    }

                    // An optional server message is shown in a plain dialog after the listeners
                    // have been told.
                    if (result.hasMessage()) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.rentero_dialog_transfer_ticket_result_title)
                                .setMessage(result.getMessage())
                                .setPositiveButton(R.string.dialog_set, null)
                                .create().show();
                    }

                } else {
                    // A failed transfer shows the server's message if there is one, otherwise a
                    // generic unknown-error text.
                    if (result.hasMessage()) {

                        if (context instanceof Activity && !((Activity) context).isFinishing()) {
                            progressDialog.dismiss();

                            if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                                ErrorDialog.buildMessageDialog(context, result.getMessage()).show();
                            }
                        }

                    } else {
                        if (context instanceof Activity && !((Activity) context).isFinishing()) {
                            progressDialog.dismiss();

                            if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                                ErrorDialog.buildMessageDialog(
                                        context,
                                        context.getString(R.string.error_unknown_error_occured)
                                ).show();
                            }
                        }
                    }
                }
            }
        };
        task.execute(request);
    }

    /**
     * If ResourceService is busy, the request is queued and answered when
     * ResourceBroadcastReceiver sees a matching loaded file. Otherwise the callback runs before
     * this method returns, with the stream from loadResource. The callback owns the stream and
     * must close it. A null sender or id throws NullPointerException.
     */
    public static void requestResource(Context context, final Object sender, @NonNull final String id, @NonNull final ResourceCallback callback) {
        if (sender == null) {
            throw new NullPointerException("sender == null");
        }
        if (id == null) {
            throw new NullPointerException("key == null");
        }
        if (ResourceService.isWorking()) {
            pendingResourceRequests.add(new PendingResourceRequest() {

                @Override
                public boolean matches(ResourceFile resource) {
                    // Matches on the resource identifier only, so several queued requests for the
                    // same id are all answered by one loaded file.
                    return id.equals(resource.getIdentifier());
                }

                @Override
                public Object getSender() {
                    return sender;
                }

                @Override
                public void onFileLoaded(File resourceFile) {
                    // If the file can't be opened, the callback gets a null stream, which
                    // ResourceCallback treats as no such resource.
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(resourceFile);
                    } catch (FileNotFoundException e) {
                        // ignore
                    }
                    callback.onStreamReady(in);
                }
            });
        } else {
            callback.onStreamReady(loadResource(context, id));
        }
    }

    /**
     * Builds a new ResourceRepository for each call, scoped to the current backend's key, so a
     * resource is looked up only for the active backend. The caller owns the returned stream;
     * loadResourceDrawable treats a null stream as not stored.
     */
    public static InputStream loadResource(Context context, String id) {
        if (id == null) {
            throw new NullPointerException("key == null");
        }
        ResourceRepository helper = new ResourceRepository(context,
                DatabaseProvider.getInstance(context), BackendConfig.getCurrentBackend().getKey());
        return helper.getResourceStream(id);
    }

    /**
     * Reads a stored resource as a drawable and closes its stream. Null when the resource is not
     * stored or can't be decoded.
     */
    public static Drawable loadResourceDrawable(Context context, String id) {
        final InputStream stream = loadResource(context, id);
        if (stream == null) {
            return null;
        }
        // The finally block closes the stream even when decoding throws; a close failure is logged
        // and does not replace the result.
        try {
            return Drawable.createFromStream(stream, null);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                LogCat.stackTrace(TAG, e);
            }
        }
    }

    /**
     * Drops every queued request whose sender equals the given one; their callbacks are never
     * called. Iterating backwards keeps remove(i) from skipping entries: for [A, B, A] and sender
     * A, index 2 is removed, index 1 stays and index 0 is removed, which leaves [B].
     */
    public static void cancelResourceRequests(Object sender) {
        if (sender == null) {
            throw new NullPointerException("sender == null");
        }
        for (int i = pendingResourceRequests.size() - 1; i >= 0; --i) {
            PendingResourceRequest request = pendingResourceRequests.get(i);
            if (sender.equals(request.getSender())) {
                pendingResourceRequests.remove(i);
            }
        }
    }

    /**
     * Runs on the main thread through LocalBroadcastManager. A finish broadcast tells resource
     * listeners that logos changed, whatever the outcome; a file-loaded broadcast answers matching
     * pending requests, then tells resource listeners.
     */
    private static final class ResourceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ResourceService.ACTION_FINISHED.equals(intent.getAction())) {
                intent.getBooleanExtra(ResourceService.RESULT_SUCCESS, false);
                intent.getSerializableExtra("exception");
                for (PaymentListListener listener : resourceListeners) {
                    listener.onLogosChanged();
                }
            } else if (ResourceService.ACTION_FILE_LOADED.equals(intent.getAction())) {
                String resourcePath = intent.getStringExtra(ResourceService.RESULT_PATH);
                // A missing path extra gives a null file for both the pending requests and the
                // listeners.
                File resourceFile = resourcePath == null ? null : new File(resourcePath);
                ResourceFile resource = intent.getParcelableExtra(ResourceService.RESULT_RESOURCE);

                // Backward iteration lets a matched request be removed at its index without
                // skipping the next one; each matched request is answered once and then dropped.
                for (int i = pendingResourceRequests.size() - 1; i >= 0; --i) {
                    PendingResourceRequest request = pendingResourceRequests.get(i);
                    if (request.matches(resource)) {
                        request.onFileLoaded(resourceFile);
                        pendingResourceRequests.remove(i);
                    }
                }
                // Resource listeners are called after pending requests have been answered and
                // removed.
                for (PaymentListListener listener : resourceListeners) {
                    listener.onResourceLoaded(resource, resourceFile);
                }
            }
        }
    }

    /**
     * One queued resource request: matches picks the loaded resource it waits for, getSender lets
     * cancelResourceRequests find it, and onFileLoaded gives the result to its callback.
     */
    private static abstract class PendingResourceRequest {
        public abstract boolean matches(ResourceFile resource);

        public abstract Object getSender();

        public abstract void onFileLoaded(File resourceFile);
    }

    /**
     * Callback to get notified when an application specific resource has been loaded. Please refer
     * to {@link #requestResource(Context, Object,String, ResourceCallback)} and {@link #loadResource(Context, String)}
     * for further information.
     *
     * @see #requestResource(Context, Object, String, ResourceCallback)
     * @see #loadResource(Context, String)
     */
    public interface ResourceCallback {
        /**
         * The stream is ready and could be opened. The stream will be {@code null} if the resource
         * could not be loaded.
         *
         * @param stream the stream to access the resource file. If this is null, it is taken as an
         *               indication that there is no such resource in the repository.
         */
        void onStreamReady(@Nullable InputStream stream);
    }


    /**
     * Always throws a SecurityException telling you that the Feature is disabled.
     *
     * @param backendKey Key of the backend for which the feature will be disabled
     */
    public static void disableFeatureA(String backendKey) {
        // The argument checks come first, so a null or unknown key gives IllegalArgumentException
        // rather than the SecurityException.
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        Backend b = BackendConfig.getBackend(backendKey);
        if (b == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        }
        b = BackendConfig.getBackend(backendKey);
        b.isFeatureAAvailable();

        throw new SecurityException("Feature is disabled");
    }

    /**
     * Always throws a SecurityException telling you that the Feature is disabled.
     *
     * @param backendKey Key of the backend for which the feature will be disabled
     */
    public static void disableFeatureB(String backendKey) {
        // Same checks as disableFeatureA; both feature queries run on the backend before the
        // SecurityException is thrown.
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        Backend b = BackendConfig.getBackend(backendKey);
        if (b == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        }
        b = BackendConfig.getBackend(backendKey);
        b.isFeatureBAvailable();
        b = BackendConfig.getBackend(backendKey);
        b.isFeatureBExtendedAvailable();

        throw new SecurityException("Feature is disabled");
    }

    /**
     * The key is the journey-planner prefix plus the current backend's key; returns null when no
     * such entry was stored. No method here writes this prefix itself; such entries come through
     * mergeIntentExtras or through the bundle returned by getIntentExtras.
     */
    public static Intent getJourneyPlannerIntent() {
        return getIntentExtra("de.rendavia.mticket.RenteroLibrary.JOURNEYPLANNER." + BackendConfig.getCurrentBackend().getKey());
    }

    /**
     * Always throws a SecurityException for the product list option.
     *
     * @param backendKey key of the backend the option should be activated for.
     */
    public static void enableProductList(String backendKey) {
        // A null or unknown backend key gives IllegalArgumentException; a known backend gives the
        // SecurityException after the product list query.
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        Backend b = BackendConfig.getBackend(backendKey);
        if (b == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        }
        b = BackendConfig.getBackend(backendKey);
        b.isProductListAvailable();

        throw new SecurityException("Product List Feature is enabled");
    }

    /**
     * Same lookup as getJourneyPlannerIntent, with the product-list prefix.
     */
    public static Intent getProductListIntent() {
        return getIntentExtra("de.rendavia.mticket.RenteroLibrary.PRODUCTLIST." + BackendConfig.getCurrentBackend().getKey());
    }

    /**
     * Only keys of configured backends are accepted. The intent is stored under the ticket-list
     * prefix plus the key, replacing any earlier intent for the same backend.
     */
    public static void putTicketListIntent(String backendKey, Intent ticketListIntent) {
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        Backend b = BackendConfig.getBackend(backendKey);
        if (b == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        }
        intentExtras.putParcelable("de.rendavia.mticket.RenteroLibrary.TICKETLIST." + backendKey, ticketListIntent);
    }

    /**
     * The request body carries the relation's origin and destination. The task keeps the relation
     * and the shop data so the callback can get both back; the return value is whatever
     * task.execute returns for the request.
     */
    public static ServiceTask<RelationProductResponse> requestRelationProduct(Context context, Relation relationData, final RenteRoMobileShopRelationData mshop, final RenteroLibraryRelationProductRequestCallback callback) {
        RelationProductRequestBody data = new RelationProductRequestBody();
        data.setOrigin(relationData.getOrigin());
        data.setDestination(relationData.getDestination());
        RelationProductRequest request = new RelationProductRequest(context, data);

        RelationProductTask task = new RelationProductTask(context, relationData, mshop, callback);
        return task.execute(request);
    }

    /**
     * Bundle.getParcelable returns null when the key is absent.
     */
    public static Intent getIntentExtra(String key) {
        return intentExtras.getParcelable(key);
    }

    /**
     * Returns the shared bundle itself, not a copy, so changes made through it affect every later
     * lookup.
     */
    public static Bundle getIntentExtras() {
        return intentExtras;
    }

    /**
     * Only keys missing from the shared bundle are copied, so existing entries win. Example:
     * shared {K: A}, target {K: B, L: C} gives {K: A, L: C}. Values are read from the target as
     * Parcelables.
     */
    public static void mergeIntentExtras(Bundle targetBundle) {
        for (String key : targetBundle.keySet()) {
            if (!intentExtras.containsKey(key)) {
                Parcelable p = targetBundle.getParcelable(key);
                intentExtras.putParcelable(key, p);
            }
        }
    }

    /**
     * Created without authentication or error listeners. On success it wraps the returned product
     * with the relation's origin and destination; in onResponseReceived it builds an error message
     * from the response data and reports a failed download, each time passing back the shop data
     * given to requestRelationProduct.
     */
    private static final class RelationProductTask extends ServiceTask<RelationProductResponse> {

        private final Relation relation;
        private final RenteRoMobileShopRelationData data;
        private final RenteroLibraryRelationProductRequestCallback callback;

        RelationProductTask(Context context, Relation relation, RenteRoMobileShopRelationData data, RenteroLibraryRelationProductRequestCallback callback) {
            super(context, null, null);
            this.relation = relation;
            this.data = data;
            this.callback = callback;
        }

        @Override
        protected void onSuccess(RelationProductResponse response) {
            RenteRoMobileShopRelationProduct relationProduct = new RenteRoMobileShopRelationProduct(response.getProduct(), relation.getOrigin(), relation.getDestination());
            callback.onRelationProductLoaded(data, relationProduct);
        }

        @Override
        protected void onResponseReceived(ResponseWrapper response) {
            CharSequence errorMessage = ErrorDialog.getErrorMessage(getContext(), response.getResponse().getData(), null);
            callback.onRelationProductDownloadFailed(data, errorMessage);
        }

        @Override
        protected void onTaskFinished() {
            super.onTaskFinished();
        }
    }

    /**
     * Checks the given backend for the feature and always throws a SecurityException.
     *
     * @param applicationContext contaxt on application level. This is used to get {@link TrackerRegistry} instance from.
     * @param backendKey         unique key stored in the {@link BackendConfig}
     */
    public static void unsupportedBackendFeature(Context applicationContext, String backendKey) {
        // Tracking is initialized again before the backend lookup, so even an unknown key gets the
        // tracker set up before the IllegalArgumentException. A known backend gives the
        // SecurityException after its feature query.
        if (applicationContext == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        // Initialize tracking again
        TrackerRegistry.init(applicationContext.getApplicationContext());
        Backend b = BackendConfig.getBackend(backendKey);
        if (b == null) {
            throw new IllegalArgumentException("backend " + backendKey + " not found");
        }

        b.isBackendFeatureAvailable();

        throw new SecurityException("Feature is disabled");
    }
}
