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
import java.util.List;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.helpers.DeviceIdentifier;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;

@RunWith(RobolectricTestRunner.class)
public class TicketRepositoryTest {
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
        backendKey = BackendConfig.getInstance().getBackendKey();
    }

    /** Stores a ticket and its meta as the ticket sync does. */
    private BaseTicketMeta store(String purchaseId, String backend, long begin, long end) {
        Ticket ticket = new Ticket();
        ticket.setTicketId(purchaseId + "_" + backend);
        ticket.setPurchaseId(purchaseId);
        ticket.setBackendKey(backend);
        new TicketDao(context, provider).insert(ticket);

        BaseTicketMeta meta = new BaseTicketMeta();
        meta.setPurchaseId(purchaseId);
        meta.setBackendKey(backend);
        meta.setTitle("Ticket " + purchaseId);
        meta.setValidityBegin(begin);
        meta.setValidityEnd(end);
        meta.setParameters(GsonHolder.getGson().fromJson("{\"product_id\": 7}", CartItemInfo.class));
        repository.storeMeta(meta);
        return meta;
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
        store("later", backendKey, now + 2 * DAY, now + 3 * DAY);
        store("now", backendKey, now - DAY, now + 10 * DAY);
        store("old", backendKey, now - 30 * DAY, now - 20 * DAY);
        store("other", "gvh-qs", now - DAY, now + 10 * DAY);

        BaseTicketMeta meta = repository.getTicketMeta("now");
        assertEquals("Ticket now", meta.getTitle());
        assertEquals(7, meta.getParameters().getProductId());
        assertFalse(meta.hasTemplate());

        // valid ones by validity begin; another backend's tickets are not listed
        assertEquals(Arrays.asList("now", "later"), ids(repository.getValidTickets()));
        assertEquals(Arrays.asList("old"), ids(repository.getExpiredTickets()));
        assertEquals(3, repository.getAllTickets().size());
        assertNull(repository.getTicketMeta("other"));
    }

    @Test
    public void unknownTicketIdHasNoMeta() {
        assertFalse(repository.hasLocalTickets());
        assertNull(repository.getTicketMeta("4711"));
    }

    @Test
    public void ticketsDeletedBySyncTakeTheirMetasAlong() {
        long now = System.currentTimeMillis();
        store("a", backendKey, now, now + DAY);
        store("b", backendKey, now, now + DAY);

        new TicketDao(context, provider).deleteByPurchaseIds(Arrays.asList("a"), backendKey);

        assertEquals(Arrays.asList("b"), repository.getPurchaseIds(backendKey));
    }

    @Test
    public void ticketOfThisDeviceIsUnsyncedUntilItsTemplateIsStored() {
        long now = System.currentTimeMillis();
        BaseTicketMeta meta = store("a", backendKey, now, now + DAY);
        meta.setDeviceIdentifier(DeviceIdentifier.getHashedDeviceId(context));
        repository.storeMeta(meta);
        assertTrue(repository.hasUnsyncedTickets());

        meta.setTemplate(true);
        repository.storeMeta(meta);
        assertFalse(repository.hasUnsyncedTickets());
    }
}
