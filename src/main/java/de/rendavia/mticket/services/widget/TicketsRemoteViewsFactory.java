/*
 * Builds the rows of the tickets widget list. onDataSetChanged loads tickets whose validity begins
 * within 24 hours, up to MAX_ITEMS, and decides whether a login hint row goes first. getCount and
 * getViewAt shift positions by one when that hint row is shown. Each ticket row shows description,
 * remaining time and either a future icon or a progress icon from TicketProgressRenderer. Only
 * tickets that have a template get a click intent for TicketsAppWidgetProvider.onItemClick.
 */
package de.rendavia.mticket.services.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.dao.ticket.TicketMetaDao.TicketMetaColumn;
import de.rendavia.mticket.helpers.HtmlSpans;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.WidgetData;
import de.rendavia.mticket.overview.TicketProgressRenderer;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.ticketstorage.TicketRepository;
import de.rentero.mobile.android.R;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of the {@link android.widget.RemoteViewsService.RemoteViewsFactory} component.
 */
public class TicketsRemoteViewsFactory extends BaseRemoteViewsFactory
{
    /**
     * Maximal number of tickets to display in the widget.
     */
    public static final int MAX_ITEMS = 10;

    /**
     * Reused for every row. It is cleared before use and copied into a SpannedString before being
     * handed to RemoteViews.
     */
    private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();

    private boolean mLoginHint;
    private List<BaseTicketMeta> mData;
    private TicketRepository mTicketPeer;
    private TicketProgressRenderer mVisual;


    private static final String TAG = TicketsRemoteViewsFactory.class.getSimpleName();

    public TicketsRemoteViewsFactory(Context context, AppWidgetPeer widgetPeer, WidgetData widgetData)
    {
        super(context, widgetPeer, widgetData);

        mTicketPeer = new TicketRepository(context, DatabaseProvider.getInstance(context));
    }

    @Override
    public void onDataSetChanged()
    {
        super.onDataSetChanged();
        // The renderer is created once; after that only its large flag follows size mode changes.
        if (mVisual == null)
            mVisual = new TicketProgressRenderer(mContext, mSizeMode >= SIZE_LARGE);
        else
            mVisual.setUseLarge(mSizeMode >= SIZE_LARGE);

        if (BackendConfig.getInstance().isAvailable())
        {
            mData = queryTickets(mContext, mTicketPeer);
            // The hint row appears only for users who are not logged in, and only when the hint
            // string resource is non-empty.
            mLoginHint = !MobileShopSession.isLoggedIn(mContext) && mContext.getString(R.string.rentero_widget_notloggedin_hint).length() > 0;
        }
        else
        {
            mData = Collections.emptyList();
            mLoginHint = false;
        }
    }

    public static List<BaseTicketMeta> queryTickets(Context context, TicketRepository ticketPeer)
    {
        // Example: with server time T, the select keeps tickets whose validity begins by T plus 24
        // hours. It puts no bound on the validity end.
        long dueDate = ServerTime.now(context) + 24 * DateUtils.HOUR_IN_MILLIS;
        String select = TicketMetaColumn.VALIDITY_BEGIN.columnName + " <= " + dueDate;
        // MAX_ITEMS is passed as a string to cap the number of returned tickets.
        List<BaseTicketMeta> data = ticketPeer.query(select, null, String.valueOf(MAX_ITEMS), null);

        return data;
    }

    @Override
    public int getCount()
    {
        // Guards against calls made before onDataSetChanged has set mData.
        if (mData == null)
            mData = Collections.emptyList();

        int count = mData.size();
        if (mLoginHint)
            count++;

        return count;
    }

    @Override
    public int getViewTypeCount()
    {
        // The extra type is for the login row layout.
        return super.getViewTypeCount() + 1;
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public RemoteViews getViewAt(int i)
    {
        // With the hint shown, position 0 maps to -1, which is the login row. Position 3 maps to
        // mData.get(2).
        if (mLoginHint)
            i--;

        if (mLoginHint && i == -1)
        {
            RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.rentero_row_widget_login);
            Intent intent = new Intent();
            intent.putExtra(TicketsAppWidgetProvider.EXTRA_TYPE, TicketsAppWidgetProvider.ITEMTYPE_LOGIN);
            views.setOnClickFillInIntent(R.id.tv_content, intent);
            return views;
        }

        RemoteViews views = super.getViewAt(i);
        BaseTicketMeta ticket = mData.get(i);

        views.setTextViewText(R.id.tv_title, ticket.getTitle());
        if (ticket.getDescription() == null && ticket.getValidDatetimeString() == null)
        {
            views.setViewVisibility(R.id.tv_description, View.GONE);
        }
        else
        {
            // The shared builder is emptied first so text from the previous row does not carry
            // over.
            SpannableStringBuilder s = HtmlSpans.clearText(mSpanBuilder);
            if (ticket.getDescription() != null)
                s.append(ticket.getDescription());
            if (ticket.getValidDatetimeString() != null)
            {
                if (ticket.getDescription() != null)
                    s.append("\n");
                s.append(ticket.getValidDatetimeString());
            }

            s.setSpan(SPAN_DESC, 0, s.length(), 33);
            s.setSpan(mSpanTextDesc, 0, s.length(), 33);
            // A copy is required because mSpanBuilder is changed again for the next row.
            views.setTextViewText(R.id.tv_description, new SpannedString(s));
            views.setViewVisibility(R.id.tv_description, View.VISIBLE);
        }

        long now = ServerTime.now(mContext);
        // A ticket not yet valid shows the time until its start and the future icon instead of
        // progress.
        if (ticket.getValidityBegin() > now)
        {
            long remainTime = ticket.getValidityBegin() - now;
            views.setTextViewText(R.id.tv_status, mVisual.formatRemainingTime(remainTime, false));
            views.setImageViewResource(R.id.img_status, R.drawable.rentero_ic_future_ticket);
        }
        else
        {
            long remainTime = ticket.getValidityEnd() - now;
            // Example: a ticket valid from minute 0 to minute 100, viewed at minute 25, has
            // remainTime 75 and progress 1 - 75/100 = 0.25.
            float progress = 1 - remainTime / (float)(ticket.getValidityEnd() - ticket.getValidityBegin());
            BackendConfig.getInstance();
            Backend.getCurrent();

            views.setTextViewText(R.id.tv_status, mVisual.formatRemainingTime(remainTime, true));
            Bitmap bmp = mVisual.renderIcon(progress);
            views.setImageViewBitmap(R.id.img_status, bmp);
        }

        views.setViewVisibility(R.id.img_status, View.VISIBLE);
        // Ticket rows hide the buy button that the base layout carries.
        views.setViewVisibility(R.id.btn_buy, View.GONE);

        if (ticket.hasTemplate())
        {
            Intent intent = new Intent();
            intent.putExtra(TicketsAppWidgetProvider.EXTRA_TYPE, TicketsAppWidgetProvider.ITEMTYPE_TICKET);
            intent.putExtra(TicketsAppWidgetProvider.EXTRA_TICKET_ID, ticket.getPurchaseId());
            // Without a template, no fill-in intent is set, so the click extras are not provided
            // for that row.
            views.setOnClickFillInIntent(R.id.rentero_widget_listrow, intent);
        }
        return views;
    }
}
