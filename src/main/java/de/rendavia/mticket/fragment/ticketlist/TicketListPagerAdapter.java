/*
 * Supplies the ticket overview pager with its tabs: a list of tab ids, built in the constructor as
 * VALID then EXPIRED, drives page count, page creation and titles by position. getItem creates a
 * TicketListFragment for VALID and EXPIRED and a CreditTicketListFragment for CREDIT, and titles
 * come from string resources in upper case. Unknown tab ids raise an IllegalStateException whose
 * message lists the tab, the configured tabs, the known ids and all enum values.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.CollectionUtils;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fragment pager adapter for ticket overview list.
 */
public class TicketListPagerAdapter
    extends FragmentPagerAdapter
{

    private static final String TAG = "g";

    /**
     * The order of this list is the page order; indexOfTab and getTab translate between tab ids
     * and positions.
     */
    private final ArrayList<TicketListTabId> tabs = new ArrayList<>();

    private final Context context;

    // LIFECYCLE

    public TicketListPagerAdapter(Context context, FragmentManager fm)
    {
        super(fm);
        this.context = context;

        // current
        this.tabs.add(TicketListTabId.VALID);

        BackendConfig.getBackend();
        // The backend is loaded while the tabs are built, before any page is created.
        Backend.ensureLoaded();

        // previous
        this.tabs.add(TicketListTabId.EXPIRED);
    }

    // INTERFACES OVERRIDE

    @Override
    public Fragment getItem(int position)
    {
        TicketListTabId tabId = this.tabs.get(position);
        Fragment fragment;
        switch (tabId)
        {
            case VALID:
            case EXPIRED:
                // VALID and EXPIRED share one fragment class, which picks its repository query
                // from the tab id.
                fragment = new TicketListFragment(tabId);
                break;
            case CREDIT:
                fragment = new CreditTicketListFragment(tabId);
                break;

            default:
                throw unknownTabError(tabId);
        }
        return fragment;
    }

    @Override
    public int getCount()
    {
        return this.tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        TicketListTabId tabId = this.tabs.get(position);
        CharSequence title;
        switch (tabId)
        {
            case VALID:
                title = getTitle(R.string.tab_name_current);
                break;
            case EXPIRED:
                title = getTitle(R.string.tab_name_expired);
                break;
            case CREDIT:
                title = getTitle(R.string.tab_name_credit);
                break;
            default:
                throw unknownTabError(tabId);
        }
        return title;
    }

    private String getTitle(int stringId)
    {

        // always upper case
        return this.context.getString(stringId).toUpperCase(Locale.GERMANY);

    }

    // ACCESSORS

    public final int indexOfTab(TicketListTabId tabId)
    {
        // Returns -1 for a tab not in the list, e.g. CREDIT, which the constructor never adds.
        return this.tabs.indexOf(tabId);
    }

    public final TicketListTabId getTab(int position)
    {
        return this.tabs.get(position);
    }

    // INTERNALS

    private IllegalStateException unknownTabError(TicketListTabId tabId)
    {
        StringBuilder msg = new StringBuilder();
        msg.append("tab=").append(describeTab(tabId));
        msg.append(" tabs=").append(describeTabs(this.tabs));
        msg.append(" known=").append(describeTabs(CollectionUtils.listOf(new TicketListTabId[]{TicketListTabId.VALID, TicketListTabId.CREDIT, TicketListTabId.EXPIRED})));
        msg.append(" enumValues=").append(describeTabs(Arrays.asList(TicketListTabId.values())));
        return new IllegalStateException(msg.toString());
    }

    private static String describeTabs(List<TicketListTabId> tabIds)
    {
        StringBuilder buf = new StringBuilder();
        buf.append("[");
        for (TicketListTabId tabId : tabIds)
        {
            // A length above 1 means an entry already follows the opening bracket, so a separator
            // goes first; two tabs give "[Tab@…, Tab@…]".
            if (buf.length() > 1)
            {
                buf.append(", ");
            }
            buf.append(describeTab(tabId));
        }
        buf.append("]");
        return buf.toString();
    }

    private static String describeTab(TicketListTabId tabId)
    {
        if (tabId == null)
        {
            return "null";
        }
        // The identity hash code, name and toInt value together tell enum instances apart in the
        // error message.
        return "Tab@" + System.identityHashCode(tabId) + "{" + tabId.toString() + "(" + tabId.toInt() + ")}";
    }

}
