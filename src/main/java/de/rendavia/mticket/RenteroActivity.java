/*
 * Hosts the main screen: it sets up a headless cart context fragment, restores or starts fragment
 * navigation, dispatches library data from launching intents, and registers process-wide session
 * and dynamic-content listeners that reach the live instance through a weak reference. Lifecycle
 * methods work in pairs: message-download listening runs from onStart to onStop, link tracking
 * from onResume to onPause, and navigation operations are deferred from onPause or
 * onSaveInstanceState until onResumeFragments. Browser flows get redirect URLs whose done URIs are
 * recorded by a DoneUriManager and routed back as onActivityResult calls when a VIEW intent
 * reaches onNewIntent. Sync callbacks raise error dialogs and a ticket inspection dialog or
 * notification.
 */
package de.rendavia.mticket;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.sync.ResultListener;
import de.rendavia.mticket.sync.SyncManager;
import de.rendavia.mticket.sync.TicketInspectionEvent;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.list.ProductListFragment;
import de.rendavia.mticket.buyticket.list.ProductListPagerFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.fragment.context.CartContextFragment;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.web.link.WebLinkFragment;
import de.rendavia.mticket.fragment.web.browser.BrowserFragment;
import de.rendavia.mticket.fragment.login.buy.RetryBuyFragment;
import de.rendavia.mticket.googlepay.GooglePayHelper;
import de.rendavia.mticket.helpers.DataResetTask;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.message.InlineMessage;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.network.ProgressManager;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.options.ServiceOptionFragment;
import de.rendavia.mticket.receiver.ConnectivityChangeReceiver;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.log.LogService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.sharedprefs.DynamicContentListener;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.sharedprefs.OnSessionChangedListener;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rendavia.mticket.link.LinkHelper;
import de.rendavia.mticket.view.NavigationController;
import de.rentero.mobile.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RenteroActivity extends RenteroFragmentActivity
        implements ResultListener, MessageActionListener, MessageDownloadListener {

    @Deprecated
    public static final int RenteRo_ACTIVITY_RECREATE = 195935983;

    /**
     * Key under which onNewIntent hands the Parcelable stored for a done URI to the waiting
     * fragment's onActivityResult.
     */
    public static final String EXTRA_DATA = RenteroActivity.class.getName() +
            ".DATA";
    /**
     * Boolean intent extra; when true, onCreate turns off the global back listener for this
     * instance.
     */
    public static final String EXTRA_NO_BACK_LISTENER = RenteroActivity.class.getName() +
            ".NO_BACK_LISTENER";
    public static final String SIMPLE_CLASS_NAME = RenteroActivity.class.getSimpleName();
    /**
     * Tag used both to add the headless CartContextFragment and to find it again after a restore,
     * so the two uses must stay equal.
     */
    private static final String CONTEXT_FRAGMENT_TAG = RenteroActivity.class.getName() +
            ".CONTEXT";
    /**
     * Bundle key under which LibraryManager's intent extras are saved, and from which onCreate
     * merges them back.
     */
    private static final String EXTRA_LIB_INTENTS =
            RenteroActivity.class.getName() + ".LIB_INTENTS";

    /**
     * Static, so one listener is shared by every instance in the process; it is replaced by
     * setOnBackPressedListener.
     */
    private static OnBackPressedListener globalBackPressedListener;
    private static OnSessionChangedListener globalSessionChangedListener;
    private static DynamicContentListener dynamicContentListener;
    /**
     * Weak so that the static session listener can reach the newest instance without keeping a
     * destroyed activity alive; it is reassigned on each onCreate.
     */
    private static WeakReference<RenteroActivity> currentActivity;

    /** Simple class names of some of our Fragments. */
    static final List<String> fragmentSimpleNames = new ArrayList<>(3);

    static {
        fragmentSimpleNames.add(SummaryFragment.class.getSimpleName());
        fragmentSimpleNames.add(RetryBuyFragment.class.getSimpleName());
        fragmentSimpleNames.add(BrowserFragment.class.getSimpleName());
    }

    /** Result code set when the activity is left via the back button. */
    public static final int RESULT_BACKPRESSED = 3;

    /**
     * Read from EXTRA_NO_BACK_LISTENER in onCreate; when false, onBackPressed skips the global
     * listener and finishes directly.
     */
    private boolean globalBackListenerEnabled;

    private AlertDialog ticketInspectionDialog;
    private AlertDialog errorDialog;

    private SyncManager syncController;
    private CartContextFragment contextFragment;

    private DoneUriManager doneUriManager;

    /**
     * Set and cleared by fragments through setLocalOnBackPressedListener and
     * unsetLocalOnBackPressedListener; it is asked before the back stack is popped.
     */
    private OnBackPressedListener localBackPressedListener;

    private Dialog fullscreenDialog;

    private ConnectivityChangeReceiver connectivityChangeReceiver;

    /**
     * True between onResumeFragments and onPause; decides whether a ticket inspection is shown as
     * a dialog or as a notification.
     */
    private boolean resumed;
    private boolean contextFragmentRefreshPending = false;
    /**
     * Ensures that one inspection raises only one dialog or notification;
     * onTicketInspectionFinished clears it.
     */
    private boolean inspectionNotified = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        /*
         * Request codes that fit into the lower 16 bits are handled here: only request
         * code 29 is forwarded to the topmost Fragment, all others are ignored.
         */
        if ((requestCode & 0xFFFF) == requestCode) {
            // Example: code 29 passes the mask test (29 & 0xFFFF is 29) and reaches the topmost
            // fragment; 65565 has bits above the lower 16 set and goes to the superclass instead.
            switch (requestCode) {
                case 29:
                    forwardOnActivityResultToFragment(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    protected void forwardOnActivityResultToFragment(int requestCode, int resultCode, Intent
            data) {
        // The last entry in the manager's list is taken as the topmost fragment; an empty or null
        // list means no fragment receives the result.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null && fragments.size() > 0) {
            fragments.get(fragments.size() -1).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Library and theme setup come before super.onCreate, because Android applies the theme
        // only when it is set before the views are created.
        LibraryManager.init(this);
        setTheme(ViewUtils.getThemeResId(this));

        super.onCreate(savedInstanceState);

        // Saving is re-enabled on every creation, so a suppression left over from a previous
        // instance's navigator setting has no effect here.
        getEosFragmentManager().setSuppressSave(false);

        Bundle savedState = null;

        if (null != savedInstanceState) {
            // The headless fragment survives recreation through the fragment manager, so it is
            // looked up by tag before the navigator is restored.
            contextFragment = (CartContextFragment) getSupportFragmentManager()
                    .findFragmentByTag(CONTEXT_FRAGMENT_TAG);

            // if the state cannot be restored, start over as if there was no saved state
            if (fragmentNavigator.restoreState(savedInstanceState)) {

                // A DoneUriManager is rebuilt only when the saved bundle holds its state;
                // otherwise generateUriPair creates one lazily later.
                if (DoneUriManager.hasSavedState(savedInstanceState)) {
                    doneUriManager = new DoneUriManager(this, getSupportFragmentManager());
                    doneUriManager.restoreState(savedInstanceState);
                }

                savedState = savedInstanceState;

                Bundle extras = savedState.getBundle(EXTRA_LIB_INTENTS);
                if (extras != null) {
                    LibraryManager.mergeIntentExtras(extras);
                }
            }
        }

        // Covers both a fresh start and a failed navigator restore; a new context fragment
        // replaces any instance found above.
        if (null == savedState) {
            CartContextFragment cartContextFragment = new CartContextFragment();
            getSupportFragmentManager().beginTransaction().add(cartContextFragment,
                    CONTEXT_FRAGMENT_TAG).commit();
            // Running the transaction at once makes the context fragment attached before
            // dispatchAction and the menu handlers use it.
            getSupportFragmentManager().executePendingTransactions();

            contextFragment = cartContextFragment;

            Bundle extras = getIntent().getBundleExtra("de.rendavia.mticket.RenteroLibrary.DATA");
            if (extras == null) {
                extras = new Bundle();
            }

            // The final true marks dispatch from a fresh creation; onNewIntent passes false for
            // the same kind of data.
            LibraryManager.dispatchAction(this, extras, true);
        }

        // The global back pressed listener is consulted unless the caller disabled it.
        globalBackListenerEnabled = !getIntent().getBooleanExtra(EXTRA_NO_BACK_LISTENER,
                false);

        currentActivity = new WeakReference<>(this);
        // Both listener registrations are guarded by static null checks, so they run once per
        // process, not once per instance.
        addOnSessionChangedListener();
        addDynamicContentRequiredListener();

        final Context appContext = getApplicationContext();

        connectivityChangeReceiver = new ConnectivityChangeReceiver();
        // Registered on the application context and unregistered in onDestroy; both calls must use
        // the same context and receiver.
        appContext.registerReceiver(connectivityChangeReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        if (Build.VERSION.SDK_INT >= 21) {
            BackendConfig.getInstance();
            Backend.initializeSecurity();
        }
        // a voucher link stored in the preferences is handled once and then removed
        String pref = PreferenceUtils.getStringPref(this, MobileShopPrefKey
                .VOUCHER_LINK_URI, null);
        // The preference is removed before the URI is handled, so a stored voucher link is
        // processed at most once even if handling fails.
        if (pref != null) {
            Uri uri = Uri.parse(pref);
            PreferenceUtils.removePref(getApplicationContext(), MobileShopPrefKey
                    .VOUCHER_LINK_URI);
            handleIntentUri(uri);
        }

        Uri uri = getIntent().getData();
        // On a normal launch the intent carries no data, so handleIntentUri only logs the null
        // URI.
        handleIntentUri(uri);

        GooglePayHelper.initialize();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // VIEW intents are browser returns or links; any other intent is treated as a library call
        // and must carry the library data bundle.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // browser links
            handleIntentUri(intent.getData());

            if (doneUriManager != null) {

                final Uri doneUri = intent.getData();
                // Only URIs previously registered through putBrowserData find an entry; other
                // links stop after the voucher check.
                DoneUriManager.DoneUriEntry entry = doneUriManager.find(doneUri);

                if (null != entry) {

                    Fragment fragment = entry.fragmentRef.get();
                    // The fragment is held by a reference that may be cleared, and a detached
                    // fragment must not receive results, so both cases drop the callback.
                    if (fragment != null && fragment.isAdded()) {
                        Intent newIntent = new Intent();
                        newIntent.putExtra(EXTRA_DATA, entry.extra);
                        newIntent.setData(intent.getData());

                        // The value derived from the done URI is passed as the result code, while
                        // the entry's stored request code identifies the request.
                        int resultCode = DoneUriManager.getRequestCode(doneUri);

                        fragment.onActivityResult(entry.requestCode, resultCode, newIntent);
                    }
                }
            }
        } else {
            // from library
            Bundle data = intent.getBundleExtra("de.rendavia.mticket.RenteroLibrary.DATA");
            if (data != null) {
                LibraryManager.dispatchAction(this, data, false);
            }
        }
    }

    /**
     * Acts only on URIs of the product voucher type: it consumes the URI, resets voucher state,
     * disables the voucher feature, then logs and shows a long toast.
     */
    private void handleIntentUri(Uri uri) {
        if (uri != null) {
            // voucherFeature
            if (UrlUtils.isUriOfType(uri,
                    getResources().getString(R.string.text_product_voucher_id))) {
                UrlUtils.consumeUri(uri);

                if (UrlUtils.matchesBackendUri(uri, BackendConfig.getInstance().getVoucherUrl())) {
                    BackendConfig.getInstance();
                    Backend.resetVoucherState();
                }
                BackendConfig.getInstance();
                Backend.resetVoucherState();
                BackendConfig.getInstance();
                Backend.disableVoucherFeature();

                LogCat.e(SIMPLE_CLASS_NAME, "handleIntentUri product voucher feature is " +
                        "missing");
                Toast.makeText(getApplicationContext(), getResources()
                        .getString(R.string.text_product_voucher_feature_is_missing), Toast
                        .LENGTH_LONG).show();
            }
        } else {
            LogCat.e(SIMPLE_CLASS_NAME, "handleIntentUri IntentUri == null");
        }
    }

    @Override
    protected void onStart() {
        // The session id is renewed before the manifest sync and the message listener start, so
        // message filtering in onResume uses the new session.
        SessionMessages.getInstance().renewSessionId(this);

        boolean allowOfflineCaching = true;
        // The second argument allows offline caching; the dynamic-content listener calls the same
        // sync with both flags true.
        LibraryManager.syncManifest(this, allowOfflineCaching, false);

        // Message Download listener
        LibraryManager.addMessageDownloadListener(this);

        // start the log service after 15 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LogService.start(getApplicationContext());
            }
        }, 15 * 1000L);

        BackendConfig.getInstance();
        Backend.startSessionTracking();
        BackendConfig.getInstance();
        Backend.startPeriodicTasks();

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        upDateMessagesView();
        LinkHelper.resumeTracking();
    }

    /**
     * Called from onResume and from both message-download success callbacks; only the first
     * message of each launch kind is shown.
     */
    private void upDateMessagesView() {
        //
        // *** Message Controller for Dialog Launch ***
        //
        List<InlineMessage> inlineMessageList = SessionMessages.getInstance()
                .filterMessages(this, "dialog_launch");

        if (inlineMessageList != null && inlineMessageList.size() != 0) {
            MessageDialogPresenter dialogPresenter = new MessageDialogPresenter();
            dialogPresenter.setListener(this);

            dialogPresenter.showDialog(this, inlineMessageList.get(0));
        }

        //
        // *** Message Controller for Fullscreen Launch ***
        //
        List<InlineMessage> inlineMessageFullscreenList = SessionMessages.getInstance()
                .filterMessages(this, "fullscreen_launch");

        if (inlineMessageFullscreenList != null && inlineMessageFullscreenList.size() != 0) {
            // A fullscreen dialog still open from an earlier refresh is dismissed first, so
            // repeated downloads never stack several fullscreen dialogs.
            if (fullscreenDialog != null) {
                fullscreenDialog.dismiss();
            }
            fullscreenDialog = new Dialog(this, R.style.CustomFullscreenDialogTheme);
            fullscreenDialog.setCancelable(true);
            // The dialog is shown before its content view is set; the presenter then binds the
            // message into the inflated layout.
            fullscreenDialog.show();

            LayoutInflater li = LayoutInflater.from(this);
            LinearLayout fullscreenLayout = (LinearLayout) li.inflate(R.layout
                    .rentero_message_fullscreen_launch, null);
            fullscreenDialog.setContentView(fullscreenLayout);

            MessageDialogPresenter fullscreenPresenter = new MessageDialogPresenter();
            fullscreenPresenter.setListener(this);
            fullscreenPresenter.bindWebView(this, inlineMessageFullscreenList.get(0),
                    fullscreenLayout);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Resuming fragments marks the activity as able to show dialogs and allows the navigator
        // to run operations queued while it was deferred.
        resumed = true;

        // Deferral was set in onPause or onSaveInstanceState; fragment transactions committed
        // after state is saved throw, so they wait until here.
        fragmentNavigator.setDeferred(false);
        fragmentNavigator.runPendingOperation();

        if (contextFragmentRefreshPending) {
            contextFragmentRefreshPending = false;
            getContextFragment().clearCartContext();
            fragmentNavigator.tryPopBackStack();
        }

        // clear cart by last change timestamp
        // if results in timeout - clear
        long time = ServerTime.getServerTime(getApplicationContext());

        // A stored value of 0, the default, means no recorded cart change, and the timeout check
        // is skipped.
        Long lastCartChange = PreferenceUtils.getLongPref(this,
                MobileShopPrefKey.CART_LAST_CHANGE_DATE, 0L);
        if (lastCartChange > 0) {
            BackendConfig.getInstance();
            // Example: a last change of 1,000,000 with a timeout of 900,000 clears the cart once
            // server time exceeds 1,900,000, in whatever units both values share.
            if (lastCartChange + Backend.getCartTimeout() < time) {
                getContextFragment().clearCartContext();
                fragmentNavigator.tryPopBackStack();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The navigator is deferred right after saving, so later navigation requests wait for
        // onResumeFragments instead of committing on saved state.
        fragmentNavigator.saveState(outState);
        fragmentNavigator.setDeferred(true);

        outState.putBundle(EXTRA_LIB_INTENTS, LibraryManager.getIntentExtras());

        // When saving is suppressed, the state written so far is replaced
        // by an empty bundle.
        if (fragmentNavigator.isSuppressSave()) {
            // return an empty bundle.
            outState.clear();
            outState = new Bundle();
        }

        if (null != doneUriManager) {
            doneUriManager.saveState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so inspection events arriving from now on go to a
        // notification.
        resumed = false;
        fragmentNavigator.setDeferred(true);
        LinkHelper.pauseTracking();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Matches the registration in onStart.
        LibraryManager.removeMessageDownloadListener(this);
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        if (null != syncController) {
            syncController.unregister(this, this);
        }

        // All three sync services are stopped through the application context, tying their
        // lifetime to this activity.
        ManifestSyncService.stop(getApplicationContext());
        TicketSyncService.stop(getApplicationContext());
        TicketDownloadService.stop(getApplicationContext());

        LinkHelper.releaseTracking();

        getApplicationContext().unregisterReceiver(connectivityChangeReceiver);

        // Dialogs still showing are dismissed, because a window left attached to a destroyed
        // activity is leaked.
        if (fullscreenDialog != null && fullscreenDialog.isShowing()) {
            fullscreenDialog.dismiss();
        }

        if (ticketInspectionDialog != null && ticketInspectionDialog.isShowing()) {
            ticketInspectionDialog.dismiss();
        }

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {

        // A false result means the drawer handled the key, so nothing else runs.
        if (!onDrawerBackPressed()) {
            return;
        }

        // A local listener returning true consumes the key before the back stack is touched.
        if (localBackPressedListener != null) {
            if (localBackPressedListener.onBackPressed()) {
                return;
            }
        }

        OnBackPressedListener listener;

        // The back stack wins over the global listener, which is only asked once the stack is
        // empty.
        if (fragmentNavigator.getBackStackCount() > 0) {
            fragmentNavigator.popBackStack();
        } else if (globalBackListenerEnabled && null != (listener = globalBackPressedListener)) {
            // Here true means leaving is allowed: the activity finishes with RESULT_BACKPRESSED;
            // false keeps it open.
            if (listener.onBackPressed()) {
                setResult(RESULT_BACKPRESSED);
                super.onBackPressed();
            }
        } else {
            setResult(RESULT_BACKPRESSED);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        // The progress menu is inflated before the main menu, and its item is passed to the
        // navigation controller so it can toggle progress.
        menuInflater.inflate(R.menu.progressbar, menu);
        MenuItem progressItem = menu.findItem(R.id.rentero_progressbar);
        getNavigationController().setMenuItem(progressItem);

        menuInflater.inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.rentero_main_menu_info) {
            // Each option screen is created only when absent; if it exists but is hidden, the
            // stack is popped back to its tag, and a visible one is left alone.
            Fragment fragment = fragmentNavigator.findInfoOptionFragment();

            if (fragment == null) {
                InfoOptionFragment optionFragment = new InfoOptionFragment();
                fragmentNavigator.navigateTo(optionFragment, null, true, InfoOptionFragment.TAG);
            } else {
                if (!fragment.isVisible()) {
                    fragmentNavigator.popBackStackByTag(InfoOptionFragment.TAG);
                }
            }
            return true;
        } else if (id == R.id.rentero_main_menu_services) {
            Fragment fragment = fragmentNavigator.findServiceOptionFragment();

            if (fragment == null) {
                ServiceOptionFragment serviceFragment = new ServiceOptionFragment();
                fragmentNavigator.navigateTo(serviceFragment, null, true, ServiceOptionFragment
                        .TAG);
            } else {
                if (!fragment.isVisible()) {
                    fragmentNavigator.popBackStackByTag(ServiceOptionFragment.TAG);
                }
            }
            return true;
        } else if (id == R.id.rentero_main_menu_buy) {
            Fragment fragment = fragmentNavigator.findSecondStepFragment();

            if (fragment == null) {
                // With no second-step fragment the stack returns to its first entry, then the
                // start screen is chosen: dashboard first, else the product pager, else the
                // product list.
                fragmentNavigator.popToFirstEntry();

                if (BackendConfig.getInstance().isDashboardEnabled()) {
                    DashboardFragment dashboardFragment = new DashboardFragment
                            (getContextFragment());
                    // Dashboard arguments are copied from the cart context fragment; the two
                    // product screens instead get origin set to "direct".
                    dashboardFragment.setArguments(contextFragment.getArguments());
                    fragmentNavigator.navigateTo(dashboardFragment, null, true, DashboardFragment
                            .TAG);
                } else if (BackendConfig.getInstance().isProductPagerEnabled()) {
                    ProductListPagerFragment pagerFragment = new ProductListPagerFragment
                            (getContextFragment());
                    pagerFragment.initArguments().putString("origin", "direct");
                    getEosFragmentManager().replaceWithBackStackAlt(pagerFragment,
                            ProductListPagerFragment.TAG);
                } else {
                    ProductListFragment productListFragment = new ProductListFragment(getContextFragment());
                    productListFragment.initArguments().putString("origin", "direct");
                    getEosFragmentManager().replaceWithBackStackAlt(productListFragment,
                            ProductListFragment.TAG);
                }
            } else {
                if (!fragment.isVisible()) {
                    // An existing but hidden second step returns the stack to the product list
                    // tag.
                    fragmentNavigator.popBackStackByTag(ProductListFragment.TAG);
                }
            }
            return true;
        } else if (id == R.id.rentero_main_menu_purchases) {
            // Purchases are reached by popping back to the first stack entry, not by adding a
            // fragment.
            fragmentNavigator.popToFirstEntry();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserAuthentificationWrong() {
        // Remote logout runs only for non-anonymous sessions, then a 401 error dialog is shown on
        // each call.
        if (MobileShopSession.getAuthType(this)
                != MobileShopAuthType.ANONYMOUS) {
            MobileShopSession.logoutRemote(this);
        }
        AlertDialog.Builder errorDialog = ErrorDialog.buildErrorDialog(this,
                new HttpResponseStatus(401));
        errorDialog.show();
    }

    @Override
    public void onErrorOccured(HttpResponseStatus status) {
        // Navigation is re-enabled and the menu item hidden so that the user can leave a screen
        // whose request failed.
        fragmentContainer.setNavigationButtonEnabled(true);
        fragmentContainer.setMenuItemVisible(false);

        if (fragmentNavigator != null
                && fragmentNavigator.findBuyTicketFragment() != null
                && fragmentNavigator.findBuyTicketFragment().isVisible()) {
            // The buy button is disabled only while its fragment is visible; otherwise the buy
            // screen is left untouched.
            fragmentNavigator.findBuyTicketFragment().setButtonEnabled(false);
        }

        // show only one error dialog at a time
        if (errorDialog == null || !errorDialog.isShowing()) {
            // The dialog is stored so that a later error while it is showing does not open a
            // second one.
            errorDialog = ErrorDialog.buildErrorDialog(this, status).show();
        }
    }

    @Override
    public void onTicketInspectionInProgress(TicketInspectionEvent event) {
        if (!inspectionNotified) {
            TicketRepository ticketRepository =
                    new TicketRepository(this, DatabaseProvider.getInstance(this));
            // The first stored ticket is used; with none, the dialog or notification uses the
            // logged-out text and offers no ticket.
            List<BaseTicketMeta> tickets = ticketRepository.getAllTicketMetas();
            BaseTicketMeta ticketMeta = tickets.size() > 0 ? tickets.get(0) : null;

            if (resumed) {
                showTicketInspectionDialog(ticketMeta);
            } else {
                showTicketInspectionNotification(ticketMeta);
            }
        }

        // Set even when a dialog or notification was already raised, so events repeat silently
        // until onTicketInspectionFinished.
        inspectionNotified = true;
    }

    @Override
    public void onTicketInspectionFinished() {
        if (ticketInspectionDialog != null) {
            // Dismissal is posted to the UI thread, so this callback may be called from another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ticketInspectionDialog.dismiss();
                }
            });
        }

        NotificationManagerCompat notMan = NotificationManagerCompat.from(this);
        // Cancels the notification posted under the same id 205 by
        // showTicketInspectionNotification.
        notMan.cancel(205);

        inspectionNotified = false;
    }

    public Uri generateRedirectUrl(BrowserData data, Fragment fragment, int code, Parcelable extra) {
        // Example: parameters
        // {"ret":"browser_done_url","back":"browser_done_url","sid":"session_id"} add ret and back
        // with one shared done URI and sid with the current session id.
        Uri.Builder urlBuilder = Uri.parse(data.getUrl()).buildUpon();

        JsonObject params = data.getParameters();
        if (!GsonHolder.isEmpty(params)) {
            Uri doneUri = null;
            for (final Map.Entry<String, JsonElement> entry : params.entrySet()) {
                final JsonElement element = entry.getValue();

                // Only primitive values are placeholders; arrays, objects and JSON nulls are
                // logged and skipped.
                if (!(element instanceof JsonPrimitive)) {
                    LogCat.w(SIMPLE_CLASS_NAME, "ignoring invalid value: " + element);
                    continue;
                }

                String value = element.getAsString();

                if ("browser_done_url".equals(value)) {
                    // The done URI is created and registered at most once per call, so every
                    // browser_done_url key carries the same URI.
                    if (null == doneUri) {
                        doneUri = generateUriPair().getUri();
                        putBrowserData(doneUri, fragment, code, extra);
                    }

                    urlBuilder.appendQueryParameter(entry.getKey(), doneUri.toString());

                } else if ("session_id".equals(value)) {
                    String sessionId = ProgressManager.getInstance().getSessionId();
                    // Without a session id the parameter is left out rather than added empty.
                    if (null != sessionId) {
                        urlBuilder.appendQueryParameter(entry.getKey(), sessionId);
                    }
                } else {
                    LogCat.w(SIMPLE_CLASS_NAME, "ignoring unknown value: " + element);
                }
            }
        }

        return urlBuilder.build();
    }

    /**
     * Creates the DoneUriManager on first use; putBrowserData relies on it existing.
     */
    public DoneUriManager.DoneUriPair generateUriPair() {
        if (null == doneUriManager) {
            doneUriManager = new DoneUriManager(this, getSupportFragmentManager());
        }

        return doneUriManager.createPair();
    }

    /**
     * Requires a prior generateUriPair call in this instance or a restored manager, because the
     * manager is not created here.
     */
    public void putBrowserData(Uri uri, Fragment fragment, int code, Parcelable extra) {
        doneUriManager.register(uri, fragment, code, extra);
    }

    public void removeDoneUri(Intent intent) {
        if (null != doneUriManager) {
            doneUriManager.remove(intent);
        }
    }

    public void removeDoneUri(Uri uri) {
        if (null != doneUriManager) {
            doneUriManager.remove(uri);
        }
    }

    private void showTicketInspectionDialog(BaseTicketMeta ticketMeta) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String message;

        if (ticketMeta != null) {
            String purchaseId = ticketMeta.getPurchaseId();
            // With a ticket, the dialog uses the logged-in text and gains a neutral button that
            // opens that ticket by purchase id.
            message = getString(R.string.dialog_ticket_inspection_in_progress_loggedin);

            builder.setNeutralButton(R.string.dialog_ticket_inspection_in_progress_show,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                RenteroTicketActivity.startTicket(RenteroActivity.this, purchaseId);
                            } catch (TicketNotFoundException exc) {
                                // A ticket missing from storage only logs; the dialog is not
                                // reopened.
                                LogCat.e(SIMPLE_CLASS_NAME,
                                        "Ticket " + purchaseId + " not found.");
                            }
                        }
                    });
        } else {
            message = getString(R.string.dialog_ticket_inspection_in_progress_loggedout);
        }

        builder.setTitle(R.string.dialog_ticket_inspection_in_progress_title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ticketInspectionDialog.dismiss();
            }
        });

        // The created dialog is kept so onTicketInspectionFinished and onDestroy can dismiss it.
        ticketInspectionDialog = builder.create();
        ticketInspectionDialog.show();
    }

    private void showTicketInspectionNotification(BaseTicketMeta ticketMeta) {
        Intent intent;
        String message;

        if (ticketMeta != null) {
            intent = new Intent(this, RenteroTicketActivity.class);
            // The ticket activity receives the purchase id under the "ticket" extra; without a
            // ticket the notification reopens this activity.
            intent.putExtra("ticket", ticketMeta.getPurchaseId());
            message = getString(R.string.dialog_ticket_inspection_in_progress_loggedin);
        } else {
            intent = new Intent(this, RenteroActivity.class);
            message = getString(R.string.dialog_ticket_inspection_in_progress_loggedout);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with those of the latest notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getString(R.string.dialog_ticket_inspection_in_progress_title))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManagerCompat notMan = NotificationManagerCompat.from(this);
        // Uses id 205 so that onTicketInspectionFinished can cancel this notification.
        notMan.notify(205, notification);
    }

    @SuppressLint("NewApi")
    public void recreateActivity() {
        // An activity started for a result finishes with RenteRo_ACTIVITY_RECREATE and is not
        // recreated, so the caller decides what happens next.
        if (getCallingActivity() != null) {
            setResult(RenteRo_ACTIVITY_RECREATE);
            finish();
            return;
        }

        // A top-level activity uses recreate(); an embedded one restarts itself from its own
        // intent with all transition animations turned off.
        if (getParent() == null) {
            recreate();
        } else {
            final Intent intent = getIntent();
            // Transitions are overridden both before and after finish so that neither the exit nor
            // the new start animates.
            overridePendingTransition(0, 0);

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            finish();

            overridePendingTransition(0, 0);
            startActivity(intent);
        }
    }

    private void addOnSessionChangedListener() {
        // The listener lives in a static field and is added to the session only when absent, so a
        // recreated activity never registers a duplicate.
        if (globalSessionChangedListener == null) {
            globalSessionChangedListener = newSessionChangedListener(getApplicationContext());

            MobileShopSession.addSessionListener(globalSessionChangedListener);
        }
    }

    /**
     * Static and built on the application context, so the listener holds no reference to any
     * single activity instance.
     */
    private static OnSessionChangedListener newSessionChangedListener(final Context appContext) {
        return new OnSessionChangedListener() {

            @Override
            public void onUserLoggedIn() {
            }

            @Override
            @SuppressLint("NewApi")
            public void onUserLoggedOut() {
                // Data reset runs on the thread pool; the menu refresh is posted to the UI
                // thread of the current instance.
                new DataResetTask(appContext).executeOnExecutor(AsyncTask
                        .THREAD_POOL_EXECUTOR);

                // The weak reference may be empty once the last instance is collected; then only
                // the data reset runs.
                final RenteroActivity activity = currentActivity.get();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Menu invalidation must run on the UI thread, so it is posted to the
                            // live instance.
                            activity.invalidateOptionsMenu();
                        }
                    });
                }
            }
        };
    }

    private void addDynamicContentRequiredListener() {
        if (dynamicContentListener == null) {
            dynamicContentListener = newDynamicContentListener(getApplicationContext());

            MobileShopSession.addDynamicContentListener(dynamicContentListener);
        }
    }

    private static DynamicContentListener newDynamicContentListener(final Context appContext) {
        return new DynamicContentListener() {
            @Override
            public void onDynamicContentRequiredChanged(boolean isRequired) {
                // Posted to the main looper, so the callback may arrive on any thread; the sync is
                // stopped and restarted with caching and the second flag set to true.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ManifestSyncService.stop(appContext);
                        LibraryManager.syncManifest(appContext, true, true);
                    }
                });
            }
        };
    }

    /**
     * Return values differ by use: a local listener returning true consumes the key, while the
     * global one returning true lets the activity finish.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /**
     * Replaces any earlier listener for the whole process; passing null makes the back key finish
     * directly once the stack is empty.
     */
    public static void setOnBackPressedListener(OnBackPressedListener listener) {
        RenteroActivity.globalBackPressedListener = listener;
    }

    public FragmentNavigator getEosFragmentManager() {
        return fragmentNavigator;
    }

    public NavigationController getNavigationController() {
        return fragmentContainer;
    }

    public void setLocalOnBackPressedListener(OnBackPressedListener listener) {
        this.localBackPressedListener = listener;
    }

    public void unsetLocalOnBackPressedListener(OnBackPressedListener listener) {
        // Clears only when the same instance is passed, so an older fragment cannot remove a
        // listener a newer one has set.
        if (listener == localBackPressedListener) {
            this.localBackPressedListener = null;
        }
    }

    public CartContextFragment getContextFragment() {
        return contextFragment;
    }

    @Override
    public void notifyMessageOpenWebLinkClicked(String linkUri) {
        // A null link shows an error toast instead of opening a web link fragment.
        boolean success = (linkUri != null);

        if (success) {
            String webLinkTitle = getResources().getString(R.string.headline_information);
            WebLinkFragment webLinkFragment = new WebLinkFragment(linkUri, webLinkTitle);
            getEosFragmentManager().navigateTo(webLinkFragment, null, true, WebLinkFragment.TAG);
        } else {
            Toast.makeText(this, "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void notifyMessageOpenStoreLinkClicked(String linkUri) {
        boolean success = (linkUri != null);

        if (success) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(linkUri));
            // With no app able to handle the VIEW intent, the error toast is shown instead of
            // crashing.
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Link Uri ERROR", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    // *** Message Controller Callbacks ***

    @Override
    public void onMessageDownloadSuccessful() {
        // Both success and no-change results refresh, because already stored messages may still
        // need to be shown on this screen.
        upDateMessagesView();
    }

    @Override
    public void onMessageDownloadNoChanges() {
        upDateMessagesView();
    }

    @Override
    public void onMessageDownloadFailed() {
        // ignore
    }

    @Override
    public void notifyMessageInlineDialogCancelClick() {
        // empty
    }

    @Override
    public void notifyMessageFullscreenDialogCancelClick() {
        // Only an open dialog is dismissed; a cancel with none open does nothing.
        if (fullscreenDialog != null && fullscreenDialog.isShowing()) {
            fullscreenDialog.dismiss();
        }
    }
}
