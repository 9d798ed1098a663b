/*
 * Creates a tickets widget through Robolectric's AppWidgetManager shadow and reads its rows from
 * the RemoteViewsFactory that AppWidgetService returns. Two tickets are stored directly through
 * TicketDao and TicketRepository, one valid since an hour ago and one starting in three days. The
 * factory's rows are checked to hold the login row and the first ticket only.
 */
package de.rendavia.mticket.services.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
public class TicketsWidgetTest {

    /**
     * Stores a ticket and its meta under one purchase id, which also serves as ticket id, and the
     * current backend id. Validity runs 7,200,000 ms, two hours, from begin.
     */
    private void store(Context context, DatabaseProvider provider, String purchaseId, String title, long begin) {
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
        meta.setValidityEnd(begin + 7_200_000L);
        new TicketRepository(context, provider).storeMeta(meta);
    }

    @Test
    public void placedTicketsWidgetListsTheTicketsDueWithinADay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseProvider provider = TestDatabase.open();
        long now = System.currentTimeMillis();
        ServerTime.setServerTime(context, now);
        // P1 began an hour ago (now minus 3,600,000 ms) and so ends an hour from now. P2 begins 3
        // × 86,400,000 ms, three days, ahead, beyond the day the widget lists.
        store(context, provider, "P1", "Tageskarte", now - 3_600_000L);
        store(context, provider, "P2", "Wochenkarte", now + 3 * 86_400_000L);

        // createWidget binds a TicketsAppWidgetProvider widget with the given layout and returns
        // its id, which the adapter intent passes to the service.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context))
                .createWidget(TicketsAppWidgetProvider.class, R.layout.rentero_widget);

        Intent adapterIntent = new Intent(context, AppWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        AppWidgetService service = Robolectric.setupService(AppWidgetService.class);
        RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(adapterIntent);
        // The factory's rows are loaded in onDataSetChanged, so it is called before getCount.
        rows.onDataSetChanged();

        // Logged out, the first row asks to log in; then the one ticket due.
        assertEquals(2, rows.getCount());
        // Row 1 is the ticket, after the login row. Applying the RemoteViews to a throwaway parent
        // inflates them, so the title view can be read.
        RemoteViews row = rows.getViewAt(1);
        TextView title = (TextView) row.apply(context, new FrameLayout(context)).findViewById(R.id.tv_title);
        assertEquals("Tageskarte", title.getText().toString());
    }
}
