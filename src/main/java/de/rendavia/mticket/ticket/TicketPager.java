package de.rendavia.mticket.ticket;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketOptions;
import de.rendavia.mticket.model.ticket.TicketTemplateContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pages through the HTML pages of a ticket's template, one web view each. Every page gets all
 * styles of the template, its body carries the current week's template id as class, and an image
 * of the template is referenced as "images/&lt;name&gt;" in double quotes. A tap on a page is
 * passed to the attached activity if it listens for clicks.
 */
public class TicketPager extends ViewPager
{
    private final List<String> documents = new ArrayList<String>();
    private Activity activity;
    private OnClickListener clickListener;

    public TicketPager(Context context)
    {
        this(context, null);
    }

    public TicketPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setAdapter(new PageAdapter());
    }

    /**
     * Attach the pager to the activity that shows it.
     *
     * @param activity The activity; it gets the taps on the pages if it is a click listener.
     */
    public final void attach(Activity activity)
    {
        this.activity = activity;
        clickListener = activity instanceof OnClickListener ? (OnClickListener) activity : null;
    }

    /**
     * Show the pages of a ticket, keeping the current page.
     *
     * @param activity       The activity that shows the pages.
     * @param ticket         The ticket whose template holds the pages.
     * @param weekTemplateId The template id of the current week, or null.
     */
    public final void setData(Activity activity, Ticket ticket, String weekTemplateId)
    {
        this.activity = activity;
        documents.clear();
        TicketOptions options = ticket.getTicketOptions();
        TicketTemplateContent content = options != null ? options.getTemplate() : null;
        if (content != null && content.getPages() != null)
        {
            for (String page : content.getPages())
            {
                documents.add(buildDocument(content, page, weekTemplateId));
            }
        }
        getAdapter().notifyDataSetChanged();
    }

    /**
     * @return the HTML document of one page
     */
    static String buildDocument(TicketTemplateContent content, String page, String weekTemplateId)
    {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><style>\n");
        if (content.getStyles() != null)
        {
            for (String style : content.getStyles().values())
            {
                html.append(style).append('\n');
            }
        }
        html.append("</style></head><body class=\"")
                .append(weekTemplateId != null ? TextUtils.htmlEncode(weekTemplateId) : "")
                .append("\">");
        String body = page != null ? page : "";
        if (content.getImages() != null)
        {
            for (Map.Entry<String, String> image : content.getImages().entrySet())
            {
                body = body.replace("\"images/" + image.getKey() + "\"",
                        "\"data:image/png;base64," + image.getValue() + "\"");
            }
        }
        return html.append(body).append("</body></html>").toString();
    }

    private final class PageAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return documents.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            final WebView page = new WebView(activity != null ? activity : getContext());
            final GestureDetector taps = new GestureDetector(page.getContext(),
                    new GestureDetector.SimpleOnGestureListener()
                    {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e)
                        {
                            if (clickListener != null)
                            {
                                clickListener.onClick(page);
                            }
                            return false;
                        }
                    });
            page.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    taps.onTouchEvent(event);
                    return false;
                }
            });
            page.loadDataWithBaseURL(null, documents.get(position), "text/html", "UTF-8", null);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
            ((WebView) object).destroy();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Every page is built again from the new documents.
            return POSITION_NONE;
        }
    }
}
