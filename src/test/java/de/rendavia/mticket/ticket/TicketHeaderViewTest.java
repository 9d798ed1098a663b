/*
 * Checks that TicketHeaderViewEos fills each header area from the day's layout in the template
 * JSON. Once server time moves a day and bindHeader is called, it must switch to the other layout.
 * The static helpers noonOfAnEvenDay and meta, and the TEMPLATE string, are also used by the
 * ticket screen tests in this package.
 */
package de.rendavia.mticket.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketOptions;
import de.rendavia.mticket.view.clock.ClockView;
import de.rendavia.mticket.view.dots.CountdownView;
import de.rendavia.mticket.view.dots.DotIndicator;
import de.rendavia.mticket.view.dots.DynamicIconView;
import de.rendavia.mticket.view.dots.IconGridView;
import de.rendavia.mticket.view.dots.ProgressBarView;
import de.rentero.mobile.android.R;

@RunWith(RobolectricTestRunner.class)
public class TicketHeaderViewTest {

    /**
     * Base64 image data stored under the name "logo" in TEMPLATE's images; the icon, dynamic icon
     * and picture elements refer to that name.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /** Two daily layouts: every element type of the header JSON once. */
    static final String TEMPLATE = "{\"ticketId\":\"P1\",\"purchaseId\":\"P1\",\"content\":{\"type\":\"eos\","
            + "\"images\":{\"logo\":\"" + PNG + "\"},\"pages\":[\"<p>Seite</p>\"],"
            + "\"header\":{\"periodType\":1,\"dots\":12,\"layouts\":["
            + "{\"background\":{\"type\":\"gradient\",\"name\":\"bg\",\"orientation\":\"horizontal\",\"colors\":[\"#ff0000\",\"#0000ff\"]},"
            + "\"left\":{\"type\":\"clock\",\"name\":\"clock\",\"color\":\"#ffffff\"},"
            + "\"top\":{\"type\":\"text\",\"name\":\"title\",\"text\":\"Einzelfahrt\",\"color\":\"#000000\",\"textSize\":18,\"bold\":true,\"alignment\":\"center\"},"
            + "\"bottom\":{\"type\":\"countdown\",\"name\":\"cd\",\"text\":\"Noch\",\"color\":\"#000000\",\"textSize\":14,\"alignment\":\"left\"},"
            + "\"right\":{\"type\":\"icon\",\"name\":\"grid\",\"imageName\":\"logo\",\"layout\":{\"type\":\"grid\",\"size\":8,\"alignment\":\"right\",\"rows\":2,\"columns\":3,\"spacing\":2}}},"
            + "{\"background\":{\"type\":\"color\",\"name\":\"bg\",\"color\":\"#00ff00\"},"
            + "\"left\":{\"type\":\"dynamic_icon\",\"name\":\"dyn\",\"imageName\":\"logo\"},"
            + "\"top\":{\"type\":\"progressbar\",\"name\":\"pb\",\"text\":\"Tag\",\"color\":\"#000000\",\"textSize\":14,\"alignment\":\"right\"},"
            + "\"bottom\":{\"type\":\"dots\",\"name\":\"dots\",\"dotCount\":5,\"dotSpacing\":10,\"dotSize\":4,\"selectedDotSize\":8,\"color\":\"#999999\",\"selectedColor\":\"#000000\",\"interval\":0.5},"
            + "\"right\":{\"type\":\"picture\",\"name\":\"pic\",\"imageName\":\"logo\"}}]}}}";

    private Activity activity;

    @Before
    public void setUp() {
        // A plain Activity gives the header view a context and a window to lay it out in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets a fixed Android ID in the secure settings, so code that reads it sees the same
        // value in every run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void resetServerTime() {
        ServerTime.setServerTime(activity, System.currentTimeMillis());
    }

    /**
     * @return noon of today or tomorrow, whichever shows the first of two daily layouts
     */
    static long noonOfAnEvenDay() {
        // Default time zone; seconds and milliseconds keep their current values, which is why the
        // countdown check allows 11 or 12 hours.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        // The test expects an even day period to show the first layout and an odd one the second.
        // An odd period moves the time one day on, e.g. period 19 becomes 20.
        if (HeaderContentModel.getPeriodNumber(cal.getTimeInMillis(), TicketHeader.PERIOD_DAY) % 2 != 0) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTimeInMillis();
    }

    static BaseTicketMeta meta(long now) {
        BaseTicketMeta meta = new BaseTicketMeta();
        meta.setPurchaseId("P1");
        // Validity begins an hour before now (3,600,000 ms) and ends 30 days after it (30 ×
        // 86,400,000 ms), so the ticket is valid at the chosen noon and on the day after.
        meta.setValidityBegin(now - 3_600_000L);
        meta.setValidityEnd(now + 30 * 86_400_000L);
        // Marks the meta as having its template stored.
        meta.setTemplate(true);
        return meta;
    }

    /**
     * Each header area is a container whose first child is the element its layout placed there.
     */
    private View area(TicketHeaderView header, int id) {
        return ((ViewGroup) header.findViewById(id)).getChildAt(0);
    }

    @Test
    public void drawsEachHeaderElementOfTheDaysLayout() {
        long day = noonOfAnEvenDay();
        ServerTime.setServerTime(activity, day);
        Ticket ticket = new Ticket();
        ticket.setTemplate(TEMPLATE);
        TicketOptions options = ticket.getTicketOptions();
        TicketHeaderViewEos header = new TicketHeaderViewEos(activity);
        activity.setContentView(header);

        // Binds with the meta and with the options parsed from the ticket's template; the view was
        // added to the activity first.
        header.setTicket(meta(day), options);

        View background = area(header, R.id.rentero_ticket_header_background);
        // The gradient background element yields a GradientDrawable on the background area's
        // child.
        assertTrue(background.getBackground() instanceof GradientDrawable);
        assertTrue(area(header, R.id.rentero_ticket_header_left) instanceof ClockView);
        TextView title = (TextView) area(header, R.id.rentero_ticket_header_top);
        assertFalse(title instanceof CountdownView);
        assertEquals("Einzelfahrt", title.getText().toString());
        // "center" alignment maps to horizontal centering; the mask drops any vertical gravity
        // bits.
        assertEquals(Gravity.CENTER_HORIZONTAL, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        CountdownView countdown = (CountdownView) area(header, R.id.rentero_ticket_header_bottom);
        // Half a day to the next midnight.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("Noch 1[12]:\\d\\d:\\d\\d"));
        // An icon element with a grid layout becomes an IconGridView.
        assertTrue(area(header, R.id.rentero_ticket_header_right) instanceof IconGridView);

        // The next day the header is bound again, as the ticket screen does at the period's end.
        ServerTime.setServerTime(activity, day + 86_400_000L);
        // One day on, the period number is odd, so rebinding must apply the second layout.
        header.bindHeader();

        assertTrue(area(header, R.id.rentero_ticket_header_left) instanceof DynamicIconView);
        assertTrue(area(header, R.id.rentero_ticket_header_top) instanceof ProgressBarView);
        assertTrue(area(header, R.id.rentero_ticket_header_bottom) instanceof DotIndicator);
        View picture = area(header, R.id.rentero_ticket_header_right);
        // The second check stops a DynamicIconView from passing as the plain picture.
        assertTrue(picture instanceof ImageView && !(picture instanceof DynamicIconView));
    }
}
