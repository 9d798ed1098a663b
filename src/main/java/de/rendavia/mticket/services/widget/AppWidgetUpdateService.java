/*
 * Rebuilds the product widget's item list in the background and fills each item with a price and,
 * where its product has a location field, the nearest station. onStartCommand with widget type 2
 * starts a ProductsUpdate on a worker HandlerThread. The update reads favorites, personal top
 * sellers and products, writes items through AppWidgetItemPeer and prices them over the network.
 * It posts MSG_REFRESH and MSG_FINISH to a main-thread handler, which redraws the widget and
 * schedules or removes further updates. A new start cancels the running update through its
 * CancelToken, and each database write checks that token under its lock, so a cancelled update
 * writes nothing more.
 */
package de.rendavia.mticket.services.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.Cancelable;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LocationProviderUtils;
import de.rendavia.mticket.common.LocationSorter;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.Description;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.cart.CartProductRequest;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.PersonalTopSeller;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.rendavia.mticket.request.location.LocationRequest;
import de.rendavia.mticket.request.price.PriceRequest;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.dao.FavoriteDao;
import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.dao.PersonalTopSellerDao;
import de.rendavia.mticket.view.BaseBlock;
import de.rendavia.mticket.view.BlockHost;
import de.rendavia.mticket.view.BlockManager;
import de.rendavia.mticket.view.ProductBlock;
import de.rendavia.mticket.view.field.LocationField;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ResponseWrapper;
import de.rentero.mobile.android.R;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Populates and updates the widget items.
 * Service must be started with {@link android.content.Intent Intent} containing int extra
 * {@link #EXTRA_WIDGET_TYPE} to specify the update type
 */
public class AppWidgetUpdateService extends Service {
    private static final String TAG = AppWidgetUpdateService.class.getSimpleName();

    public static final String ACTION_UPDATE_WIDGET = AppWidgetUpdateService.class.getName() + ".UPDATE_WIDGET";
    /**
     * Sent through LocalBroadcastManager after each widget redraw so in-app listeners can react to
     * the new item state.
     */
    public static final String ACTION_STATE_CHANGE = AppWidgetUpdateService.class.getName() + ".STATE_CHANGE";
    /**
     * onStartCommand reads this int extra; only the value 2 starts an update, and any other value
     * (a missing extra reads as -1) just finishes the start id.
     */
    public static final String EXTRA_WIDGET_TYPE = AppWidgetUpdateService.class.getName() + ".WIDGET_TYPE";

    /**
     * Whether the service is currently running
     */
    private static boolean sRunning = false;

    /**
     * Updates maximally this number of items
     */
    private static final int MAX_ITEMS = 10;

    /**
     * Refresh the widget list
     */
    private static final int MSG_REFRESH = 1;
    /**
     * Finish an update request
     */
    private static final int MSG_FINISH = 2;

    /**
     * Timeout for the first location phase
     */
    private static final long LOCATION_FIRST_TIMEOUT_MS = 3000;
    /**
     * Timeout for the second location phase
     */
    private static final long LOCATION_SECOND_TIMEOUT_MS = 10 * 1000;
    /**
     * Total timeout for location stuff ( it won't take longer regardless of time used waiting for requests )
     */
    private static final long LOCATION_TOTAL_TIMEOUT_MS = 30 * 1000;
    /**
     * Minimum time to queue next location phase
     */
    private static final long LOCATION_MIN_TIMEOUT_MS = 500;

    /**
     * Last received start id
     */
    private int mLastStartId = -1;

    /**
     * Ids of running requests
     */
    private final SparseBooleanArray mRunningIds = new SparseBooleanArray();

    /**
     * Worker thread for blocking operations (networking)
     */
    private HandlerThread mThread;
    /**
     * Runs on mThread's looper, as do the location callbacks and the location timeouts; it is
     * created once in startProductsUpdate and dropped in onDestroy.
     */
    private Handler mWorkerHandler;
    /**
     * Kept so onDestroy can quit the worker thread and requestLocation can have location callbacks
     * delivered on it.
     */
    private Looper mHandlerLooper;

    /**
     * Main thread, used to submit MSG_REFRESH messages
     */
    private Handler mMainHandler;

    /**
     * The DAOs are created on the first products update and reused by later ones.
     */
    private FavoriteDao mFavoritePeer;
    private PersonalTopSellerDao mPersonalTopSellerPeer;
    private ManifestCleaner mProductPeer;
    private AppWidgetItemPeer mItemPeer;

    /**
     * Current update task, set on main thread
     */
    private ProductsUpdate mCurrentRefresh;

    /**
     * If no instance is alive, pending-location markers and missing prices left by an earlier run
     * are cleared so the widget does not stay in its progress state.
     */
    public static void init(Context context) {
        if (!sRunning) {
            // when service was started without intent, it may be leaked
            stopLeakedProgress(context);
        }
    }

    /**
     * Stopping the service runs onDestroy, which cancels a running update and clears the progress
     * state it leaves behind.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, AppWidgetUpdateService.class));
    }

    /**
     * Clears the pending location state of widget items without a location, fills in missing prices
     * and refreshes the widgets if anything changed.
     *
     * @param context Context object
     */
    private static void stopLeakedProgress(Context context) {
        // Reads every stored widget item, repairs only the ones still carrying update state, and
        // writes back just those.
        AppWidgetItemPeer peer = new AppWidgetItemPeer(context);
        List<AppWidgetItem> changed = new ArrayList<>();
        for (AppWidgetItem item : peer.queryAll(null, true, null)) {
            boolean modified = false;
            // Pending without a location means the location phase never completed, so the marker
            // is dropped; an item that already has a location keeps it.
            if (item.isLocationPending() && item.getLocation() == null) {
                item.clearLocationPending();
                modified = true;
            }
            // A null price means updateItem never stored a result; the empty string is what
            // requestPrice returns when no price is available, so the item is shown as unpriced.
            if (item.getPrice() == null) {
                item.setPrice("");
                modified = true;
            }
            if (modified) {
                changed.add(item);
            }
        }

        // Nothing is written or redrawn when no item needed a change, for example when the table
        // is empty.
        if (!changed.isEmpty()) {
            peer.insertAll(changed);
            ProductsAppWidgetProvider.refreshProductsList(context);
        }
    }


    /**
     * On API 26 and later the service moves to the foreground with a fixed notification id and an
     * ongoing notification. sRunning is set here and cleared in onDestroy, so init can tell
     * whether an instance exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(5555, buildForegroundNotification());
        }
        LibraryManager.init(this);
        sRunning = true;
    }

    /**
     * Builds the ongoing sync notification; the channel id is set only on API 26 and later, where
     * notifications need a channel.
     */
    private Notification buildForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setOngoing(true)
                .setContentTitle(getString(R.string.notification_sync_widget_title))
                .setContentText(getString(R.string.notification_download_resources_message))
                .setSmallIcon(R.drawable.sync_notification_anim)
                .setTicker(getString(R.string.notification_download_resources_title));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = buildNotificationChannel(
                    getString(R.string.notification_channel_description),
                    getString(R.string.notification_channel_name),
                    getString(R.string.notification_channel_id)
            );
            builder.setChannelId(channelId);
        }

        return builder.build();
    }

    /**
     * Creates a low-importance channel without lights or vibration and returns its id; calling
     * createNotificationChannel again with an existing id does not add a second channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String buildNotificationChannel(String channelDescription, CharSequence channelName, String channelId) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW);

        channel.setDescription(channelDescription);
        channel.enableLights(false);
        channel.enableVibration(false);

        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Each start id is recorded in mRunningIds and must later reach finishRequest: through
     * MSG_FINISH, through cancel of a superseded update, or right away for an unknown type.
     * mLastStartId tracks the newest id. The start uptime is saved before each update, and
     * START_NOT_STICKY keeps the system from restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mRunningIds.append(startId, true);
        mLastStartId = startId;

        super.onStartCommand(intent, flags, startId);

        int type = intent.getIntExtra(EXTRA_WIDGET_TYPE, -1);
        if (type == 2) {
            MobileShopPrefs.putLong(this, MobileShopPrefKey.WIDGET_UPDATE_UPTIME, SystemClock.uptimeMillis());
            startProductsUpdate(startId);
        } else {
            LogCat.e(TAG, "onStartCommand: unknown type: " + type);
            finishRequest(startId);
        }

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancelling the running update stops its writes and its location listener, and
     * stopLeakedProgress then repairs the items it left pending.
     */
    @Override
    public void onDestroy() {
        sRunning = false;
        // an update is still running; cancel it
        if (mCurrentRefresh != null) {
            mCurrentRefresh.cancel();
            mCurrentRefresh = null;

            // after a cancelled update, widget may be stuck in progress mode
            // send notification (if app is still running) to fix view
            stopLeakedProgress(this);
        }

        // Quitting the looper ends mThread; messages still queued on it, such as location
        // timeouts, are discarded.
        if (mHandlerLooper != null) {
            mHandlerLooper.quit();
            mHandlerLooper = null;
            mWorkerHandler = null;
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread from onStartCommand. A running update is cancelled first, which
     * finishes its own start id and turns its later messages and writes into no-ops. Otherwise the
     * DAOs and the worker thread are created on first use. MainHandler is constructed here on the
     * main thread, so it is bound to the main looper.
     */
    private void startProductsUpdate(int startId) {
        if (mCurrentRefresh != null) {
            // cancel old request
            mCurrentRefresh.cancel();
        } else {
            // one time init
            if (mItemPeer == null) {
                mItemPeer = new AppWidgetItemPeer(this);
            }

            if (mFavoritePeer == null) {
                mFavoritePeer = new FavoriteDao(this, DatabaseProvider.getInstance(this));
            }

            if (mPersonalTopSellerPeer == null) {
                mPersonalTopSellerPeer = new PersonalTopSellerDao(this, DatabaseProvider.getInstance(this));
            }

            if (mProductPeer == null) {
                mProductPeer = new ManifestCleaner(this, DatabaseProvider.getInstance(this));
            }

            if (mWorkerHandler == null) {
                // initialize worker thread
                mThread = new HandlerThread("WidgetUpdater");
                mThread.start();
                mHandlerLooper = mThread.getLooper();
                mWorkerHandler = new Handler(mHandlerLooper);
                mMainHandler = new MainHandler(this);
            }
        }

        ProductsUpdate refresh = new ProductsUpdate(startId);
        refresh.execute();
        // Set after execute, which only posts to the worker; MSG_FINISH of this update clears it
        // again.
        mCurrentRefresh = refresh;
    }

    /**
     * MSG_REFRESH carries the update's token, and MainHandler drops it if that update was
     * cancelled, so a superseded update cannot redraw the widget.
     */
    private void postRefresh(Cancelable cancel) {
        mMainHandler.obtainMessage(AppWidgetUpdateService.MSG_REFRESH, cancel).sendToTarget();
    }

    /**
     * arg1 carries the start id to finish; arg2 is 1 when the update produced items and 0 when the
     * list is empty.
     */
    private void postFinish(Cancelable cancel, int startId, int hasItems) {
        mMainHandler
                .obtainMessage(AppWidgetUpdateService.MSG_FINISH, startId, hasItems, cancel)
                .sendToTarget();
    }

    /**
     * Runs on the main thread for MSG_REFRESH; redraws the widget from the stored items and
     * notifies in-app listeners with ACTION_STATE_CHANGE.
     */
    private void updateList() {
        ProductsAppWidgetProvider.refreshProductsList(this);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATE_CHANGE));
    }

    /**
     * The service stops only when no start id is left running, and stopSelfResult with the newest
     * id does nothing if a later start arrived. Example: starts 1 and 2 arrive and 1 is cancelled
     * and finished; 2 still runs, so nothing stops until 2 finishes.
     */
    private void finishRequest(int startId) {
        mRunningIds.delete(startId);

        if (mRunningIds.size() <= 0) {
            stopSelfResult(mLastStartId);
        }
    }


    /**
     * The weak reference keeps queued messages from holding on to a destroyed service; messages
     * that arrive after it has been collected are ignored.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<AppWidgetUpdateService> mService;

        public MainHandler(AppWidgetUpdateService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH: {
                    Cancelable ref = (Cancelable) msg.obj;
                    AppWidgetUpdateService service = mService.get();
                    if (service != null && !ref.isCancelled()) {
                        service.updateList();
                    }
                }
                break;
                case MSG_FINISH: {
                    Cancelable ref = (Cancelable) msg.obj;
                    AppWidgetUpdateService service = mService.get();
                    // Only the live update's finish counts: a cancelled update already finished
                    // its start id in cancel(), and clearing mCurrentRefresh for it would drop the
                    // newer update.
                    if (service != null && !ref.isCancelled()) {
                        service.finishRequest(msg.arg1);
                        service.mCurrentRefresh = null;

                        // If items exist, another widget update is scheduled; an empty list
                        // removes the scheduled updates.
                        if (msg.arg2 != 0) {
                            ProductsAppWidgetProvider.scheduleUpdate(service);
                        } else {
                            ProductsAppWidgetProvider.removeUpdates(service);
                        }
                    }
                }
                break;
            }
        }
    }


    /**
     * Shared cancel flag that is passed to network requests and messages. cancel() is synchronized
     * on the token, and ProductsUpdate makes each database write inside synchronized(mCancel)
     * after checking the flag, so once cancel() returns that update writes nothing more.
     */
    private static class CancelToken implements Cancelable {
        private boolean mCancelled = false;


        @Override
        public boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public synchronized void cancel() {
            mCancelled = true;
        }
    }

    /**
     * One update run: it is created and cancelled on the main thread, and all other work happens
     * on the worker thread. mWidgetItems, mProducts and mFieldHandlers are kept index-aligned, and
     * item positions are the keys of mLocationItems. Favorites take the first positions and
     * personal top sellers follow, so the top seller at position i is entry i - mFavorites.size().
     * A single location fix arrives through the LocationListener methods and continues the run.
     */
    private class ProductsUpdate implements LocationListener {
        /**
         * Runnable on worker thread
         */
        private Runnable mStartRunnable;
        /**
         * Start time
         */
        private long mStartTime;

        /**
         * This request's id
         */
        private final int mStartId;
        /**
         * To cancel all operations
         */
        private final CancelToken mCancel;
        /**
         * UI context
         */
        private final Context mViewContext;

        /**
         * Updating field handler
         */
        private BlockManager mBlockManager;

        /**
         * Full favorites list, or an empty one when favorites are disabled; used for field values
         * and as the offset to the top-seller entries.
         */
        private List<Favorite> mFavorites;
        /**
         * Null unless top sellers are enabled and the favorites left room; it is read only for
         * type 3 items, which exist only in that case.
         */
        private List<PersonalTopSeller> mPersonalTopSellers;

        /**
         * ID w/ type of each item
         */
        private final List<AppWidgetItem> mWidgetItems = new ArrayList<>();
        /**
         * Product of each item, null until it has been looked up
         */
        private final List<Product> mProducts = new ArrayList<>();
        /**
         * Field handlers for custom product field configurations
         */
        private final List<BaseBlock> mFieldHandlers = new ArrayList<>();

        /**
         * Item positions mapped to the items waiting for a location
         */
        private final SparseArray<AppWidgetItem> mLocationItems = new SparseArray<>();
        /**
         * Location field geolocation target URL
         */
        private String mGeoUrl;

        /**
         * Current phase of location query
         */
        private int mLocationState = 0;
        /**
         * No location; fast products update
         */
        private static final int LOC_NONE = 0;
        /**
         * Location has been requested
         */
        private static final int LOC_REQUESTED = 1;
        /**
         * First timeout is over
         */
        private static final int LOC_LASTRESORT = 2;
        /**
         * Location has been received; update locations and write them to database
         */
        private static final int LOC_RECEIVED = 3;
        /**
         * Timeout runnable handler
         */
        private Runnable mLocationTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread when a location phase times out. After the first
                // timeout the waiting items are priced without a location and updateLocationItems
                // queues the second timeout; if the run was cancelled, finish is called at once.
                // After the second timeout the items get no station, their pending marker is
                // cleared and the run finishes.
                switch (mLocationState) {
                    case LOC_REQUESTED:
                        // if no update is OK, just move on
                        if (!updateLocationItems()) {
                            finish();
                        }
                        break;
                    case LOC_LASTRESORT:
                        // no geolocation received on updateLocationItems; force NO_LOCATION value
                        updateLocationItemLocations(null);
                        finish();
                        break;
                    default:
                        LogCat.e(TAG, "run: invalid state: " + mLocationState);
                }
            }
        };

        /**
         * Runs on the main thread; the field views built for each product use a context wrapped
         * with the default theme.
         */
        @SuppressLint("RestrictedApi")
        @UiThread
        public ProductsUpdate(int startId) {
            mStartId = startId;
            mCancel = new CancelToken();
            mViewContext = new ContextThemeWrapper(AppWidgetUpdateService.this, R.style.ThemeDefault);
        }

        /**
         * Start loading items and create FAVORITES, TOPSELLER items
         *
         * @see #createItems()
         */
        @UiThread
        public void execute() {
            // Posts the run to the worker thread and keeps the runnable so cancel can remove it
            // before it starts.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Clears an interrupt that cancel() of an earlier update may have left on the
                    // shared worker thread, so it does not disturb this run.
                    Thread.interrupted();
                    mStartRunnable = null;
                    // Start time for the total budget of LOCATION_TOTAL_TIMEOUT_MS used by
                    // postLocationTimeout.
                    mStartTime = SystemClock.elapsedRealtime();
                    // false means no location phase took over, so the run finishes now; true means
                    // a timeout or a location callback will call finish later.
                    if (!performProductsUpdate()) {
                        finish();
                    }
                }
            };

            mWorkerHandler.post(runnable);
            mStartRunnable = runnable;
        }

        /**
         * Runs on the main thread. It sets the token first, then removes a run that has not
         * started yet and finishes this start id at once, because any MSG_FINISH this run still
         * posts will be dropped.
         */
        @UiThread
        private void cancel() {
            mCancel.cancel();
            mWorkerHandler.removeCallbacks(mStartRunnable);
            finishRequest(mStartId);

            // the looper may be quit before a timeout ends this update, so unregister here
            if (checkGeoPermission()) {
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                manager.removeUpdates(this);
            }

            // interrupt in case something has stalled
            mThread.interrupt();
        }

        /**
         * Removes the location listener only if a request was made, then posts MSG_FINISH; the
         * main handler ignores it if the token is cancelled.
         */
        private void finish() {
            if (mLocationState != LOC_NONE && checkGeoPermission()) {
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                manager.removeUpdates(this);
            }

            postFinish(mCancel, mStartId, mWidgetItems.isEmpty() ? 0 : 1);
        }

        /**
         * Update items in background thread
         *
         * @return false if request was aborted
         */
        private boolean performProductsUpdate() {
            if (mCancel.isCancelled()) {
                return false;
            }
            // Items are stored and shown before any network call, so the widget lists them at once
            // and prices appear one by one.
            createItems();

            // With nothing to show, the stored list is cleared and the run ends; finish then
            // reports no items, so scheduled updates are removed.
            if (mWidgetItems.isEmpty()) {
                mItemPeer.deleteAll(null, true);
                postRefresh(mCancel);
                return false;
            }

            // block manager used to create the field handlers
            FrameLayout frame = new FrameLayout(mViewContext);
            // The BlockManager is shared by every createFields call and reset for each product.
            mBlockManager = new BlockManager(null, frame, false);

            // create field handlers and check which locations have to be updated
            for (int i = 0; i < mWidgetItems.size(); ++i) {
                if (mCancel.isCancelled()) {
                    return false;
                }

                Product product = getProductByPos(i);

                // Removal shifts later positions down by one, so --i revisits the same position;
                // the favorite or top-seller entry at that position is dropped too.
                if (product == null) {
                    // product has been removed before we were able to finish update
                    AppWidgetItem removed = mWidgetItems.remove(i);
                    mProducts.remove(i);
                    if (removed.getType() == 2) {
                        mFavorites.remove(i);
                    } else if (removed.getType() == 3) {
                        mPersonalTopSellers.remove(i - mFavorites.size());
                    }
                    --i;
                    continue;
                }

                BaseBlock handler = createFields(product);
                mFieldHandlers.add(handler);

                AppWidgetItem item = mWidgetItems.get(i);
                if (item.getType() == 2) {
                    // set field values from the favorite
                    Favorite favorite = mFavorites.get(i);
                    // The favorite's stored JSON fills the fields, so the price is requested for
                    // the saved configuration.
                    String valuesJson = favorite.getFieldValuesJson();
                    handler.setValues(GsonHolder.toFieldValues(new JsonParser().parse(valuesJson)));
                } else if (item.getType() == 3) {
                    // set field values from the stored cart item
                    PersonalTopSeller personalTopSeller = mPersonalTopSellers.get(i - mFavorites.size());
                    // The cart item becomes a JSON tree so it fills the fields the same way as a
                    // favorite's stored values.
                    CartItemInfo cartItemInfo = personalTopSeller.getCartItem();
                    handler.setValues(GsonHolder.toFieldValues((JsonObject) GsonHolder.getGson().toJsonTree(cartItemInfo)));
                }

                // This call may register position i in mLocationItems and, for the first geo URL
                // found, start the location request.
                checkForLocationField(i, item, handler);
            }

            // insert all items with new widget type to the widget
            synchronized (mCancel) {
                // The check runs under the token lock, so either this write completes before
                // cancel() returns or the cancelled run writes nothing.
                if (mCancel.isCancelled()) {
                    return false;
                }
                // The whole list is stored before any price request, so the widget shows every
                // item at once.
                mItemPeer.replaceList(mWidgetItems);
            }
            postRefresh(mCancel);

            // update items
            for (int i = 0; i < mWidgetItems.size(); ++i) {
                // Without a location request every item is priced now; otherwise the items in
                // mLocationItems wait for the location phase. Each priced item triggers its own
                // refresh.
                if (mLocationState == LOC_NONE || mLocationItems.indexOfKey(i) < 0) {
                    if (!updateItem(i, mWidgetItems.get(i))) {
                        return false;
                    }
                    postRefresh(mCancel);
                }
            }

            // check locations and set temporary
            if (mLocationState != LOC_NONE) {
                // The first, shorter phase timeout starts, and onLocationChanged or the timeout
                // runnable will call finish.
                postLocationTimeout(true);
                return true;
            }
            return false;
        }

        /**
         * Update method, creates a list of all items for the widget out of the current FAV and PTS lists + products
         */
        private void createItems() {
            // The list is capped at 10 entries: favorites first (type 2), then personal top
            // sellers (type 3), then products of the selected category (type 1), each group only
            // if earlier groups left room. Example: 4 favorites, 3 top sellers and 20 products
            // fill positions 0-3, 4-6 and 7-9. Only regular products go into mProducts now; the
            // other entries stay null until getProductByPos looks them up.
            final int NUM_FAVORITES = 10;

            List<Favorite> favorites = mFavoritePeer.getAllFavorites();

            int index = 0;
            if (BackendConfig.getInstance().isFavoritesEnabled()) {
                // first add stored favorites
                for (Favorite favorite : favorites) {
                    Description description = Description.fromFavorite(favorite);
                    String productName = description != null ? description.getProductName() : null;
                    mWidgetItems.add(new AppWidgetItem(-1, index, 0, 2,
                            favorite.getId(), null, favorite.getLabel(), productName, null));
                    mProducts.add(null);
                    if (++index >= NUM_FAVORITES) {
                        break;
                    }
                }
            }

            // fill up to a max of 10 items
            if (index < NUM_FAVORITES) {
                // then add top seller products
                if (BackendConfig.getInstance().isPersonalTopSellerEnabled()) {
                    List<PersonalTopSeller> topSellers = mPersonalTopSellerPeer.getPersonalTopSellers();
                    for (PersonalTopSeller topSeller : topSellers) {
                        mWidgetItems.add(new AppWidgetItem(-1, index, 0, 3,
                                topSeller.getProductId(), null, topSeller.getLabel(), topSeller.getName(), null));
                        mProducts.add(null);
                        if (++index >= NUM_FAVORITES) {
                            break;
                        }
                    }

                    mPersonalTopSellers = topSellers;
                }

                // -98 is the default used when the preference has no value.
                int selectedCategory = MobileShopPrefs.getInt(mViewContext, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, -98);

                // last add regular products
                List<Product> products = mProductPeer.getProductsByCategory(selectedCategory);
                for (Product product : products) {
                    mWidgetItems.add(new AppWidgetItem(-1, index, 0, 1,
                            product.getId(), null, product.getLabel(), product.getName(), null));
                    mProducts.add(product);
                    if (++index >= NUM_FAVORITES) {
                        break;
                    }
                }
            }

            // When favorites are disabled an empty list is kept, so the top-seller offset i -
            // mFavorites.size() is just i.
            mFavorites = BackendConfig.getInstance().isFavoritesEnabled() ? favorites : new ArrayList<Favorite>();
        }

        /**
         * Runs on the worker thread because the request was made with its looper. The pending
         * timeout is dropped, the nearest station is fetched and stored for every waiting item,
         * and those items are then priced with it. With the state at LOC_RECEIVED,
         * updateLocationItems queues no further timeout and returns false, so every path ends in
         * finish.
         */
        @Override
        public void onLocationChanged(Location location) {
            // a received location replaces the pending timeout
            mWorkerHandler.removeCallbacks(mLocationTimeoutRunnable);
            mLocationState = LOC_RECEIVED;

            if (!updateLocationItemLocations(location)) {
                finish();
                return;
            }

            // no immediate finish if timeout is set
            if (mLocationState != LOC_LASTRESORT && updateLocationItems()) {
                return;
            }

            // everything done; finish normally
            finish();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // nothing to do
        }

        @Override
        public void onProviderEnabled(String provider) {
            // nothing to do (for now)
        }

        @Override
        public void onProviderDisabled(String provider) {
            // nothing to do (for now)
        }

        /**
         * Blocking network call on the worker thread. It returns null for a malformed geo URL,
         * cancellation, no response, a status other than 200 or an empty result; otherwise it
         * returns the first entry after LocationSorter.sortByDistance.
         */
        private LocationItem requestNearestStation(Location location) {
            LocationRequest locRequest;
            try {
                locRequest = LocationRequest.create(AppWidgetUpdateService.this,
                        UrlUtils.toUrl(mGeoUrl), location);
            } catch (MalformedURLException e) {
                LogCat.stackTrace(TAG, e);
                return null;
            }

            if (mCancel.isCancelled()) {
                return null;
            }

            // query geolocation
            ResponseWrapper wrapper = RequestTask
                    .execute(AppWidgetUpdateService.this, locRequest, mCancel);

            if (wrapper != null) {
                if (wrapper.getResponse().getHeader().getStatusCode() == 200) {
                    List<LocationItem> locations = (List<LocationItem>) wrapper.getResult();
                    if (locations != null && locations.size() > 0) {
                        List sorted = LocationSorter.sortByDistance(locations, location);
                        return (LocationItem) sorted.get(0);
                    }
                }
            }
            return null;
        }

        /**
         * Update items with nearest station's name; takes location object and performs station request synchronously
         * NOTE: call from worker thread!
         *
         * @param location nearest location
         * @return true if update wasn't cancelled
         */
        private boolean updateLocationItemLocations(Location location) {
            // Without a location no station is requested, and every waiting item receives null.
            final LocationItem nearest = location != null ? requestNearestStation(location) : null;
            final List<AppWidgetItem> updated = new ArrayList<>();

            // update all items for which location is pending
            for (int i = 0, total = mLocationItems.size(); i < total; ++i) {
                int itemId = mLocationItems.keyAt(i);
                AppWidgetItem widgetItem = mLocationItems.valueAt(i);

                // Keys are item positions, so they also index the field handler built for that
                // item.
                insertLocation(mFieldHandlers.get(itemId), nearest);
                widgetItem.setLocation(nearest);

                // With no station found, the item stops waiting so the widget does not stay in
                // progress.
                if (nearest == null) {
                    widgetItem.clearLocationPending();
                }

                updated.add(widgetItem);
            }

            // update all favorites
            synchronized (mCancel) {
                if (mCancel.isCancelled()) {
                    return false;
                }
                // All waiting items are written together in one call under the token lock, and one
                // refresh then shows them.
                mItemPeer.insertAll(updated);
            }
            postRefresh(mCancel);

            return true;
        }

        /**
         * Update items which have been delayed until location is known (i.e. price requests)
         * Method will post next timeout runnable and take over completion handling
         *
         * @return true if update wasn't cancelled
         */
        private boolean updateLocationItems() {

            // update all items for which location is pending
            for (int i = 0, total = mLocationItems.size(); i < total; ++i) {
                int itemId = mLocationItems.keyAt(i);
                AppWidgetItem widgetItem = mLocationItems.valueAt(i);

                // persist item to database
                synchronized (mCancel) {
                    if (mCancel.isCancelled()) {
                        return false;
                    }
                    // Each item is stored with its current location state before the slow price
                    // request, so the widget shows it while the price is fetched.
                    mItemPeer.insert(widgetItem);
                }
                postRefresh(mCancel);

                // send new product to pricing server
                if (!updateItem(itemId, widgetItem)) {
                    return false;
                }
                postRefresh(mCancel);
            }

            // reset up runnable for ultimative request when lastresort is set
            // if this isn't the case, it won't matter
            if (mLocationState < LOC_RECEIVED) {
                // Below LOC_RECEIVED this is the first timeout: the state moves to LOC_LASTRESORT,
                // the second, longer phase is queued, and true tells the caller that the timeout
                // now owns finishing. After a received location nothing is queued, and false lets
                // the caller finish.
                mLocationState = LOC_LASTRESORT;
                postLocationTimeout(false);
                return true;
            }

            return false;
        }

        /**
         * Perform network request to fetch pricing information and fill item
         */
        private boolean updateItem(int position, AppWidgetItem item) {

            // extract data from fields
            CartItemInfo cartItemInfo = createCartProduct(mFieldHandlers.get(position));

            // The cart product JSON is stored on the item together with its price.
            String productJson = GsonHolder.getGson().toJson(cartItemInfo, CartItemInfo.class);
            item.setCartProductJson(productJson);

            // request price from server
            String price = requestPrice(cartItemInfo);
            // requestPrice blocks on the network and returns an empty string when no price is
            // available.
            item.setPrice(price);

            // write item to database
            synchronized (mCancel) {
                // Returns false only when the run was cancelled; the caller then stops the whole
                // run.
                if (mCancel.isCancelled()) {
                    return false;
                }
                mItemPeer.insert(item);
            }
            return true;
        }

        /**
         * Sends a price request for one product. A fresh random request id is set on the cart item
         * so its entry can be picked out of the response cart. The result is the formatted price,
         * or an empty string if the request fails, returns a status other than 200, lacks the
         * item, or gives no price or currency.
         */
        private String requestPrice(CartItemInfo cartItemInfo) {
            CartProductRequest cartProductRequest = new CartProductRequest();
            String requestId = UUID.randomUUID().toString();
            cartItemInfo.setRequestId(requestId);
            cartProductRequest.addProduct(cartItemInfo);
            CartPriceRequestBody body = new CartPriceRequestBody(cartProductRequest);
            PriceRequest request = new PriceRequest(AppWidgetUpdateService.this, body, 0);
            ResponseWrapper wrapper = RequestTask.execute(AppWidgetUpdateService.this, request, mCancel);

            String price = "";

            BigDecimal bigDecimalPrice = null;
            String currency = null;

            if (wrapper != null) {
                if (wrapper.getResponse().getHeader().getStatusCode() == 200) {
                    CartPriceResponse priceResponse = (CartPriceResponse) wrapper.getResult();
                    CartItemInfo product = priceResponse.getCart().getItem(requestId);
                    if (product != null) {
                        bigDecimalPrice = product.getPrice();
                        currency = product.getCurrency();
                    }
                }
            }

            // Extract price from CartItem
            if (bigDecimalPrice != null && currency != null) {
                price = PriceFormatter.format(bigDecimalPrice, currency);
            }

            return price;
        }

        /**
         * Check a product for it's location field, set it's value
         *
         * @return if item is to be updated with (possible) location information
         */
        private boolean checkForLocationField(int index, AppWidgetItem item, BaseBlock blockHandler) {
            // Only fields named location are considered; the first one that needs an update marks
            // the item pending and ends the search.
            List<LocationField> fields = blockHandler.findFields(LocationField.class);

            for (LocationField field : fields) {
                String fieldName = field.getDefinition().getName();
                if (!"location".equals(fieldName)) {
                    continue;
                }

                boolean updateNeeded = false;

                List<LocationItem> locationItems = field.getLocations();
                // Locations already set on the field are used as they are: the first becomes the
                // item's location and no request is made.
                if (locationItems != null && locationItems.size() > 0) {
                    // locations are already available
                    item.setLocation(locationItems.get(0));
                    updateNeeded = true;
                } else {
                    // request location for item if outlet field provides a URL
                    JsonElement geoUrlElement = field.getDefinition().getAttributes().get("geo_url");
                    if (!GsonHolder.isNullOrEmpty(geoUrlElement)) {
                        // The position is registered even if no location request gets made; with
                        // LOC_NONE the main loop prices it right away.
                        mLocationItems.append(index, item);

                        // request this location's position if not already set
                        if (mGeoUrl == null) {
                            // Only the first geo URL found is used, and the location is requested
                            // once per run; later location fields share that request and URL.
                            mGeoUrl = geoUrlElement.getAsString();

                            // If requestLocation returns false the state stays LOC_NONE, and no
                            // item is marked pending for a location request.
                            if (requestLocation()) {
                                mLocationState = LOC_REQUESTED;
                            }
                        }

                        if (mLocationState != LOC_NONE) {
                            updateNeeded = true;
                        }
                    }
                }

                if (updateNeeded) {
                    item.setLocationPending();
                    return true;
                }
            }
            return false;
        }

        /**
         * Add a location field to a Product's creation view
         */
        private void insertLocation(BaseBlock blockHandler, LocationItem item) {
            // A null item clears the fields' locations. Here only a non-null geo_url attribute is
            // required, while checkForLocationField also needs it non-empty.
            List<LocationItem> list = null;
            if (item != null) {
                // update widget item and it's field
                list = Collections.singletonList(item);
            }

            List<LocationField> fields = blockHandler.findFields(LocationField.class);
            for (LocationField field : fields) {
                String fieldName = field.getDefinition().getName();
                if (!"location".equals(fieldName)) {
                    continue;
                }

                JsonElement geoUrlElement = field.getDefinition().getAttributes().get("geo_url");
                if (geoUrlElement != null) {
                    field.setLocations(list);
                }
            }
        }

        /**
         * Returns true only if geolocation is enabled in the backend configuration and in the user
         * preference (default true), a location permission is granted, and an enabled provider
         * meets medium horizontal accuracy. The single update is delivered on the worker looper,
         * so onLocationChanged runs on the same thread as the update steps and timeouts.
         */
        private boolean requestLocation() {
            if (!BackendConfig.getInstance().isGeolocationEnabled()) {
                // no location support; just return false
                return false;
            }

            if (!MobileShopPrefs.getBoolean(AppWidgetUpdateService.this, MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true)) {
                // geolocation is disabled
                return false;
            }

            if (!checkGeoPermission()) {
                return false;
            }

            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);

            if (!LocationProviderUtils.hasEnabledProvider(manager, manager.getProviders(criteria, true))) {
                return false;
            }

            // NOTE: performing location request on worker thread
            manager.requestSingleUpdate(criteria, this, mHandlerLooper);
            return true;
        }

        /**
         * Queue next location phase timeout, waits at least {@link #LOCATION_MIN_TIMEOUT_MS}ms
         *
         * @param longTimeout select first phase timeout or second phase one
         */
        private void postLocationTimeout(boolean longTimeout) {
            // The delay is the phase timeout, cut to what is left of the 30 s total budget but
            // never below 500 ms. Example: the first phase after 1200 ms gives min(3000, max(500,
            // 28800)) = 3000 ms; the second phase after 29800 ms gives min(10000, max(500, 200)) =
            // 500 ms.
            long totalWasted = SystemClock.elapsedRealtime() - mStartTime;

            long timeout = longTimeout ? LOCATION_FIRST_TIMEOUT_MS : LOCATION_SECOND_TIMEOUT_MS;
            timeout = Math.min(timeout, Math.max(LOCATION_MIN_TIMEOUT_MS, LOCATION_TOTAL_TIMEOUT_MS - totalWasted));
            mWorkerHandler.postDelayed(mLocationTimeoutRunnable, timeout);
        }

        /**
         * Either the fine or the coarse permission is enough; the same check guards removeUpdates
         * in cancel and finish.
         */
        private boolean checkGeoPermission() {
            // permissions are required (SDK 23+)
            return ActivityCompat.checkSelfPermission(AppWidgetUpdateService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(AppWidgetUpdateService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Regular products are already cached, while favorites and top sellers are looked up by
         * product id on first use and then cached. A null result makes performProductsUpdate drop
         * the item.
         */
        private Product getProductByPos(int itemPos) {
            Product product = mProducts.get(itemPos);
            if (product == null) {
                AppWidgetItem item = mWidgetItems.get(itemPos);
                if (item.getType() == 2) {
                    Favorite favorite = mFavorites.get(itemPos);
                    product = mProductPeer.getProductById((long) favorite.getProductId());
                    mProducts.set(itemPos, product);
                } else if (item.getType() == 3) {
                    // Top sellers follow the favorites, so their index is offset by the favorites
                    // count.
                    PersonalTopSeller pts = mPersonalTopSellers.get(itemPos - mFavorites.size());
                    product = mProductPeer.getProductById((long) pts.getProductId());
                    mProducts.set(itemPos, product);
                }
            }

            return product;
        }

        /**
         * Writes the field values into a JSON object and maps it onto CartItemInfo with Gson;
         * updateItem stores it and sends it to the price server.
         */
        @NonNull
        private CartItemInfo createCartProduct(BaseBlock blockHandler) {
            final JsonObject json = new JsonObject();
            blockHandler.writeValues(json, true, false);

            return GsonHolder.getGson().fromJson(json, CartItemInfo.class);
        }

        /**
         * Resets the shared BlockManager and loads this product's blocks, so it holds only one
         * product's configuration at a time; the returned ProductBlock has no callback.
         */
        @NonNull
        private BaseBlock createFields(Product product) {
            mBlockManager.reset();
            mBlockManager.setBlocks(product.getBlocks());

            return new ProductBlock(mViewContext, mBlockManager.getBlocks(), product.getId(), (BlockHost.Callback) null);
        }
    }
}
