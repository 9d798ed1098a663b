package de.rendavia.mticket.fragment.ticketlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.common.ServerTime;
import de.rentero.mobile.android.R;

import java.util.Calendar;

/**
 * Abstract base class for the fragments that show the single tabs of the
 * ticket list.
 */
public abstract class AbstractTicketListFragment extends Fragment {

    /**
     * The key is named after TicketListFragment, not this class.
     */
    private static final String PAGE_ARG = TicketListFragment.class.getName() + ".PAGE";

    @SuppressWarnings("unused")
    private static final String TAG = AbstractTicketListFragment.class.getSimpleName();

    private TicketListTabId tabId;
    private TextView footerView;
    private ListView listView;
    private int footerVisibility = View.VISIBLE;


    public AbstractTicketListFragment() {
    }

    /**
     * A null tab falls back to VALID. Storing it in the arguments lets it survive fragment
     * recreation.
     */
    public AbstractTicketListFragment(TicketListTabId tabId) {
        Bundle b = new Bundle();
        if (tabId != null) {
            b.putInt(PAGE_ARG, tabId.toInt());
        } else {
            b.putInt(PAGE_ARG, TicketListTabId.VALID.toInt());
        }
        this.setArguments(b);
    }

    /**
     * The fragment must be a child of TicketListFragment2. It registers with it here and
     * unregisters in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tabId = TicketListTabId.VALID;
        if (getArguments() != null) {
            int tabInt = getArguments().getInt(PAGE_ARG, TicketListTabId.VALID.toInt());
            this.tabId = TicketListTabId.fromInt(tabInt);
            if (this.tabId == null) {
                // An unknown tab number fails immediately rather than leaving tabId null.
                throw new IllegalArgumentException("tabInt == " + tabInt);
            }
        }
        ((TicketListFragment2) getParentFragment()).addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ticketlist, container, false);
        ListView listView = (ListView) v.findViewById(R.id.rentero_ticketlist_listview);
        this.footerView = (TextView) v.findViewById(R.id.rentero_listview_footer);
        // The stored visibility is reapplied every time the view is recreated.
        footerView.setVisibility(footerVisibility);
        this.listView = listView;

        TextView emptyText = (TextView) v.findViewById(R.id.rentero_ticketlist_empty);
        // The ListView shows emptyText by itself whenever its adapter is empty.
        listView.setEmptyView(emptyText);
        emptyText.setText(getEmptyText());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateFooter();
    }

    @Override
    public void onDestroyView() {
        footerView = null;
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        ((TicketListFragment2) getParentFragment()).removeListener(this);
        super.onDestroy();
    }

    /**
     * @return The ticket list tab ID of this fragment
     */
    public final TicketListTabId getTabId() {
        return this.tabId;
    }

    /**
     * @return The inflated and set-up ListView
     */
    public final ListView getListView() {
        return listView;
    }

    /**
     * Updates the footer display
     */
    protected final void updateFooter() {
        // Without a view this does nothing, so it is safe to call from listener callbacks.
        if (footerView != null) {
            // The last ticket sync on the server clock; 0, none since boot, shows the
            // never-updated text.
            long lastRefreshMillis = ServerTime.uptimeToServerTime(getActivity().getApplicationContext(),
                    ServerTime.getLastSyncTime(getActivity().getApplicationContext()));

            String footerString;
            if (lastRefreshMillis > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(lastRefreshMillis);

                footerString = getActivity().getString(R.string.last_updated_at);
                footerString += " ";
                // Renders as day.month.year followed by 24-hour hour:minute.
                footerString += String.format("%td.%tm.%tY %tR", cal, cal, cal, cal);
            } else {
                footerString = getActivity().getString(R.string.never_updated);
            }

            footerView.setText(footerString);
        }
    }

    /**
     * Notifies the fragment that the data source has updated
     */
    public abstract void refresh();

    /**
     * Gets the interval in milliseconds in which the list of tickets should be automatically
     * refreshed.
     */
    public abstract long getRefreshIntervalMs();

    /**
     * Gets the text that shall be shown when the list is empty
     *
     * @return Desired text
     */
    protected abstract CharSequence getEmptyText();
}
