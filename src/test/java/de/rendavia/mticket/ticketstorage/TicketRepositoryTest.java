/*
 * Tests TicketRepository on a fresh test database, with tickets written as the ticket sync writes
 * them, through TicketStorageHelper.storeTickets. The tests cover reading metas by id and by
 * validity, and reads that see only the current backend's tickets. They also cover deletion by
 * purchase id, the unsynced state of tickets bought on this device, template removal, and the
 * personal top-seller weights derived from past purchases.
 */
package de.rendavia.mticket.ticketstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.dao.PersonalTopSellerDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.helpers.DeviceIdentifier;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.product.PersonalTopSeller;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;

@RunWith(RobolectricTestRunner.class)
public class TicketRepositoryTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;

    private Context context;
    private DatabaseProvider provider;
    private TicketRepository repository;
    private String backendKey;

    @Before
    public void setUp() throws Exception {
        provider = TestDatabase.open();
        context = RuntimeEnvironment.getApplication();
        repository = new TicketRepository(context, provider);
        // Key of the current backend; stored metas must carry it, and deletion is scoped to it.
        backendKey = BackendConfig.getInstance().getBackendKey();
    }

    /** Stores a downloaded ticket as the ticket sync does. */
    private BaseTicketMeta store(String purchaseId, long begin, long end, int productId) {
        BaseTicketMeta meta = new BaseTicketMeta();
        meta.setPurchaseId(purchaseId);
        meta.setTitle("Ticket " + purchaseId);
        meta.setValidityBegin(begin);
        meta.setValidityEnd(end);
        meta.setPurchaseDatetime(begin);
        // Parsed from JSON so that product_id lands in CartItemInfo, read back as getProductId.
        meta.setParameters(GsonHolder.getGson().fromJson("{\"product_id\": " + productId + "}", CartItemInfo.class));
        Ticket ticket = new Ticket();
        ticket.setTicketId(purchaseId);
        ticket.setMeta(GsonHolder.getGson().toJson(meta));
        // Stored as a one-entry map keyed by purchase id.
        TicketStorageHelper.storeTickets(context, Collections.singletonMap(purchaseId, ticket));
        // Returns the meta as read back from the repository, with the fields storage filled in
        // such as the backend key, not the object built here.
        return repository.getTicketMeta(purchaseId);
    }

    private static List<String> ids(List<BaseTicketMeta> metas) {
        List<String> ids = new ArrayList<>();
        for (BaseTicketMeta meta : metas) {
            ids.add(meta.getPurchaseId());
        }
        return ids;
    }

    @Test
    public void storedTicketsAreReadBackByIdAndValidity() {
        long now = System.currentTimeMillis();
        // "later" starts in two days and ends in three, "now" began a day ago, and "old" ended 20
        // days ago.
        store("later", now + 2 * DAY, now + 3 * DAY, 7);
        store("now", now - DAY, now + 10 * DAY, 7);
        store("old", now - 30 * DAY, now - 20 * DAY, 7);

        BaseTicketMeta meta = repository.getTicketMeta("now");
        assertEquals("Ticket now", meta.getTitle());
        assertEquals(7, meta.getParameters().getProductId());
        assertFalse(meta.hasTemplate());

        assertEquals(backendKey, meta.getBackendKey());
        // valid ones by validity begin
        assertEquals(Arrays.asList("now", "later"), ids(repository.getValidTickets()));
        assertEquals(Arrays.asList("old"), ids(repository.getExpiredTickets()));
        assertEquals(3, repository.getAllTickets().size());

        // another backend has tickets of its own
        BackendConfig.persistBackend(context, BackendConfig.getBackend("gvh-qs"));
        assertTrue(repository.getAllTickets().isEmpty());
        assertNull(repository.getTicketMeta("now"));
        // Restores the default backend for the tests that follow.
        BackendConfig.reset();
    }

    @Test
    public void unknownTicketIdHasNoMeta() {
        // A fresh database holds no tickets.
        assertFalse(repository.hasLocalTickets());
        assertNull(repository.getTicketMeta("4711"));
    }

    @Test
    public void ticketsDeletedBySyncTakeTheirMetasAlong() {
        long now = System.currentTimeMillis();
        store("a", now, now + DAY, 7);
        store("b", now, now + DAY, 7);

        // Deletion goes through the DAO by purchase id and backend key; the repository must no
        // longer list "a".
        new TicketDao(context, provider).deleteByPurchaseIds(Arrays.asList("a"), backendKey);

        assertEquals(Arrays.asList("b"), repository.getPurchaseIds(backendKey));
    }

    @Test
    public void ticketOfThisDeviceIsUnsyncedUntilItsTemplateIsStored() {
        long now = System.currentTimeMillis();
        // Gives the meta this device's hashed id, so a ticket bought here counts as unsynced while
        // it lacks its template.
        BaseTicketMeta meta = store("a", now, now + DAY, 7);
        meta.setDeviceIdentifier(DeviceIdentifier.getHashedDeviceId(context));
        repository.storeMeta(meta);
        assertTrue(repository.hasUnsyncedTickets());

        meta.setTemplate(true);
        repository.storeMeta(meta);
        assertFalse(repository.hasUnsyncedTickets());
    }

    @Test
    public void repeatedPurchasesLeadThePersonalTopSellers() {
        long now = System.currentTimeMillis();
        store("1", now - 3 * DAY, now, 7);
        store("2", now - 2 * DAY, now, 8);
        store("3", now - DAY, now, 7);

        // The personal top sellers are derived from the stored purchases by this call.
        TicketStorageHelper.updateTicketCounts(context);

        List<PersonalTopSeller> topSellers = new PersonalTopSellerDao(context, provider).getPersonalTopSellers();
        // Two products: 7 was bought twice, 8 once.
        assertEquals(2, topSellers.size());
        // latest first: 1/2 for the first, 1/3 for the second, 1/4 for the third purchase
        assertEquals(7, topSellers.get(0).getProductId());
        // Product 7 gets 1/2 for purchase "3" and 1/4 for purchase "1": 0.5 + 0.25 = 0.75, written
        // with ten decimals. Product 8 gets 1/3 and ranks second.
        assertEquals("0.7500000000", topSellers.get(0).getWeight());
        assertEquals(8, topSellers.get(1).getProductId());
    }

    @Test
    public void removedTemplateLeavesTheTicketListed() {
        long now = System.currentTimeMillis();
        // A ticket that expired a day ago, then given a stored template.
        BaseTicketMeta meta = store("a", now - 2 * DAY, now - DAY, 7);
        meta.setTemplate(true);
        repository.storeMeta(meta);

        // Removes the templates of the given metas; the metas themselves must stay.
        TicketStorageHelper.deleteTicketTemplates(context, Arrays.asList(meta));

        assertFalse(repository.getTicketMeta("a").hasTemplate());
        assertEquals(Arrays.asList("a"), ids(repository.getExpiredTickets()));
    }
}
