/*
 * Tests TicketHeader. Its static getNextPeriodBegin rounds a moment up to the next local midnight
 * that starts a day, a Monday-based week or a month. Gson reads each header element by its "type"
 * into its own class, and writes it so that a second read gives the same classes.
 */
package de.rendavia.mticket.model.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

/** The header of a ticket template: its periods and its JSON. */
public class TicketHeaderTest {

    /**
     * The month is given 1-based and converted to Calendar's 0-based value; clear() leaves seconds
     * and milliseconds at zero.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.clear();
        cal.set(year, month - 1, day, hour, minute);
        return cal.getTimeInMillis();
    }

    @Test
    public void periodsEndAtLocalMidnightOfTheNextDayWeekOrMonth() {
        // 15 May 2024 is a Wednesday.
        long wednesday = at(2024, 5, 15, 13, 30);
        assertEquals(at(2024, 5, 16, 0, 0), TicketHeader.getNextPeriodBegin(wednesday, TicketHeader.PERIOD_DAY));
        // PERIOD_NONE gives the same next midnight as PERIOD_DAY.
        assertEquals(at(2024, 5, 16, 0, 0), TicketHeader.getNextPeriodBegin(wednesday, TicketHeader.PERIOD_NONE));
        // Weeks begin on Monday, so from Wednesday the 15th the next period starts Monday the
        // 20th.
        assertEquals(at(2024, 5, 20, 0, 0), TicketHeader.getNextPeriodBegin(wednesday, TicketHeader.PERIOD_WEEK));
        // A Sunday still belongs to the week begun the Monday before.
        assertEquals(at(2024, 5, 20, 0, 0), TicketHeader.getNextPeriodBegin(at(2024, 5, 19, 23, 59), TicketHeader.PERIOD_WEEK));
        // From exactly Monday midnight the result is the following Monday, the 27th: the moment
        // itself never counts as the next begin.
        assertEquals(at(2024, 5, 27, 0, 0), TicketHeader.getNextPeriodBegin(at(2024, 5, 20, 0, 0), TicketHeader.PERIOD_WEEK));
        // A monthly period from 31 December rolls over into the new year.
        assertEquals(at(2025, 1, 1, 0, 0), TicketHeader.getNextPeriodBegin(at(2024, 12, 31, 8, 0), TicketHeader.PERIOD_MONTH));
    }

    @Test
    public void headerElementsAreReadAsTheirTypeAndWrittenBack() {
        String json = "{\"periodType\":2,\"dots\":12,\"overlay\":true,\"layouts\":[{"
                + "\"background\":{\"type\":\"gradient\",\"orientation\":\"horizontal\",\"colors\":[\"#ff0000\",\"#0000ff\"]},"
                + "\"left\":{\"type\":\"icon\",\"name\":\"logo\",\"imageName\":\"logo.png\",\"layout\":{\"type\":\"grid\",\"rows\":2,\"columns\":3}},"
                + "\"right\":{\"type\":\"countdown\",\"color\":\"#ffffff\",\"textSize\":14,\"alignment\":\"right\"},"
                + "\"top\":{\"type\":\"dots\",\"dotCount\":5,\"interval\":0.5,\"reversed\":true},"
                + "\"bottom\":{\"type\":\"hologram\",\"name\":\"unknown\"}}]}";
        Gson gson = new Gson();
        // A plain Gson with nothing registered reads the concrete element classes, so the type
        // dispatch sits with the model classes themselves.
        TicketHeader header = gson.fromJson(json, TicketHeader.class);

        HeaderLayoutModel layout = header.getLayouts().get(0);
        assertEquals(2, ((GradientElement) layout.getBackground()).getColors().size());
        IconElement icon = (IconElement) layout.getLeft();
        assertEquals("logo.png", icon.getImageName());
        assertEquals(3, ((IconGridLayout) icon.getLayout()).getColumns());
        // Countdowns are styled as text.
        TextElement countdown = (CountdownElement) layout.getRight();
        assertEquals("right", countdown.getAlignment());
        DotConfig dots = (DotsElement) layout.getTop();
        // The interval 0.5 is compared as 500 after scaling and rounding, avoiding an exact float
        // comparison.
        assertEquals(500, Math.round(dots.getInterval() * 1000));
        assertTrue(dots.isReversed());
        // An unknown type gives a plain element, which no view shows.
        assertEquals(HeaderElement.class, layout.getBottom().getClass());

        // The round trip needs toJson to write the type back; otherwise the countdown and the grid
        // layout would come back as their base classes.
        TicketHeader again = gson.fromJson(gson.toJson(header), TicketHeader.class);
        assertTrue(again.getLayouts().get(0).getRight() instanceof CountdownElement);
        assertTrue(((IconElement) again.getLayouts().get(0).getLeft()).getLayout() instanceof IconGridLayout);
        // An empty layout gives null for a side that isn't set.
        assertNull(gson.fromJson("{\"layouts\":[{}]}", TicketHeader.class).getLayouts().get(0).getLeft());
    }
}
