/*
 * Base class for the widget list factories that turns stored widget data into list rows. It picks
 * one of three row layouts from the widget width. The host calls onDataSetChanged before it asks
 * for rows. That call reloads the WidgetData by the id captured in the constructor, rebuilds the
 * theme-coloured description span and recomputes mSizeMode. getViewAt then uses that state, and
 * subclasses fill in the returned row.
 */
package de.rendavia.mticket.services.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.widget.WidgetData;
import de.rentero.mobile.android.R;

/**
 * Common implementation of the {@link RemoteViewsService.RemoteViewsFactory} component.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class BaseRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    private static final int WIDTH_MEDIUM_DP = 250;
    private static final int WIDTH_LARGE_DP  = 350;

    /**
     * One shared instance, applied to descriptions by every factory in every row.
     */
    public static final RelativeSizeSpan SPAN_DESC = new RelativeSizeSpan(0.78f);

    static final int SIZE_SMALL  = 1;
    static final int SIZE_MEDIUM = 2;
    static final int SIZE_LARGE  = 3;

    @SuppressWarnings("unused")
    private static final String TAG = BaseRemoteViewsFactory.class.getSimpleName();

    final Context mContext;
    ForegroundColorSpan mSpanTextDesc;
    int mSizeMode;

    private final int mWidgetId;
    private final AppWidgetPeer mWidgetPeer;
    private WidgetData mWidgetData;

    public BaseRemoteViewsFactory(Context context, AppWidgetPeer widgetPeer, WidgetData widgetData)
    {
        mContext = context;
        mWidgetId = widgetData.getId();
        mWidgetPeer = widgetPeer;
        mWidgetData = widgetData;
    }

    @Override
    public void onCreate() {}

    @Override
    public void onDataSetChanged()
    {
        // Reloads by the stored id, so a resized widget gets a new width and size mode here.
        mWidgetData = mWidgetPeer.queryById(mWidgetId);
        int colorDesc = ViewUtils.getThemeColor(mContext, R.attr.rentero_text_color_description);
        mSpanTextDesc = new ForegroundColorSpan(colorDesc);
        // Subclasses read mSizeMode and mSpanTextDesc, so their overrides must call this first.
        mSizeMode = getSizeMode(mWidgetData.getWidth());
    }

    @Override
    public RemoteViews getViewAt(int i)
    {
        // Overrides cascade: large keeps the full layout, medium replaces it once, and small
        // replaces it twice.
        int layout = R.layout.rentero_row_widget;
        if (mSizeMode <= SIZE_MEDIUM)
            layout = R.layout.rentero_row_widget_medium;
        if (mSizeMode <= SIZE_SMALL)
            layout = R.layout.rentero_row_widget_small;

        RemoteViews views = new RemoteViews(mContext.getPackageName(), layout);
        int res = ViewUtils.getThemeDrawable(mContext, R.attr.rentero_widget_button_background);
        // A resource of 0 means the theme attribute did not resolve, so the default background
        // stays.
        if (res != 0)
            views.setInt(R.id.btn_buy, "setBackgroundResource", res);

        return views;
    }

    /**
     * Maps the widget width in dp to one of the size modes; negative widths count as large.
     */
    public static int getSizeMode(int widthDp)
    {
        // Examples: 400 and -1 give large, 300 gives medium, and 200 gives small.
        if (widthDp < 0 || widthDp >= WIDTH_LARGE_DP)
            return SIZE_LARGE;
        else if (widthDp >= WIDTH_MEDIUM_DP)
            return SIZE_MEDIUM;
        else
            return SIZE_SMALL;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount()
    {
        // Matches the three row layouts that getViewAt can choose.
        return 3;
    }

    @Override
    public long getItemId(int i)
    {
        // The id is just the position; hasStableIds reports false accordingly.
        return i;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public void onDestroy() {}
}
