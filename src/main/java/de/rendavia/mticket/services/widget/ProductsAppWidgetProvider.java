/*
 * App widget provider for the products list. It starts AppWidgetUpdateService for widget type 2,
 * either directly or through a 15-minute alarm while product widgets exist and the backend is
 * available. The scheduling and cancelling paths both build their PendingIntent from
 * createUpdateServicePendingIntent, so a cancel finds the alarm that was set. Row clicks arrive
 * with extras filled in by ProductsRemoteViewsFactory. onItemClick turns them into an activity
 * launch.
 */
package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.model.widget.WidgetData;
import de.rentero.mobile.android.R;

/**
 * App widget provider of the products widget.
 */
public class ProductsAppWidgetProvider extends BaseAppWidgetProvider
{
    public static final String EXTRA_ITEM_TYPE = ProductsAppWidgetProvider.class.getName() + ".ITEM_TYPE";
    public static final String EXTRA_OBJECT_ID = ProductsAppWidgetProvider.class.getName() + ".OBJECT_ID";
    public static final String EXTRA_DATA      = ProductsAppWidgetProvider.class.getName() + ".DATA";

    private static final long UPDATE_INTERVAL_MS = 15 * DateUtils.MINUTE_IN_MILLIS;

    private static final String TAG = ProductsAppWidgetProvider.class.getSimpleName();

    @Override
    protected void onUpdateList(Context context)
    {
        // API 26 and later use startForegroundService; earlier levels use plain startService.
        if (Build.VERSION.SDK_INT >= 26)
        {
            context.startForegroundService(createUpdateServiceIntent(context, 2));
        } else
        {
            context.startService(createUpdateServiceIntent(context, 2));
        }
    }

    @Override
    protected void onItemClick(Context context, Intent intent)
    {
        // Missing extras default to -1, and a type outside 1 to 3 falls through to the early
        // return.
        int type = intent.getIntExtra(EXTRA_ITEM_TYPE, -1);
        long objectId = intent.getLongExtra(EXTRA_OBJECT_ID, -1);
        String data = intent.getStringExtra(EXTRA_DATA);

        RenteroIntentBuilder builder = new RenteroIntentBuilder();
        if (type == 1)
            builder.privShowProduct(objectId, null, "widget");
        else if (type == 2)
            builder.privShowWidgetFavorite(objectId, data);
        else if (type == 3)
            builder.privShowWidgetProduct(objectId, data);
        else
            return;

        // The incoming click intent is replaced by the built one.
        intent = builder.create(context);
        // NEW_TASK is required because the context here is a receiver and not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        // Fills the list as soon as the first product widget is added.
        refreshProductsList(context);
    }

    @Override
    public void onDisabled(Context context)
    {
        // Cancels the periodic alarm before the base class handles removal of the last widget.
        removeUpdates(context);
        super.onDisabled(context);
    }

    @Override
    protected RemoteViews onCreateViews(Context context, WidgetData widgetData)
    {
        RemoteViews views = super.onCreateViews(context, widgetData);
        // The empty-view text is set only on API 14 and later.
        if (Build.VERSION.SDK_INT >= 14)
            views.setTextViewText(R.id.rentero_tv_empty, context.getText(R.string.rentero_widget_empty_products));

        return views;
    }

    @NonNull
    @Override
    protected PendingIntent createReloadPendingIntent(Context context)
    {
        return createUpdateServicePendingIntent(context, 2, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int getType()
    {
        return 2;
    }

    public static void refreshProductsList(Context context)
    {
        refreshList(context, ProductsAppWidgetProvider.class);
    }

    public static boolean updateProducts(Context context, boolean force)
    {
        // A forced call skips both checks. Otherwise it returns false when no product widgets are
        // placed or the backend is unavailable.
        if (!force)
        {
            int[] widgetIds = getWidgetIds(context, ProductsAppWidgetProvider.class);
            if (widgetIds.length <= 0)
                return false;

            if (!BackendConfig.getInstance().isAvailable())
                return false;
        }

        if (Build.VERSION.SDK_INT >= 26)
        {
            context.startForegroundService(createUpdateServiceIntent(context, 2));
        } else
        {
            context.startService(createUpdateServiceIntent(context, 2));
        }
        // Means the service start was requested, not that the update finished.
        return true;
    }

    public static void scheduleUpdate(Context context)
    {
        // Does nothing below API 14, with the backend unavailable, or with no widgets placed, so
        // no alarm is set in those cases.
        if (Build.VERSION.SDK_INT >= 14 && BackendConfig.getInstance().isAvailable())
        {
            int[] widgetIds = getWidgetIds(context, ProductsAppWidgetProvider.class);
            if (widgetIds.length > 0)
                scheduleUpdate(context, UPDATE_INTERVAL_MS, createUpdateServicePendingIntent(context, 2, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    public static void removeUpdates(Context context)
    {
        if (Build.VERSION.SDK_INT >= 14)
        {
            // FLAG_NO_CREATE only looks up an existing PendingIntent with the same request code
            // and intent; it does not create one.
            PendingIntent intent = createUpdateServicePendingIntent(context, 2, PendingIntent.FLAG_NO_CREATE);
            removeUpdates(context, intent);
        }
    }

    protected static PendingIntent createUpdateServicePendingIntent(Context context, int widgetType, int flags)
    {
        Intent intent = createUpdateServiceIntent(context, widgetType);
        // Puts the widget type in the low bits so each type gets its own request code; type 2
        // gives 0xE0520002. This keeps one type's PendingIntent from replacing another's.
        int reqId = 0xE0520000 | widgetType;
        return PendingIntent.getService(context, reqId, intent, flags);
    }

    @NonNull
    public static Intent createUpdateServiceIntent(Context context, int type)
    {
        Intent intent = new Intent(context, AppWidgetUpdateService.class);
        intent.setAction(AppWidgetUpdateService.ACTION_UPDATE_WIDGET);
        // The service reads this extra to know which widget type to update.
        intent.putExtra(AppWidgetUpdateService.EXTRA_WIDGET_TYPE, type);
        return intent;
    }
}
