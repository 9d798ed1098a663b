/*
 * Shows one tab's tickets (valid or expired) in a list, loading them from the ticket repository on
 * creation, on refresh and after logout, and keeping rows current as ticket downloads start,
 * finish or fail. Download and sync callbacks arrive through listeners registered with the library
 * manager on attach and removed on detach, while the session listener lives from create to
 * destroy. When a view exists, changes to the shared tickets list are followed by an adapter
 * notify and a rescheduled refreshTask, which re-posts itself on the view so rows are redrawn when
 * a ticket's validity state may change. Without a logged-in user the list is narrowed to anonymous
 * tickets.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.sharedprefs.OnSessionChangedListener;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for a single ticket list tab.
 */
public class TicketListFragment
    extends AbstractTicketListFragment
    implements RenteroLibraryTicketDownloadEventListener, RenteroLibraryTicketSyncEventListener2, OnSessionChangedListener
{

    public static final String TAG = "f";

    /**
     * Backing list shared with the adapter: loadTickets clears and refills it in place rather than
     * replacing it, so the adapter built in onCreateView always reads the current contents.
     */
    private final List<BaseTicketMeta> tickets = new ArrayList<>();

    private TicketMetaAdapter adapter;

    private TicketRepository ticketRepository;

    /**
     * Redraws all rows and re-posts itself through scheduleRefresh; once onDestroyView sets
     * adapter to null the chain stops, because the task then neither notifies nor reschedules.
     */
    private Runnable refreshTask = new Runnable()
    {
        @Override
        public final void run()
        {
            if (adapter != null)
            {
                // force refresh of all rows - potentially they changed validity state
                adapter.notifyDataSetChanged();
                scheduleRefresh();
            }
        }

    };

    public TicketListFragment()
    {
    }

    public TicketListFragment(TicketListTabId tabId)
    {
        super(tabId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The repository must exist before loadTickets below queries it; the adapter is still null
        // here, so this first load only fills the list.
        ticketRepository = new TicketRepository(getActivity(), DatabaseProvider.getInstance(getActivity()));
        MobileShopSession.addSessionListener(this);
        loadTickets();
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The parent fragment is cast to TicketListFragment2, so this fragment has to be hosted
        // inside one; the adapter receives the same tickets list instance that onCreate already
        // filled.
        adapter = new TicketMetaAdapter((TicketListFragment2) getParentFragment(), R.layout.fragment_ticketlist_row, tickets, "purchaseList.purchase");
        getListView().setAdapter(adapter);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        if (visible)
        {
            rootView.setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.setVisibility(View.GONE);
        }
        return rootView;
    }

    private boolean visible = true;

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarts the redraw timer each time the fragment returns to the foreground.
        scheduleRefresh();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Paired with the removals in onDetach, so download and sync events reach this fragment
        // only while it is attached.
        LibraryManager.addTicketDownloadListener(this);
        LibraryManager.addTicketSyncListener(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        LibraryManager.removeTicketDownloadListener(this);
        LibraryManager.removeTicketSyncListener(this);
    }

    @Override
    public void onDestroyView()
    {
        // Pending refreshTask posts are dropped before the view goes away, and the adapter is
        // nulled so later download callbacks skip notifying and rescheduling.
        if (getView() != null)
        {
            getView().removeCallbacks(this.refreshTask);
        }
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Removes the session listener added in onCreate, matching its lifetime to the fragment's.
        MobileShopSession.removeSessionListener(this);
        super.onDestroy();
    }

    @Override
    public void onTicketDownloadStarted(String purchaseId)
    {
        // Only the first row with a matching purchase id is updated because of the break; an
        // unknown id changes nothing.
        for (BaseTicketMeta ticket : tickets)
        {
            if (ticket.getPurchaseId().equals(purchaseId))
            {
                ticket.setTemplate(false);
                ticket.setLoading(true);
                ticket.setDownloadError(false);
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                    scheduleRefresh();
                }
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFinished(String purchaseId)
    {
        for (BaseTicketMeta ticket : tickets)
        {
            if (ticket.getPurchaseId().equals(purchaseId))
            {
                // Fresh metadata is read from the database and its parameters copied onto the
                // existing row object, so list positions stay unchanged; null parameters leave the
                // old ones in place.
                BaseTicketMeta newTicket = new TicketRepository(getActivity(), DatabaseProvider.getInstance(getActivity())).getTicketMeta(purchaseId);
                if (newTicket.getParameters() != null)
                {
                    ticket.setParameters(newTicket.getParameters());
                }
                ticket.setTemplate(true);
                ticket.setLoading(false);
                ticket.setDownloadError(false);
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                    scheduleRefresh();
                }
                BackendConfig.getBackend();
                // Tells the backend that tickets changed once the row is updated.
                Backend.notifyTicketsChanged();
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFailed(String purchaseId, int errorCode)
    {
        for (BaseTicketMeta ticket : tickets)
        {
            if (ticket.getPurchaseId().equals(purchaseId))
            {
                // Marks the row as failed and no longer loading, so it can show the error state
                // instead of a spinner.
                ticket.setTemplate(false);
                ticket.setLoading(false);
                ticket.setDownloadError(true);
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                    scheduleRefresh();
                }
                break;
            }
        }
    }

    @Override
    public final long getRefreshIntervalMs()
    {

        // simple: min. refresh in 1 day
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Starts from a ceiling of one day ahead; e.g. at 10:00 with one ticket whose next period
        // begins at 18:00 today, that earlier time replaces the ceiling, and the earliest absolute
        // epoch time in milliseconds is returned.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long nextChange = cal.getTimeInMillis();

        // ... but try to find earlier change
        for (BaseTicketMeta currTicket : tickets)
        {
            long ticketNext = currTicket.getNextPeriodBegin(getActivity(), 0, true);
            if (ticketNext < nextChange)
            {
                nextChange = ticketNext;
            }
        }

        return nextChange;

    }

    @Override
    public final void refresh()
    {
        // Reloads the tab's tickets from the repository, replacing the list contents.
        loadTickets();
    }

    /**
     * Meta-download progress is not reflected in this list, so these callbacks stay empty.
     */
    @Override
    public void onTicketMetaDownloadStarted(int numberOfTicketsToUpdate)
    {
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> doneTicketsList)
    {
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> failedTicketsList)
    {
    }

    @Override
    public void onTicketMetaDownloadStopped()
    {
    }

    @Override
    public void onTicketSyncFinished(boolean ticketsChanged)
    {
        // Both sync outcomes only update the footer; the rows are not reloaded here.
        updateFooter();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus error)
    {
        updateFooter();
    }

    @Override
    public void onUserLoggedIn()
    {
    }

    @Override
    public void onUserLoggedOut()
    {
        // The reload is posted to the UI thread because it touches the list and adapter; after
        // logout filterTickets keeps only anonymous tickets.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public final void run()
            {
                loadTickets();
            }
        });
    }

    @Override
    public void onAllTicketDownloadsFinished()
    {

    }

    @Override
    protected final CharSequence getEmptyText()
    {

        // always show base message
        CharSequence baseMessage = getText(R.string.ticketlist_empty);

        // identify tab for a tab-based label
        CharSequence tabDescription;
        // Only VALID and EXPIRED have an empty text; any other tab id, such as CREDIT, throws.
        TicketListTabId tabId = getTabId();
        switch (tabId)
        {
            case VALID:
                tabDescription = getText(R.string.tab_name_current_plural);
                break;
            case EXPIRED:
                tabDescription = getText(R.string.tab_name_expired_plural);
                break;
            default:
                throw new IllegalStateException("tabId == " + tabId);
        }

        // show a more specific hint about an empty storage
        Backend backend = BackendConfig.getBackend();
        Backend.ensureConfigured();
        // The extra hint is appended only when the backend reports no tickets at all; otherwise an
        // empty string is appended.
        CharSequence hintMessage = backend.hasTickets() ? "" : getText(R.string.ticketlist_empty_hint);

        // concat base message + hint
        SpannableStringBuilder joinedMessage = new SpannableStringBuilder();
        joinedMessage.append(baseMessage);
        joinedMessage.append(hintMessage);

        // fill tab description into placeholder
        SpannableStringBuilder fullMessage = new SpannableStringBuilder(joinedMessage);
        String fullMessageStr = fullMessage.toString();
        // Only the first occurrence of %type is replaced with the plural tab name, keeping spans
        // elsewhere; e.g. in "%type tickets" the range 0 to 5 is replaced. If indexOf returns -1,
        // nothing is replaced.
        final String tabIdVar = "%type";
        int tabVariableStart = fullMessageStr.indexOf(tabIdVar);
        int tabVariableEnd = tabVariableStart + tabIdVar.length();
        if (tabVariableStart >= 0)
        {
            fullMessage.replace(tabVariableStart, tabVariableEnd, tabDescription);
        }
        return fullMessage;
    }

    private void loadTickets()
    {
        this.tickets.clear();
        // The tab chooses which repository query runs, and the result is filtered by login state
        // before it fills the list.
        TicketListTabId tabId = getTabId();
        List<BaseTicketMeta> tabTickets;
        switch (tabId)
        {
            case VALID:
                tabTickets = ticketRepository.getValidTickets();
                break;
            case EXPIRED:
                tabTickets = ticketRepository.getExpiredTickets();
                break;
            default:
                throw new IllegalStateException("tabId == " + tabId);
        }
        tabTickets = filterTickets(tabTickets);
        this.tickets.addAll(tabTickets);

        // Before onCreateView the adapter is null, so only the list is filled; the adapter reads
        // it directly once created.
        if (this.adapter != null)
        {
            this.adapter.notifyDataSetChanged();
            scheduleRefresh();
            updateFooter();
        }
    }

    private void scheduleRefresh()
    {
        // Without a view there is nothing to post on; any earlier post is removed first so at most
        // one refreshTask is pending, and a delay of -1 schedules none.
        if (getView() != null)
        {
            getView().removeCallbacks(this.refreshTask);
            long delay = TicketRowBinder.getNextChangeDelay(getContext(), this.tickets);
            if (delay != -1)
            {
                getView().postDelayed(this.refreshTask, delay);
            }
        }
    }

    // without a logged-in user only anonymous tickets are shown
    private List<BaseTicketMeta> filterTickets(List<BaseTicketMeta> tickets)
    {
        // Auth types NONE and ANONYMOUS both count as not logged in; e.g. three tickets of which
        // one is anonymous yield a one-element list. Any other auth type returns the input list
        // unchanged.
        if (MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.NONE
                || MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.ANONYMOUS)
        {
            List<BaseTicketMeta> returnList = new ArrayList<>();
            for (BaseTicketMeta meta : tickets)
            {
                if (meta.isAnonymous())
                {
                    returnList.add(meta);
                }
            }
            tickets = returnList;
        }
        return tickets;
    }

}
