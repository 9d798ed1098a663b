/*
 * Checks that credit tickets are kept apart by backend. Two repositories share one fresh database,
 * one for gvh-live and one for gvh-qs. replaceList on live swaps its whole list, and deleteAll on
 * live clears it, without touching the qs ticket in either case.
 */
package de.rendavia.mticket.dao.credit;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.credit.CreditTicket;

@RunWith(RobolectricTestRunner.class)
public class CreditTicketRepositoryTest {

    @Test
    public void syncReplacesTheCreditTicketsOfItsBackendOnly() throws Exception {
        DatabaseProvider provider = TestDatabase.open();
        Context context = RuntimeEnvironment.getApplication();
        CreditTicketRepository live = new CreditTicketRepository(context, provider, "gvh-live");
        CreditTicketRepository qs = new CreditTicketRepository(context, provider, "gvh-qs");
        live.replaceList(Arrays.asList(new CreditTicket(1, "Abo", "3 Fahrten", "Rest"), new CreditTicket(2, "Karte", "1", null)));
        qs.replaceList(Arrays.asList(new CreditTicket(5, "QS", "9", null)));

        // The second sync sends only ticket 2. The list drops from two tickets to one instead of
        // merging, and ticket 2 takes the new right text.
        live.replaceList(Arrays.asList(new CreditTicket(2, "Karte", "0 Fahrten", null)));

        List<CreditTicket> tickets = live.queryAll(null, true, null);
        assertEquals(1, tickets.size());
        assertEquals("0 Fahrten", tickets.get(0).getRightText());
        // The qs ticket is still there after live was replaced, which shows the replacement only
        // covers live's rows.
        assertEquals(1, qs.queryAll(null, true, null).size());

        // a data reset deletes the backend's credits
        live.deleteAll(null, true);
        assertEquals(0, live.queryAll(null, true, null).size());
        assertEquals(1, qs.queryAll(null, true, null).size());
    }
}
