/*
 * Shows the user's tickets in a tabbed ViewPager, or a login prompt when nothing is stored locally
 * and the session is anonymous or logged out. Between onAttach and onDetach it is registered with
 * LibraryManager and ServerTime, and receives sync, download and purchase callbacks. These
 * callbacks toggle the navigation progress indicator and make the AbstractTicketListFragment
 * instances added through addListener refresh. A Timer fires at the earliest time those listeners
 * request, or one day ahead, refreshes them on the UI thread and reschedules itself. The active
 * tab is restored in onStart from arguments or preferences and saved to preferences in onStop. The
 * purchaseInterrupted flag forces a sync on start and turns a later sync failure into an error
 * dialog.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.buyticket.list.ProductListFragment;
import de.rendavia.mticket.buyticket.list.ProductListPagerFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.buyticket.voucher.ProductVoucherFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.common.RenteroFragmentHost;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.fragment.context.CartContextFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.model.cart.CartPriceRequestBody;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TicketListFragment2 extends BaseFragment implements View.OnClickListener,
        RenteroLibraryPurchaseEventListener, RenteroLibraryTicketDownloadEventListener,
        RenteroLibraryTicketSyncEventListener2, ViewPager.OnPageChangeListener,
        RenteroFragmentHost {
    /**
     * Log tag passed to LogCat when a sync failure arrives without a status.
     */
    public static final String TAG = "h";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);

    /**
     * Argument key read in onCreateView to seed purchaseInterrupted; the class-name prefix keeps
     * it apart from other keys in the same bundle.
     */
    public static final String KEY_PURCHASE_INTERRUPTED = TicketListFragment2.class.getName() + "key_purchase_interrupted";

    private static final String KEY_DID_SELECT_TAB = TicketListFragment2.class.getName() + ".DID_SELECT_TAB";
    /**
     * Stays true from an interrupted purchase until a sync succeeds or the user confirms the
     * failure dialog; while true, onStart forces a sync and onTicketSyncFailed shows an error.
     */
    private boolean purchaseInterrupted = false;
    /**
     * Fragments refreshed by notifyListeners and asked for their next refresh time by
     * nextRefreshDate; being an ArrayList, it keeps duplicates.
     */
    private final ArrayList<AbstractTicketListFragment> listeners = new ArrayList<AbstractTicketListFragment>();
    /**
     * At most one timer is live, because scheduleRefresh cancels the previous one first; null
     * means nothing is scheduled.
     */
    private Timer refreshTimer;
    private Button voucherButton;

    private TicketListPagerAdapter pagerAdapter;
    private ViewPager pager;
    private Button registerButton;
    private Button changeBackendButton;
    private ViewGroup loginContainer;
    /**
     * When true, onResume forces a sync; onTicketSyncFinished resets it to false.
     */
    private boolean reloadOnResume;
    /**
     * Purchase confirmation built in onPurchaseFinished; closed by its button, by
     * onAllTicketDownloadsFinished or in onDestroy.
     */
    private ProgressDialog progressDialog;
    private TicketRepository ticketDataManager;
    /**
     * Decided in onStart and read by onPrepareOptionsMenu to show or hide the refresh item.
     */
    private boolean loggedIn;
    /**
     * Last known tab, compared in onPageSelected so tracking and argument updates happen only on a
     * real change.
     */
    private TicketListTabId currentTab;

    /**
     * Default constructor
     */
    public TicketListFragment2() {
        super();
    }

    /**
     * Creates the fragment with arguments marking the purchase as not interrupted.
     */
    public TicketListFragment2(byte argumentsMarker) {
        super();
        Bundle args = new Bundle();
        args.putBoolean(TicketListFragment2.KEY_PURCHASE_INTERRUPTED, false);
        this.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests a non-forced sync with error dialogs as soon as the fragment is created;
        // setLoading null-checks the navigation controller, which matters for calls this early.
        this.refreshTickets(true, false);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The repository is created here, so onStart and setupNavigation depend on onCreateView
        // having run first.
        this.ticketDataManager = new TicketRepository(this.getActivity(), DatabaseProvider.getInstance(this.getActivity()));

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ticketlist_pager, container, false);

        this.pager = (ViewPager) rootView.findViewById(R.id.rentero_ticketlist_pager);
        this.pagerAdapter = new TicketListPagerAdapter(getActivity(), getChildFragmentManager());

        // Keeps up to two pages on each side of the current one alive, so neighbouring tab
        // fragments are not destroyed while swiping.
        this.pager.setOffscreenPageLimit(2);
        this.pager.setAdapter(this.pagerAdapter);


        // Page changes come back to this fragment so tab selection can be tracked and remembered
        // in the arguments.
        this.pager.addOnPageChangeListener(this);

        // Without arguments (default constructor), purchaseInterrupted keeps its current value,
        // for example one set earlier by onPurchaseInterrupted.
        if (getArguments() != null) {
            this.purchaseInterrupted = getArguments().getBoolean(KEY_PURCHASE_INTERRUPTED, false);
        }
        this.loginContainer = (ViewGroup) rootView.findViewById(R.id.rentero_ticketlist_login);
        this.registerButton = (Button) this.loginContainer.findViewById(R.id.rentero_ticketlist_login_register);
        this.registerButton.setOnClickListener(this);
        this.changeBackendButton = (Button) this.loginContainer.findViewById(R.id.rentero_ticketlist_login_change_backend);
        this.voucherButton = (Button) this.loginContainer.findViewById(R.id.rentero_ticketlist_voucher_button);

        BackendConfig.getInstance();
        Backend.initTicketList();

        this.voucherButton.setVisibility(View.GONE);
        this.registerButton.setOnClickListener(this);
        this.changeBackendButton.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(R.string.headline_purchases);

        // With purchases enabled, the actions are rebuilt from scratch; clearActions comes first
        // so repeated setup does not stack another buy button.
        if(!BackendConfig.getInstance().isPurchaseDisabled()){
            Backend.prepareBuyNavigation();
            getContext();

            getNavigationController().clearActions();

            // action that starts buying a ticket
            getNavigationController().addAction(getString(R.string.button_buy_start), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerRegistry.getTracker().trackButtonEvent("purchaseList.buyTicket");

                    // Backends that use a product pager get the paged list, the others the flat
                    // list; both fragments carry origin "direct" in their arguments.
                    if (BackendConfig.getInstance().usesProductPager()) {
                        ProductListPagerFragment fragment = new ProductListPagerFragment(getContextFragment());
                        fragment.initArguments().putString("origin", "direct");
                        getEosFragmentManager().pushFragment(fragment, ProductListPagerFragment.TAG);
                    } else {
                        ProductListFragment fragment = new ProductListFragment(getContextFragment());
                        fragment.initArguments().putString("origin", "direct");
                        getEosFragmentManager().pushFragment(fragment, ProductListFragment.TAG);
                    }
                }
            });

            /*
             * add the second item only if there are favorites.
             * This item has no click listener.
             */
            if (ticketDataManager.getFavorites().size() > 0) {
                getNavigationController().addAction(getString(R.string.button_buy_start_additional));
            }

            getNavigationController().setActionsVisible(true);
        }else{
            // With purchases disabled, no buy action is added at all.
            getNavigationController().hideBuyActions();
        }

        LibraryManager.getJourneyPlannerIntent();

        BackendConfig.getInstance();
        Backend.prepareNavigation();
        getNavigationController().resetNavigation();
        getNavigationController().updateNavigation();
    }

    public final CartContextFragment getContextFragment(){
       return mActivity.getContextFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A reload request forces a sync here; the flag is cleared only when a sync finishes.
        if(reloadOnResume) {
           refreshTickets(true, true);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        MobileShopAuthType authType = MobileShopSession.getAuthType(getContext());
        // The login prompt appears only when no ticket is stored locally and the user is anonymous
        // or not logged in. For example, an anonymous user with two stored tickets still sees the
        // pager.
        if (!ticketDataManager.hasLocalTickets() && (authType == MobileShopAuthType.ANONYMOUS || !MobileShopSession.isLoggedIn(getContext()))) {
            loggedIn = false;
            // show login
            loginContainer.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
            getNavigationController().hideSecondaryButtons();
            getNavigationController().dismissNavigation();
            // Returning early skips the sync, the tab restore and the refresh timer, so no timer
            // runs while the login prompt is shown.
            return;
        }

        loggedIn = true;

        loginContainer.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);

        boolean isRunning = TicketSyncService.isRunning(getActivity().getApplicationContext());
        // An interrupted purchase or a stale server time both count as needing a refresh.
        boolean needsRefresh = purchaseInterrupted || ServerTime.isRefreshNeeded(getActivity().getApplicationContext());

        // Three cases: no refresh needed means startSyncIfIdle downloads unless the service runs;
        // refresh needed with the service running means startSyncIfIdle, which then does nothing;
        // refresh needed with the service idle means a forced sync with error dialogs.
        if(!needsRefresh || isRunning) {
            startSyncIfIdle();
        } else {
            refreshTickets(true, true);
        }

        setLoading(isRunning);


        TicketListTabId prefTab = TicketListTabId.fromInt(PreferenceUtils.getInt(getActivity(),
                    MobileShopPrefKey.LAST_ACTIVE_TAB, TicketListTabId.VALID.toInt()));
        // fromInt returns null for a stored value that maps to no tab, and VALID is used then.
        if (prefTab == null) { prefTab = TicketListTabId.VALID; }

        // give argument more priority than preference but don't save it to preference
        if (getArguments() != null) {
            final int tab =  getArguments().getInt("de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB", -1);
            // -1 means the argument is absent. Any other value overrides the preference without
            // being written back, while onPageSelected keeps it current in the arguments.
            if (tab != -1) {
                prefTab = TicketListTabId.fromInt(tab);
            }
        }

        TicketListPagerAdapter pagerAdapter = (TicketListPagerAdapter) pager.getAdapter();
        int tabIdx = pagerAdapter.indexOfTab(prefTab);
        // A tab the adapter does not contain falls back to the first page.
        if (tabIdx < 0) {
            tabIdx = 0;
        }

        // currentTab is set before setCurrentItem, so if that triggers onPageSelected, the
        // restored tab is not tracked as a user change.
        this.currentTab = prefTab;
        pager.setCurrentItem(tabIdx);


        getNavigationController().enableNavigation();
        getNavigationController().showNavigationTabs();

        // The timer runs only between onStart and onStop, which cancels it.
        scheduleRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStop() {

        // Cancelling first means no timer callback refreshes listeners after the fragment has
        // stopped.
        cancelRefreshTimer();

        getNavigationController().dismissNavigation();

        // The visible tab is written to preferences so the next onStart can restore it; a tab
        // chosen by swiping is saved here.
        int currIdx = pager.getCurrentItem();

        TicketListPagerAdapter pagerAdapter = (TicketListPagerAdapter) pager.getAdapter();
        TicketListTabId tab = pagerAdapter.getTab(currIdx);
        PreferenceUtils.putValue(getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, tab.toInt());
        getNavigationController().dismissNavigation();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Purchase events are subscribed only when the backend allows purchases, while onDetach
        // removes all three registrations regardless.
        if(!BackendConfig.getInstance().isPurchaseDisabled()) {
            LibraryManager.addPurchaseListener(this);
        }
        LibraryManager.addTicketSyncListener(this);
        LibraryManager.addTicketDownloadListener(this);

        ServerTime.register(this);
    }

    @Override
    public void onDetach() {
        LibraryManager.removeTicketSyncListener(this);
        LibraryManager.removePurchaseListener(this);
        LibraryManager.removeTicketDownloadListener(this);

        ServerTime.unregister(this);
        // Cancelling again is harmless because cancelRefreshTimer ignores a null timer.
        cancelRefreshTimer();
        super.onDetach();
    }


    @Override
    public void onDestroy() {
        // Closes the purchase confirmation so it is not left showing after the fragment is
        // destroyed.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem buyItem = menu.findItem(R.id.action_refresh);
        if (buyItem != null) {
            // The refresh action is offered only in the logged-in state that onStart decided.
            buyItem.setVisible(this.loggedIn);

        }
        final MenuItem cartItem = menu.findItem(R.id.action_cart);
        if (cartItem != null) {
            CartPriceRequestBody cartRequest = null;
            if (mActivity.getContextFragment() != null) {
                cartRequest = mActivity.getContextFragment().getCartContext().getCartPriceRequestBody();
            }

            // The cart icon needs four things: a cart-enabled backend, a logged-in session, an
            // existing cart context and at least one item or a voucher. For example, an empty cart
            // holding a voucher still shows the icon.
            boolean hasRentero = BackendConfig.getInstance().isCartEnabled();
            if (hasRentero && MobileShopSession.isLoggedIn(getActivity()) && cartRequest != null && (cartRequest.getCart().getItems().size() > 0 || cartRequest.getCart().hasVoucher())) {
                final View actionView = cartItem.getActionView();
                final TextView cartCounter = (TextView) actionView.findViewById(R.id.rentero_menu_item_cart_quantity);
                // The counter is written only when items exist, so a voucher-only cart leaves the
                // counter view's existing text.
                if (cartCounter != null && cartRequest.getCart().getItems().size() > 0) {
                    cartCounter.setText(String.valueOf(cartRequest.getCart().getItems().size()));
                }

                // A menu item with a custom action view does not raise the normal item selection
                // on tap, so the click is routed back to onOptionsItemSelected.
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(cartItem);
                    }
                });

                cartItem.setVisible(true);
            } else {
                cartItem.setVisible(false);
            }
        }


        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ticketlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
        	// A manual refresh forces the sync but suppresses the error dialog.
        	this.refreshTickets(false, true);
            return true;
        }else if(item.getItemId() == R.id.action_cart ){

            // When the target fragment is already a SummaryFragment, the back stack is popped
            // instead of pushing another summary.
            if (getTargetFragment() instanceof SummaryFragment) {
                getEosFragmentManager().popBackStack();
            } else {
                SummaryFragment f = new SummaryFragment(mActivity.getContextFragment());
                startFragment(f,SummaryFragment.LOG_TAG);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The TimerTask runs on the Timer's own thread, so the work is posted with runOnUiThread. Each
     * run refreshes the listeners and schedules the next run, so the chain lasts until
     * cancelRefreshTimer is called.
     */
    private void scheduleRefresh() {
        cancelRefreshTimer();

        this.refreshTimer = new Timer();
        Date time = nextRefreshDate();

        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once detached there is no activity; returning here skips the reschedule and ends
                // the chain.
                if (getActivity() == null) { return; }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners();
                        scheduleRefresh();
                    }
                });
            }
        }, time);
    }

    private void cancelRefreshTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    /**
     * Runs on the UI thread from the timer and from the sync, download and purchase callbacks.
     */
    protected final void notifyListeners() {
        for (AbstractTicketListFragment l : listeners) {
            l.refresh();
        }
    }

    /**
     * @return the earliest refresh time requested by a listener, at most one day from now
     */
    private Date nextRefreshDate() {
        // Upper bound is the same time of day one calendar day later; for example, 14:30 today
        // gives 14:30 tomorrow.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long midnightTime = calendar.getTimeInMillis();

        long nextTime = midnightTime;

        for (AbstractTicketListFragment l : listeners) {
            // The value is compared with an absolute epoch time and becomes a Date, so it is
            // treated as a point in time. -1 becomes Long.MAX_VALUE so it can never be the
            // minimum. For example, with the bound at now plus 24 h and one listener returning now
            // plus 10 min, the timer fires in ten minutes. A past time makes Timer run the task
            // right away.
            long time = l.getRefreshIntervalMs();
            if (time == -1) { time = Long.MAX_VALUE; }

            if (time < nextTime) {
                nextTime = time;
            }
        }

        Date date = new Date(nextTime);
        return date;
    }

    /**
     * Requests a ticket sync and shows the progress indicator according to the result.
     *
     * @return the result of the sync request
     */
    private boolean refreshTickets(boolean showErrorDialog, boolean force) {
        boolean success = LibraryManager.syncTickets(getActivity(), showErrorDialog, false, force);

        // A sync that could not be started leaves the indicator hidden.
        setLoading(success);

        return success;
    }

    private boolean startSyncIfIdle() {
        // Returns false without downloading while the sync service runs; otherwise it returns
        // downloadAllTickets' result.
        if (!TicketSyncService.isRunning(getActivity())) {
            return LibraryManager.downloadAllTickets(getActivity());
        }
        return false;
    }

    private void setLoading(boolean loading) {
        // Skipped when no navigation controller is available, since callbacks can arrive outside
        // the visible part of the lifecycle.
        if (getNavigationController() != null) {
            getNavigationController().setProgressVisible(loading);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rentero_ticketlist_login_register) {
            TrackerRegistry.getTracker().trackButtonEvent("purchaseList.login");
            LoginFragment f = new LoginFragment(getContextFragment());
            getEosFragmentManager().pushFragment(f, LoginFragment.TAG);
        }

        else if (id == R.id.rentero_ticketlist_login_change_backend){
                // The backend chooser and its change task need a RenteroActivity.
                if (!(getActivity() instanceof RenteroActivity)) {
                    throw new IllegalStateException("Activity must be a intsance of " + RenteroActivity.SIMPLE_CLASS_NAME);
                }
                RenteroActivity activity = (RenteroActivity) getActivity();

                AlertDialog dialog =
                        BackendConfig.createBackendChoiceDialog(activity, activity.getString(R.string.dialog_backend_choice),new BackendChangeListener(this,activity));
                dialog.show();
        }
        else if (id == R.id.rentero_ticketlist_voucher_button) {

            ProductVoucherFragment fragment = new ProductVoucherFragment(getContextFragment());
            fragment.initArguments().putString("origin", "direct");
            mActivity.getEosFragmentManager().pushFragment(fragment, ProductFragment.TAG);
        }
    }

    @Override
    public void onTicketSyncFinished(boolean wasForced) {
        // A finished sync clears both the interrupted-purchase and reload flags, refreshes the
        // tabs, then starts a full download unless the service is still running.
        this.setLoading(false);
        this.purchaseInterrupted = false;
        this.reloadOnResume = false;

        this.notifyListeners();
        this.startSyncIfIdle();
    }


    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        // A null status is only logged, and the handling continues as for any failure.
        if (status == null) {
            LogCat.w(TAG, "onTicketSyncFailed status is null");
        }

        this.setLoading(false);
        // The error dialog appears only for a sync following an interrupted purchase; other
        // failures just hide the progress indicator. The flag stays set until the dialog is
        // confirmed, so each failure before then shows another dialog.
        if (this.purchaseInterrupted) {
            String title = this.getActivity().getString(R.string.error_network_unreachable_title);
            String message = this.getActivity().getString(R.string.error_network_sync_after_buy_tiemout_failed);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TicketListFragment2.this.purchaseInterrupted = false;
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    @Override
    public void onTicketMetaDownloadStarted(int ticketCount) {
        this.setLoading(true);
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> ticketIds) {
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> ticketIds) {
        this.notifyListeners();
    }

    @Override
    public void onTicketMetaDownloadStopped() {
        // Hides progress and runs scheduleRefresh again, so the next refresh time is recomputed
        // from the listeners' current values.
        this.setLoading(false);
        this.scheduleRefresh();
    }

    @Override
    public void onTicketDownloadStarted(String ticketId) {
    }

    @Override
    public void onTicketDownloadFinished(String ticketId) {
    }

    @Override
    public void onTicketDownloadFailed(String ticketId, int statusCode) {
    }

    @Override
    public void onAllTicketDownloadsFinished() {

        // The purchase confirmation also closes itself once all downloads finish, even if its
        // button was not pressed.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }


    @Override
    public void onPurchaseFinished() {
        // The callback can arrive without a context, and no dialog can be built then.
        if (this.getContext() == null) {
            return;
        }

        BackendConfig.getInstance();
        this.getContext();
        BackendConfig.getInstance();
        Backend.onPurchaseComplete();

        this.getNavigationController().setProgressVisible(false);
        // A non-cancelable progress dialog serves as the confirmation; only its positive button, a
        // finished download or onDestroy closes it.
        this.progressDialog = new ProgressDialog(this.getContext());

        String title = this.getResources().getString(R.string.dialog_purchase_Confirmation_title);
        String message = this.getResources().getString(R.string.dialog_purchase_Confirmation_message);
        this.progressDialog.setTitle(title);
        this.progressDialog.setMessage(message);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.dialog_set), new PurchaseConfirmListener(this));
        this.progressDialog.show();
        // The spinner exists only after show(). Its indeterminate drawable is swapped for a check
        // badge given the spinner's current bounds, so the badge takes the same size.
        ProgressBar v = (ProgressBar) progressDialog.findViewById(android.R.id.progress);

        Drawable check = ContextCompat.getDrawable(getContext(), R.drawable.rentero_ic_badge_check_mask);
        check.setBounds(v.getIndeterminateDrawable().getBounds());
        v.setIndeterminateDrawable(check);

        // Then the tabs refresh, the timer restarts with fresh times and a download starts unless
        // the sync service is busy.
        this.notifyListeners();
        this.scheduleRefresh();

        this.startSyncIfIdle();
    }

    @Override
    public void onPurchaseInterrupted() {
        // Only the flag is set; the next onStart forces a sync, and a failure of that sync shows
        // the error dialog.
        this.purchaseInterrupted = true;
    }

    /**
     * Fragments added here receive refresh() and help decide nextRefreshDate; adding the same
     * fragment twice stores it twice.
     */
    public final void addListener(AbstractTicketListFragment f) {
        this.listeners.add(f);
    }

    public final void removeListener(AbstractTicketListFragment f) {
        // ArrayList.remove deletes only the first matching entry.
        this.listeners.remove(f);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    @Override
    public void onPageSelected(int position) {
        TicketListTabId tab = pagerAdapter.getTab(position);
        // Only a real tab change is handled. Tabs other than VALID, CREDIT and EXPIRED leave label
        // null, so nothing is tracked or stored for them.
        if (tab != this.currentTab) {
            currentTab = tab;
            String label = null;
            switch (currentTab) {
                case VALID:
                    label = "purchaseList.valid";
                    break;
                case CREDIT:
                    label = "purchaseList.credit";
                    break;
                case EXPIRED:
                    label = "purchaseList.history";
                    break;
                default:
                    break;
            }

            if (label != null) {
                TrackerRegistry.getTracker().trackButtonEvent(label);

                Bundle args = getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                // Stored under the key onStart reads first, so the fragment reopens on this tab as
                // long as its arguments are kept.
                args.putInt("de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB", this.currentTab.toInt());
                setArguments(args);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    public final void refresh() {
        // Outside the resumed state the refresh is dropped, not deferred.
        if (isResumed()) {
            this.notifyListeners();
        }
    }

    @Override
    public boolean isAuthenticationRequired(){
        // false, because onStart handles the logged-out case itself by showing the login
        // container.
        return false;
    }


}
