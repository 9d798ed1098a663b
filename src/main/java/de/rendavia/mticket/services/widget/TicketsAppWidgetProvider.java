/*
 * App widget provider for the tickets list. It keeps a 60-second update alarm only while tickets
 * start within the next day, and it handles a reload broadcast that also starts a ticket sync.
 * updateTickets is the central step: it refreshes the list of every placed tickets widget, then
 * either schedules or cancels the alarm. The alarm and reload PendingIntents are broadcasts back
 * to this provider with distinct request codes. Row clicks open either a ticket or the login
 * screen, depending on the extras set by TicketsRemoteViewsFactory.
 */
package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.widget.WidgetData;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.android.R;

import java.util.List;

/**
 * App widget provider of the tickets widget.
 */
public class TicketsAppWidgetProvider extends BaseAppWidgetProvider
{
    public static final int ITEMTYPE_LOGIN = 1;
    public static final int ITEMTYPE_TICKET = 2;

    public static final String EXTRA_TYPE      = TicketsAppWidgetProvider.class.getName() + ".TYPE";
    public static final String EXTRA_TICKET_ID = TicketsAppWidgetProvider.class.getName() + ".TICKET_ID";

    private static final long UPDATE_INTERVAL_MS = 60 * DateUtils.SECOND_IN_MILLIS;

    private static final String ACTION_RELOAD_TICKETS = TicketsAppWidgetProvider.class.getName() + ".ACTION_RELOAD_TICKETS";

    private static final String TAG = TicketsAppWidgetProvider.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Runs before any action is handled, including the reload branch that calls into
        // LibraryManager.
        LibraryManager.init(context);
        if (ACTION_RELOAD_TICKETS.equals(intent.getAction()))
        {
            updateTickets(context);
            LibraryManager.syncTickets(context, true, true, false);
        }

        // Every action, including the reload, is still passed on to the base class.
        super.onReceive(context, intent);
    }

    @Override
    protected void onUpdateList(Context context)
    {
        updateTickets(context);
    }

    @Override
    protected void onItemClick(Context context, Intent intent)
    {
        int type = intent.getIntExtra(EXTRA_TYPE, -1);

        Intent showIntent;
        if (type == ITEMTYPE_TICKET)
        {
            String ticketId = intent.getStringExtra(EXTRA_TICKET_ID);
            // A ticket click without an id launches nothing.
            if (ticketId == null)
                return;

            showIntent = new Intent(context, RenteroTicketActivity.class);
            // The purchase id set by the factory is passed under the "ticket" key.
            showIntent.putExtra("ticket", ticketId);
        }
        else if (type == ITEMTYPE_LOGIN)
        {
            showIntent = new RenteroIntentBuilder().showLogin().create(context);
        }
        else
        {
            return;
        }

        // NEW_TASK is required to start an activity from a non-activity context.
        showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showIntent);
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        updateTickets(context);
    }

    @Override
    public void onDisabled(Context context)
    {
        removeUpdates(context);
        super.onDisabled(context);
    }

    @Override
    protected RemoteViews onCreateViews(Context context, WidgetData widgetData)
    {
        RemoteViews views = super.onCreateViews(context, widgetData);
        if (Build.VERSION.SDK_INT >= 14)
            views.setTextViewText(R.id.rentero_tv_empty, context.getText(R.string.rentero_widget_empty_tickets));

        return views;
    }

    @NonNull
    @Override
    protected PendingIntent createReloadPendingIntent(Context context)
    {
        return createReloadPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int getType()
    {
        return 1;
    }

    public static void updateTickets(Context context)
    {
        // Does nothing below API 14 or with the backend unavailable, and in that case it neither
        // schedules nor cancels the alarm.
        if (Build.VERSION.SDK_INT >= 14 && BackendConfig.getInstance().isAvailable())
        {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);

            boolean scheduleUpdates = false;
            ComponentName componentName = new ComponentName(context, TicketsAppWidgetProvider.class);
            int[] widgetIds = manager.getAppWidgetIds(componentName);
            if (widgetIds.length > 0)
            {
                refreshList(manager, widgetIds);

                // is there any tickets available for display - schedule update
                List<?> data = TicketsRemoteViewsFactory.queryTickets(context, new TicketRepository(context, DatabaseProvider.getInstance(context)));
                // Uses the same query as the factory, so updates run only while rows with a start
                // time within the next 24 hours exist.
                scheduleUpdates = data.size() > 0;
            }

            if (scheduleUpdates)
            {
                PendingIntent intent = createUpdatePendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
                scheduleUpdate(context, UPDATE_INTERVAL_MS, intent);
            }
            else
            {
                // Also reached when no widgets are placed, because scheduleUpdates stays false.
                removeUpdates(context);
            }
        }
    }

    private static void removeUpdates(Context context)
    {
        if (Build.VERSION.SDK_INT >= 14)
        {
            // FLAG_NO_CREATE only retrieves the alarm intent if it was created earlier; it does
            // not create a new one.
            PendingIntent intent = createUpdatePendingIntent(context, PendingIntent.FLAG_NO_CREATE);
            removeUpdates(context, intent);
        }
    }

    public static PendingIntent createReloadPendingIntent(Context context, int flags)
    {
        Intent intent = new Intent(context, TicketsAppWidgetProvider.class);
        intent.setAction(ACTION_RELOAD_TICKETS);
        // Handled in onReceive through ACTION_RELOAD_TICKETS. Its request code differs from the
        // update intent's, so the two do not replace each other.
        return PendingIntent.getBroadcast(context, 0xE0520001, intent, flags);
    }

    public static PendingIntent createUpdatePendingIntent(Context context, int flags)
    {
        Intent intent = new Intent(context, TicketsAppWidgetProvider.class);
        // ACTION_UPDATE is the inherited action that the base provider dispatches.
        intent.setAction(ACTION_UPDATE);
        return PendingIntent.getBroadcast(context, 0xE0510001, intent, flags);
    }
}
