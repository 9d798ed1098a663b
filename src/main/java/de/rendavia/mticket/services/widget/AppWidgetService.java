package de.rendavia.mticket.services.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import de.rendavia.mticket.model.widget.WidgetData;

/**
 * Creates the row factory of a widget's list by the widget's stored type: 2 the products widget,
 * any other the tickets widget.
 */
public class AppWidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetPeer peer = new AppWidgetPeer(this);
        WidgetData widgetData = peer.queryById(widgetId);
        if (widgetData == null)
        {
            widgetData = new WidgetData(widgetId, -1, -1, 1);
            peer.insert(widgetData);
        }
        if (widgetData.getType() == 2)
        {
            return new ProductsRemoteViewsFactory(this, peer, widgetData);
        }
        return new TicketsRemoteViewsFactory(this, peer, widgetData);
    }
}
