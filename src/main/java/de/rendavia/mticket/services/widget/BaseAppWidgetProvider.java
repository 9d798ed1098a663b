package de.rendavia.mticket.services.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import de.rendavia.mticket.model.widget.WidgetData;
import de.rentero.mobile.android.R;

/**
 * Common part of the app widget providers: each placed widget is stored with its size and type,
 * shows a list whose rows {@link AppWidgetService} creates, and passes a tap on a row to
 * {@link #onItemClick(Context, Intent)} and a tap on the empty list to the reload intent.
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider
{
    /**
     * Broadcast to a provider to update its list.
     */
    public static final String ACTION_UPDATE = BaseAppWidgetProvider.class.getName() + ".ACTION_UPDATE";

    private static final String ACTION_ITEM_CLICK = BaseAppWidgetProvider.class.getName() + ".ACTION_ITEM_CLICK";

    /**
     * Called once when the library starts: clears what an update of the widget items left
     * unfinished.
     */
    public static void init(Context context)
    {
        AppWidgetUpdateService.init(context);
    }

    /**
     * @return the ids of the placed widgets of the provider
     */
    protected static int[] getWidgetIds(Context context, Class<? extends BaseAppWidgetProvider> provider)
    {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
    }

    /**
     * Reloads the lists of the provider's widgets.
     */
    protected static void refreshList(Context context, Class<? extends BaseAppWidgetProvider> provider)
    {
        refreshList(AppWidgetManager.getInstance(context), getWidgetIds(context, provider));
    }

    protected static void refreshList(AppWidgetManager manager, int[] widgetIds)
    {
        manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.rentero_widget_list);
    }

    /**
     * Sends the intent every interval, first after one interval; replaces an earlier schedule of
     * the same intent.
     */
    protected static void scheduleUpdate(Context context, long intervalMs, PendingIntent intent)
    {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMs, intervalMs, intent);
    }

    /**
     * Cancels the schedule of the intent; null when none was made.
     */
    protected static void removeUpdates(Context context, PendingIntent intent)
    {
        if (intent != null)
        {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
            intent.cancel();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (ACTION_UPDATE.equals(intent.getAction()))
        {
            onUpdateList(context);
        }
        else if (ACTION_ITEM_CLICK.equals(intent.getAction()))
        {
            onItemClick(context, intent);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        AppWidgetPeer peer = new AppWidgetPeer(context);
        for (int widgetId : appWidgetIds)
        {
            WidgetData widgetData = peer.queryById(widgetId);
            if (widgetData == null)
            {
                widgetData = storeWidget(peer, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
            }
            appWidgetManager.updateAppWidget(widgetId, onCreateViews(context, widgetData));
        }
        onUpdateList(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions)
    {
        // The rows follow the new width once the list is loaded again.
        storeWidget(new AppWidgetPeer(context), appWidgetId, newOptions);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.rentero_widget_list);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        AppWidgetPeer peer = new AppWidgetPeer(context);
        for (int widgetId : appWidgetIds)
        {
            peer.delete(new WidgetData(widgetId, -1, -1, getType()));
        }
    }

    /**
     * Stores the widget with its minimal size in dp; an unknown size is -1.
     */
    private WidgetData storeWidget(AppWidgetPeer peer, int widgetId, Bundle options)
    {
        int width = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1) : -1;
        int height = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1) : -1;
        WidgetData widgetData = new WidgetData(widgetId, width, height, getType());
        peer.insert(widgetData);
        return widgetData;
    }

    /**
     * Creates the views of a widget: the list filled by {@link AppWidgetService} and its empty
     * view.
     *
     * @param context    The context to use.
     * @param widgetData The widget.
     * @return The views of the widget.
     */
    protected RemoteViews onCreateViews(Context context, WidgetData widgetData)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rentero_widget);

        Intent adapterIntent = new Intent(context, AppWidgetService.class);
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetData.getId());
        // The data makes the intent of each widget distinct, so each gets its own factory.
        adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.rentero_widget_list, adapterIntent);
        views.setEmptyView(R.id.rentero_widget_list, R.id.rentero_tv_empty);

        Intent clickIntent = new Intent(context, getClass());
        clickIntent.setAction(ACTION_ITEM_CLICK);
        views.setPendingIntentTemplate(R.id.rentero_widget_list,
                PendingIntent.getBroadcast(context, getType(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.rentero_tv_empty, createReloadPendingIntent(context));
        return views;
    }

    /**
     * Update the data shown in the list of the provider's widgets.
     */
    protected abstract void onUpdateList(Context context);

    /**
     * Handle a tap on a row; the intent holds the extras of the row's fill-in intent.
     */
    protected abstract void onItemClick(Context context, Intent intent);

    /**
     * @return the intent sent when the user asks to reload the widget
     */
    @NonNull
    protected abstract PendingIntent createReloadPendingIntent(Context context);

    /**
     * @return the widget type stored with each widget: 1 tickets, 2 products
     */
    public abstract int getType();
}
