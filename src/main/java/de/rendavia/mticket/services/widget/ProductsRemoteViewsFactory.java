/*
 * Builds the rows of the products widget list from AppWidgetItem records. On every
 * onDataSetChanged, the base class refreshes the size mode and spans. Then the items are reloaded
 * from AppWidgetItemPeer, or set to an empty list when the backend is unavailable. getViewAt shows
 * title, description, an optional location and status on the size-dependent row layout. It
 * attaches a fill-in intent whose extras ProductsAppWidgetProvider.onItemClick reads.
 */
package de.rendavia.mticket.services.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableString;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.JsonParseException;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.rendavia.mticket.model.widget.WidgetData;
import de.rendavia.mticket.model.location.LocationItem;
import de.rentero.mobile.android.R;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of the {@link android.widget.RemoteViewsService.RemoteViewsFactory} component.
 */
public class ProductsRemoteViewsFactory extends BaseRemoteViewsFactory
{
    private final AppWidgetItemPeer mDataPeer;

    private List<AppWidgetItem> mData;

    private static final String TAG = ProductsRemoteViewsFactory.class.getSimpleName();

    public ProductsRemoteViewsFactory(Context context, AppWidgetPeer widgetPeer, WidgetData widgetData)
    {
        super(context, widgetPeer, widgetData);

        mDataPeer = new AppWidgetItemPeer(context);
    }

    @Override
    public void onDataSetChanged()
    {
        super.onDataSetChanged();

        if (BackendConfig.getInstance().isAvailable())
            mData = mDataPeer.queryAll(null, true, "position");
        else
            mData = Collections.emptyList();
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RemoteViews getViewAt(int i)
    {
        // The base call chooses the layout and styles the buy button; only the content is set
        // here.
        RemoteViews views = super.getViewAt(i);
        AppWidgetItem item = mData.get(i);

        views.setTextViewText(R.id.tv_title, item.getTitle());

        if (item.getDescription() != null)
        {
            SpannableString s = new SpannableString(item.getDescription());
            // Both spans cover the whole text: the shared size span and the theme colour span
            // built in onDataSetChanged.
            s.setSpan(SPAN_DESC,      0, s.length(), 33);
            s.setSpan(mSpanTextDesc, 0, s.length(), 33);
            views.setTextViewText(R.id.tv_description, s);
            views.setViewVisibility(R.id.tv_description, View.VISIBLE);
        }
        else
        {
            views.setViewVisibility(R.id.tv_description, View.GONE);
        }

        // flag 2: the item shows a location
        if ((item.getFlags() & 2) != 0)
        {
            LocationItem loc = null;
            try
            {
                // When parsing fails, loc stays null and the row falls through to the spinner
                // branch below.
                loc = GsonHolder.getGson().fromJson(item.getLocationJson(), LocationItem.class);
            }
            catch (JsonParseException e)
            {
                LogCat.stackTrace(TAG, e);
            }

            if (loc != null)
            {
                SpannableString s = new SpannableString(loc.getName());
                s.setSpan(SPAN_DESC, 0, s.length(), 33);
                s.setSpan(mSpanTextDesc, 0, s.length(), 33);

                views.setTextViewText(R.id.tv_location, s);
                views.setViewVisibility(R.id.tv_location, View.VISIBLE);
                views.setViewVisibility(R.id.progress_location, View.GONE);
            }
            else
            {
                // The spinner stays visible until a location can be parsed.
                views.setViewVisibility(R.id.tv_location, View.GONE);
                views.setViewVisibility(R.id.progress_location, View.VISIBLE);
            }
        }
        else
        {
            views.setViewVisibility(R.id.tv_location, View.GONE);
            views.setViewVisibility(R.id.progress_location, View.GONE);
        }

        String statusText = item.getStatus();
        if (statusText != null)
        {
            views.setTextViewText(R.id.tv_status, statusText);
            views.setViewVisibility(R.id.tv_status, View.VISIBLE);
            views.setViewVisibility(R.id.progress_status, View.GONE);
        }
        else
        {
            // The text is cleared as well, because the row view may still hold the previous
            // status.
            views.setTextViewText(R.id.tv_status, null);
            views.setViewVisibility(R.id.tv_status, View.GONE);
            views.setViewVisibility(R.id.progress_status, View.VISIBLE);
        }

        // Product rows show the buy button and no status image; ticket rows do the reverse.
        views.setViewVisibility(R.id.img_status, View.GONE);
        views.setViewVisibility(R.id.btn_buy, View.VISIBLE);

        Intent intent = new Intent();
        intent.putExtra(ProductsAppWidgetProvider.EXTRA_ITEM_TYPE, item.getItemType());
        intent.putExtra(ProductsAppWidgetProvider.EXTRA_OBJECT_ID, item.getObjectId());
        intent.putExtra(ProductsAppWidgetProvider.EXTRA_DATA, item.getData());
        // These extras are merged into the provider's click template.
        // ProductsAppWidgetProvider.onItemClick reads them under the same keys.
        views.setOnClickFillInIntent(R.id.rentero_widget_listrow, intent);

        return views;
    }
}
