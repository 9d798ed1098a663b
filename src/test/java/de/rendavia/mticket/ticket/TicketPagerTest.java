/*
 * Builds a TicketPager from a two-page template and checks the HTML each page's WebView receives.
 * That HTML must hold the template's styles, images inlined as base64 data URIs, and a body class
 * equal to the id given to setData. Calling setData again with a new id must rebuild the pages.
 */
package de.rendavia.mticket.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.model.ticket.Ticket;

@RunWith(RobolectricTestRunner.class)
public class TicketPagerTest {

    /**
     * Two pages; the first refers to the image "logo" by the path images/logo, which must come out
     * as a data URI.
     */
    static final String TEMPLATE = "{\"ticketId\":\"T1\",\"content\":{\"type\":\"eos\","
            + "\"styles\":{\"base\":\"body{color:#123456}\"},\"images\":{\"logo\":\"AAAA\"},"
            + "\"pages\":[\"<h1>Seite eins</h1><img src=\\\"images/logo\\\">\",\"<p>Seite zwei</p>\"]}}";

    @Test
    public void showsEachTemplatePageWithItsStylesImagesAndWeekTemplate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TicketPager pager = new TicketPager(activity);
        activity.setContentView(pager);
        Ticket ticket = new Ticket();
        ticket.setTemplate(TEMPLATE);

        pager.attach(activity);
        pager.setData(activity, ticket, "week-7");
        // Measured at a fixed 480 × 800 before the page views are read through getChildAt.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));

        assertEquals(2, pager.getAdapter().getCount());
        WebView first = (WebView) pager.getChildAt(0);
        String html = shadowOf(first).getLastLoadDataWithBaseURL().data;
        // The "base" style text must appear in the page HTML.
        assertTrue(html, html.contains("body{color:#123456}"));
        assertTrue(html, html.contains("<body class=\"week-7\"><h1>Seite eins</h1>"));
        // The image path is replaced by a PNG data URI carrying the stored base64 text unchanged.
        assertTrue(html, html.contains("<img src=\"data:image/png;base64,AAAA\">"));
        WebView second = (WebView) pager.getChildAt(1);
        assertTrue(shadowOf(second).getLastLoadDataWithBaseURL().data.contains("<p>Seite zwei</p>"));

        // A new week's template id builds the pages again.
        pager.setData(activity, ticket, "week-8");
        // Measured again so the rebuilt first page can be read.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        WebView again = (WebView) pager.getChildAt(0);
        assertTrue(shadowOf(again).getLastLoadDataWithBaseURL().data.contains("<body class=\"week-8\">"));
    }
}
