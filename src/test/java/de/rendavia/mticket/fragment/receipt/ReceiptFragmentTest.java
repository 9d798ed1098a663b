/*
 * Opens the shop on the receipt screen for one of anna's synced tickets and checks that sending
 * asks the server to mail the receipt to the typed address. shopIntent replaces ScreenTest's start
 * intent. It logs in, syncs the tickets, takes the first stored meta and builds the receipt
 * request from its purchase id. The test reads the same ticket to build its expected values.
 */
package de.rendavia.mticket.fragment.receipt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFragmentTest extends ScreenTest {

    /**
     * Set in shopIntent before the activity starts, read by the test for the expected purchase id
     * and customer code.
     */
    private BaseTicketMeta ticket;

    /**
     * The receipt of one of the user's synced tickets, as the ticket screen asks for it.
     */
    @Override
    protected Intent shopIntent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        login("anna", "geheim123");
        // settle() lets the sync finish storing its tickets before the repository is read.
        LibraryManager.syncTickets(context, true, false, true);
        settle();
        // get(0) needs at least one ticket for anna in the data file; the first meta decides which
        // receipt is requested.
        ticket = new TicketRepository(context, DatabaseProvider.getInstance(context)).getAllTicketMetas().get(0);
        return new RenteroIntentBuilder().requestReceipt(ticket.getPurchaseId()).create(context);
    }

    @Test
    public void receiptIsRequestedForTheTypedAddress() {
        ((TextView) activity.findViewById(R.id.tv_email)).setText("anna@example.com");
        activity.findViewById(R.id.btn_continue).performClick();
        idle();

        assertEquals("Der Beleg wurde an anna@example.com gesendet.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The server's sentReceipts log records the address followed by a query with purchase id
        // and customer code, both taken from the ticket chosen in shopIntent.
        assertEquals("anna@example.com ?purchase=" + ticket.getPurchaseId() + "&code=" + ticket.getCustomerCode(),
                server.data().getAsJsonArray("sentReceipts").get(0).getAsString());
    }
}
