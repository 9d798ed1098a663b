/*
 * Checks the ticket list screen on tickets written straight into a test database, without the
 * ScreenTest base. store() inserts a Ticket row and its BaseTicketMeta with the same purchase id
 * and the current backend key. Each test starts the host MainActivity first, then opens
 * RenteroActivity with an intent for the VALID tab, and finds TicketListFragment2 and its tab
 * fragments in its child fragment manager. The tests cover how tickets fall into the valid and
 * expired tabs by their validity window, the tab written back to the arguments after a swipe, and
 * the footer of a list never synced.
 */
package de.rendavia.mticket.fragment.ticketlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.TextView;

import air.de.projektionisten.efa.app.gvh.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.ticketstorage.TicketDao;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.android.R;

@RunWith(RobolectricTestRunner.class)
public class TicketListFragmentTest {

    private Context context;
    /**
     * The test database's provider, handed to every DAO and repository used here.
     */
    private DatabaseProvider provider;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        provider = TestDatabase.open();
        // Server time is set to the device clock, so validity windows built from
        // System.currentTimeMillis() lie where the tests intend.
        ServerTime.setServerTime(context, System.currentTimeMillis());
    }

    /**
     * Uses the purchase id also as ticket id; the ticket row and its meta share purchase id and
     * backend key.
     */
    private void store(String purchaseId, String title, long begin, long end) {
        String backend = BackendConfig.getInstance().getBackendId();
        Ticket ticket = new Ticket();
        ticket.setTicketId(purchaseId);
        ticket.setPurchaseId(purchaseId);
        ticket.setBackendKey(backend);
        new TicketDao(context, provider).insert(ticket);
        BaseTicketMeta meta = new BaseTicketMeta();
        meta.setPurchaseId(purchaseId);
        meta.setBackendKey(backend);
        meta.setTitle(title);
        meta.setValidityBegin(begin);
        meta.setValidityEnd(end);
        // Without a login the list shows anonymous tickets only.
        meta.setAnonymous(true);
        // The meta goes through TicketRepository.storeMeta, while the ticket row goes through
        // TicketDao.insert.
        new TicketRepository(context, provider).storeMeta(meta);
    }

    /**
     * Builds the row view straight from the adapter and reads its name text, so no layout pass of
     * the list is needed.
     */
    private static String titleAt(TicketListFragment tab, int position) {
        ListAdapter adapter = tab.getListView().getAdapter();
        return ((TextView) adapter.getView(position, null, tab.getListView())
                .findViewById(R.id.rentero_row_ticket_name)).getText().toString();
    }

    @Test
    public void listsStoredTicketsInTheValidAndExpiredTabs() {
        long now = System.currentTimeMillis();
        // 3_600_000 ms is one hour: P1 runs from an hour ago to an hour ahead, so it is valid; P2
        // ended an hour ago, so it is expired.
        store("P1", "Tageskarte", now - 3_600_000L, now + 3_600_000L);
        store("P2", "Einzelfahrt", now - 7_200_000L, now - 3_600_000L);

        // The host app starts first and initializes the plugin, as the shop expects.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The intent opens the shop on the VALID tab of the ticket list.
        Intent intent = new RenteroIntentBuilder().showTicketsTab(TicketListTabId.VALID).create(context);
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class, intent).setup().get();

        TicketListFragment2 host = (TicketListFragment2) activity.getSupportFragmentManager()
                .findFragmentByTag(TicketListFragment2.TAG);
        assertNotNull(host);
        TicketListFragment valid = null;
        TicketListFragment expired = null;
        // Every child is cast to TicketListFragment and told apart by getTabId, not by position.
        for (Fragment child : host.getChildFragmentManager().getFragments()) {
            TicketListFragment tab = (TicketListFragment) child;
            if (tab.getTabId() == TicketListTabId.VALID) {
                valid = tab;
            } else if (tab.getTabId() == TicketListTabId.EXPIRED) {
                expired = tab;
            }
        }
        // Each tab holds just its one ticket: Tageskarte in valid, Einzelfahrt in expired.
        assertEquals(1, valid.getListView().getAdapter().getCount());
        assertEquals("Tageskarte", titleAt(valid, 0));
        assertEquals(1, expired.getListView().getAdapter().getCount());
        assertEquals("Einzelfahrt", titleAt(expired, 0));
    }

    @Test
    public void aListOpenedWithoutArgumentsKeepsTheTabSwipedTo() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = new RenteroIntentBuilder().showTicketsTab(TicketListTabId.VALID).create(context);
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class, intent).setup().get();
        // A new TicketListFragment2 without arguments is shown over the one opened by the intent.
        TicketListFragment2 list = new TicketListFragment2();
        activity.getEosFragmentManager().showFragment(list, TicketListFragment2.TAG);
        // Idling lets the fragment create its view, so the pager can be looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) list.getView().findViewById(R.id.rentero_ticketlist_pager);
        // After swiping to page 1, the list must store that tab's int id in its arguments under
        // the TICKETLIST_TAB key, which is how it keeps the tab.
        pager.setCurrentItem(1);

        assertEquals(((TicketListPagerAdapter) pager.getAdapter()).getTab(1).toInt(),
                list.getArguments().getInt("de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB"));
    }

    @Test
    public void aListNotSyncedYetSaysItWasNeverUpdated() {
        long now = System.currentTimeMillis();
        store("P1", "Tageskarte", now - 3_600_000L, now + 3_600_000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = new RenteroIntentBuilder().showTicketsTab(TicketListTabId.VALID).create(context);
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class, intent).setup().get();
        // The first tab of the list, with nothing synced yet, so its footer must read
        // never_updated.
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag(TicketListFragment2.TAG)
                .getChildFragmentManager().getFragments().get(0);

        assertEquals(context.getString(R.string.never_updated),
                ((TextView) tab.getView().findViewById(R.id.rentero_listview_footer)).getText().toString());
    }
}
