/*
 * Overview list of tickets and widget entries that stays current through three paths. Library
 * events arrive for as long as the fragment is attached, local broadcasts arrive while it is
 * resumed, and timed runnables are posted on the ListView. refreshList() only reloads the adapter,
 * and it re-arms a one-minute refresh while tickets are shown. updateList() asks LibraryManager to
 * update the widgets, on a 15-minute cycle timed from an uptime stored in preferences. Because
 * listeners outlive the view, each refresh path checks that the view, adapter and context still
 * exist.
 */
package de.rendavia.mticket.overview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.RenteroLibraryLoginEventListener;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.dao.FavoriteDao;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.WidgetEntry;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.widget.AppWidgetUpdateService;
import de.rendavia.mticket.services.widget.ProductsAppWidgetProvider;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rentero.mobile.android.R;

import java.util.List;

public class RenteRoOverviewListFragment extends Fragment
        implements AdapterView.OnItemClickListener, RenteroLibraryTicketDownloadEventListener, RenteroLibraryTicketSyncEventListener2, RenteroLibraryPurchaseEventListener, RenteroLibraryLoginEventListener {

    private static final String TAG = RenteRoOverviewListFragment.class.getSimpleName();
    private ListView listView;
    private OverviewAdapter adapter;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * fragment is resumed.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if (AppWidgetUpdateService.ACTION_STATE_CHANGE.equals(action)) {

                refreshList();

            } else if (FavoriteDao.CHANGE_ACTION.equals(action)) {

                // A changed favorite triggers a widget product update rather than a list reload;
                // the list then follows through a later state-change broadcast or event.
                ProductsAppWidgetProvider.updateProducts(context, true);
            }
        }
    };
    /**
     * Fifteen-minute widget update loop; it stops rescheduling itself once the view is destroyed
     * and listView becomes null.
     */
    private Runnable autoRefreshRunnable = new Runnable() {

        @Override
        public final void run() {

            if (listView != null) {

                updateList();
                // Removing any pending copy first keeps at most one instance of this runnable
                // queued.
                listView.removeCallbacks(this);

                listView.postDelayed(this, 15 * DateUtils.MINUTE_IN_MILLIS);
            }
        }
    };

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        // The layout must provide views with the ids listview and empty; the empty view is shown
        // while the adapter has no rows.
        View v = inflater.inflate(R.layout.rentero_fragment_overview_list, container, false);

        listView = (ListView) v.findViewById(R.id.listview);
        adapter = new OverviewAdapter(getContext());

        listView.setAdapter(adapter);
        listView.setEmptyView(v.findViewById(R.id.empty));
        listView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppWidgetUpdateService.ACTION_STATE_CHANGE);
        intentFilter.addAction(FavoriteDao.CHANGE_ACTION);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stateReceiver, intentFilter);

        // Reloads immediately on every resume, because events that arrived while paused may have
        // been missed.
        refreshList();

        // -1 means no widget update time has been stored, which forces an immediate update.
        long lastUpdate = MobileShopPrefs.getLong(getContext(), MobileShopPrefKey.WIDGET_UPDATE_UPTIME, -1L);
        // Time left until 15 minutes after the last update, on the uptime clock. If the last
        // update was 10 minutes ago, 15 - 10 gives a 5-minute wait. If it was 14.5 minutes ago,
        // only 30 s remain, which is under 45 s, so the update runs now and the next one waits the
        // full 15 minutes.
        long nextRefresh = lastUpdate - SystemClock.uptimeMillis() + 15 * DateUtils.MINUTE_IN_MILLIS;
        if (lastUpdate < 0 || nextRefresh < 45 * DateUtils.SECOND_IN_MILLIS) {

            updateList();
            nextRefresh = 15 * DateUtils.MINUTE_IN_MILLIS;
        }

        // Called on every resume; onPause removes this runnable, so resume/pause cycles do not
        // stack copies.
        listView.postDelayed(autoRefreshRunnable, nextRefresh);
    }

    @Override
    public void onPause() {

        // Both timers must be stopped here, otherwise they would keep firing while paused.
        listView.removeCallbacks(autoRefreshRunnable);
        listView.removeCallbacks(delayedRefreshRunnable);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stateReceiver);

        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Listeners stay registered from attach to detach, which outlasts the view; callbacks can
        // therefore arrive with listView and adapter already null.
        LibraryManager.addTicketDownloadListener(this);
        LibraryManager.addTicketSyncListener(this);
        LibraryManager.addPurchaseListener(this);
        LibraryManager.addLoginListener(this);
    }

    @Override
    public void onDetach() {

        LibraryManager.removeTicketDownloadListener(this);
        LibraryManager.removeTicketSyncListener(this);
        LibraryManager.removePurchaseListener(this);
        LibraryManager.removeLoginListener(this);

        super.onDetach();
    }

    @Override
    public void onDestroyView() {

        // The timers and refresh methods check these for null, which is what makes late callbacks
        // harmless.
        listView = null;
        adapter = null;
        super.onDestroyView();

    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {

        if (adapter != null) {

            Object object = adapter.getItem(position);

            if (object instanceof BaseTicketMeta) {
                //Show Ticket
                BaseTicketMeta ticketMeta = (BaseTicketMeta) object;
                // Tickets without a template are ignored; the ticket activity receives only the
                // purchase id under the key "ticket".
                if (ticketMeta.hasTemplate()) {
                    Intent intent = new Intent(getContext(), RenteroTicketActivity.class);
                    intent.putExtra("ticket", ticketMeta.getPurchaseId());
                    startActivity(intent);
                }
            } else if (object instanceof WidgetEntry) {

                //Show product or widget favorite
                WidgetEntry item = (WidgetEntry) object;

                RenteroIntentBuilder builder = new RenteroIntentBuilder();
                // Type 1 opens the product view with the fixed source "widget_timetable"; every
                // other type opens the widget favorite by product and favorite id.
                if (item.getType() == 1) {
                    builder.privShowProduct(item.getProductId(), null, "widget_timetable");
                } else {
                    builder.privShowWidgetFavorite(item.getProductId(), item.getFavoriteId());
                }

                builder.startActivity(getContext());
            }
        }
    }

    /**
     * Unlike refreshList(), this does not reset the adapter; it only triggers the library's widget
     * update, which needs a non-null context.
     */
    private void updateList() {

        if (getView() != null) {

            View view = getView();

            // Both refresh paths reset the backend configuration and show the root view before
            // touching the data.
            BackendConfig.reset();
            Backend.refreshBackend();

            view.setVisibility(View.VISIBLE);
        }

        if (adapter != null) {

            final Context context = getContext();

            // A null context means the fragment is no longer attached, so the update is only
            // logged and skipped.
            if (context != null) {

                LibraryManager.updateWidgets(context);

            } else {

                LogCat.e(TAG, "updateList: skipping update in background");
            }
        }
    }

    /**
     * Follow-up reload posted by refreshList() while tickets are listed.
     */
    private Runnable delayedRefreshRunnable = new Runnable() {
        @Override
        public final void run() {

            refreshList();
        }
    };

    private void refreshList() {

        if (getView() != null) {

            View view = getView();

            BackendConfig.reset();
            Backend.refreshBackend();

            view.setVisibility(View.VISIBLE);
        }

        if (adapter != null) {

            adapter.reset();
            // Cancels any pending follow-up, so repeated calls leave at most one queued.
            listView.removeCallbacks(delayedRefreshRunnable);

            // Without tickets no follow-up is scheduled, so the chain stops once the list holds no
            // tickets.
            if (adapter.hasTickets()) {

                //with tickets shown, refresh again after a minute
                listView.postDelayed(delayedRefreshRunnable, 60000);
            }
        }
    }

    private void refreshListAsync() {

        if (listView != null) {

            // View.post runs the refresh on the main thread, whatever thread delivers the login
            // event.
            listView.post(new Runnable() {

                @Override
                public void run() {

                    refreshList();
                }
            });
        }
    }

    /**
     * Only finished downloads, finished metadata downloads, finished purchases and login changes
     * reload the list; the remaining callbacks are left empty.
     */
    @Override
    public void onTicketDownloadStarted(String purchaseId) {

    }

    @Override
    public void onTicketDownloadFailed(String purchaseId, int reason) {

    }

    @Override
    public void onTicketDownloadFinished(String purchaseId) {

        // Runs refreshList() synchronously on the calling thread, unlike the login callbacks,
        // which go through refreshListAsync().
        refreshList();
    }

    @Override
    public void onAllTicketDownloadsFinished() {

    }

    @Override
    public void onTicketMetaDownloadStarted(int amount) {

    }

    @Override
    public void onTicketMetaDownloadStopped() {

    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> ids) {

        refreshList();
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus response, List<String> ids) {

    }

    @Override
    public void onTicketSyncFinished(boolean changed) {

    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus response) {

    }

    @Override
    public void onPurchaseFinished() {

        refreshList();
    }

    @Override
    public void onPurchaseInterrupted() {

    }

    @Override
    public void onUserLoggedIn() {

        refreshListAsync();
    }

    @Override
    public void onUserLoggedOut() {

        refreshListAsync();
    }
}
