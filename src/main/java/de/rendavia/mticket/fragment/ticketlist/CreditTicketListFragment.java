/*
 * Lists the credit tickets stored for the current backend, each paired with the product found for
 * it. A tap either opens the product screen or explains why the ticket cannot be bought. Login,
 * logout and refresh all go through scheduleReload, which reloads at once when the fragment is
 * resumed and otherwise leaves needsReload set for onResume. Ticket-sync callbacks only refresh
 * the footer. The tickets and ticketStates lists are owned here and shared by reference with the
 * adapter, so reloads change them in place and then notify it.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.rendavia.mticket.RenteroLibraryLoginEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.dao.credit.CreditTicketRepository;
import de.rendavia.mticket.dao.ManifestCleaner;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.credit.CreditTicket;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class CreditTicketListFragment extends AbstractTicketListFragment implements
                                                                         AdapterView.OnItemClickListener,
                                                                         RenteroLibraryLoginEventListener,
                                                                         RenteroLibraryTicketSyncEventListener2 {

    private static final String TAG = "b";
    /**
     * Filled in place and never replaced, because the adapter keeps a reference to this list and
     * to ticketStates.
     */
    private ArrayList<CreditTicket> tickets = new ArrayList<>();
    private ArrayList<Product> ticketStates = new ArrayList<>();

    /**
     * The ListView adapter. This is null while no view exists.
     */
    private CreditTicketAdapter adapter;
    /**
     * Starts true so the first onResume loads the tickets; scheduleReload sets it again when a
     * reload has to wait.
     */
    private boolean needsReload = true;

    public CreditTicketListFragment() {
    }


    public CreditTicketListFragment(TicketListTabId tabId) {
        super(tabId);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) v.findViewById(R.id.rentero_ticketlist_listview);
        // Each new view gets a new adapter over the same two lists, so data loaded before this
        // view existed shows at once.
        adapter = new CreditTicketAdapter(getActivity(), R.layout.rentero_row_credit, tickets,
                ticketStates);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (needsReload) reloadTickets();
    }

    @Override
    public void onDestroyView() {
        // With the adapter null, reloadTickets still refills the lists but skips the notify and
        // the footer update.
        adapter = null;
        super.onDestroyView();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stays registered from attach to detach, so login and sync events can arrive while the
        // fragment has no view or is paused; scheduleReload and updateFooter handle both cases.
        LibraryManager.addLoginListener(this);
        LibraryManager.addTicketSyncListener(this);
    }


    @Override
    public void onDetach() {
        LibraryManager.removeLoginListener(this);
        LibraryManager.removeTicketSyncListener(this);
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CreditTicket ticket = adapter.getItem(position);
        // Uses the same position in both lists, because reloadTickets fills them in step.
        Product state = ticketStates.get(position);
        if (state != null && state.isPurchasable()) {
            ProductFragment productFragment = new ProductFragment(
                    ((TicketListFragment2) this.getParentFragment()).getContextFragment(), ticket.getId(),
                    null);
            productFragment.initArguments().putString("origin", "credit");
            ((TicketListFragment2) this.getParentFragment()).startFragment(
                    productFragment, null);
        } else {
            // The value -1 marks that the journey planner was started instead, so no dialog
            // follows. Without a planner intent, timetable-based products also get the general
            // not-purchasable message.
            int messageResId = R.string.rentero_credit_notpurchasable_msg;
            if (state != null && state.isTimetableBased()) {
                if (LibraryManager.getJourneyPlannerIntent() != null) {
                    launchExternal(LibraryManager.getJourneyPlannerIntent());
                    messageResId = -1;
                }
            }

            if (messageResId != -1) {
                new AlertDialog.Builder(getContext())
                        .setMessage(messageResId)
                        .setNeutralButton(R.string.dialog_set, null)
                        .show();
            }
        }
    }

    private boolean launchExternal(Intent intent) {
        if (intent == null) {
            return false;
        }

        // Copies the intent so the backend extra is added to this launch only and not to the
        // intent object passed in.
        Intent i = new Intent(intent);
        i.putExtra("de.rendavia.mticket.RenteroLibrary.BACKEND", BackendConfig.getInstance().getBackendId());
        try {
            startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            LogCat.stackTrace(TAG, e);
            return false;
        }
    }


    /**
     * @inheritdoc
     */
    @Override
    protected final CharSequence getEmptyText() {
        CharSequence title = getText(R.string.ticketlist_empty_credit);
        CharSequence hint = getText(R.string.ticketlist_empty_hint_credit);

        // Title and hint are appended with no separator, so any spacing must come from the string
        // resources.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(title);
        sb.append(hint);

        return sb;
    }

    /**
     * @inheritdoc
     */
    @Override
    public final long getRefreshIntervalMs() {
        return -1;
    }

    /**
     * @inheritdoc
     */
    @Override
    public final void refresh() {
        // Goes through scheduleReload so that a refresh while paused waits for onResume instead of
        // querying right away.
        scheduleReload();
    }

    @Override
    public void onTicketSyncFinished(boolean isCompleteSync) {
        // A sync only changes the footer; the ticket list itself is reloaded only through refresh,
        // login or logout.
        updateFooter();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus responseStatus) {
        updateFooter();
    }

    @Override
    public void onUserLoggedIn() {
        scheduleReload();
    }

    @Override
    public void onUserLoggedOut() {
        scheduleReload();
    }

    /**
     * Marks the list of tickets for reloading and reloads it at once if the fragment is resumed.
     */
    private void scheduleReload() {
        needsReload = true;
        if (isResumed()) reloadTickets();
    }

    // Ticket meta download.
    @Override
    public void onTicketMetaDownloadStarted(int numberOfTickets) {
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> ticketCodes) {
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus responseStatus,
                                           List<String> ticketCodes) {
    }

    @Override
    public void onTicketMetaDownloadStopped() {
    }

    /**
     * Recreate the list of tickets.
     */
    private void reloadTickets() {
        tickets.clear();
        ticketStates.clear();
        // Without stored shop credentials both lists stay empty, so the list shows its empty text.
        if (MobileShopSession.hasCredentials(getContext())) {
            CreditTicketRepository repository = new CreditTicketRepository(
                    getActivity(),
                    DatabaseProvider.getInstance(getActivity()),
                    BackendConfig.getInstance().getBackendId());

            tickets.addAll(repository.queryAll(null, true, null));

            ManifestCleaner cleaner = new ManifestCleaner(getContext(),
                    DatabaseProvider.getInstance(getContext()));
            // One product lookup per ticket keeps ticketStates aligned by index with tickets; the
            // adapter and onItemClick treat a null result as not purchasable.
            for (CreditTicket t : tickets) {
                ticketStates.add(cleaner.getProductForTicket((long) t.getId()));
            }
        }
        // Cleared even when there is no view, since the lists now hold current data that a later
        // onCreateView picks up.
        needsReload = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateFooter();
        }

    }
}
