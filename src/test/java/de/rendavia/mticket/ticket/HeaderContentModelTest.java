/*
 * Checks HeaderContentModel.getPeriodNumber with local-time instants built by at. Day numbers
 * change at midnight and week numbers between Sunday and Monday. Month numbers stay the same
 * within a month and rise by exactly one at its end, and PERIOD_NONE gives 0.
 */
package de.rendavia.mticket.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.Calendar;

import de.rendavia.mticket.model.ticket.TicketHeader;

public class HeaderContentModelTest {

    /**
     * clear() resets every Calendar field, so seconds and milliseconds are zero too. The month is
     * zero-based, as with Calendar.MAY.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void layoutsTakeTurnsAtLocalMidnightMondayAndTheFirstOfTheMonth() {
        // Sunday 23:00 and the following Monday 00:00 are one hour apart across a day and a week
        // boundary. The Sunday after at 23:00 lies six days and 23 hours later, within the same
        // week.
        long sunday = at(2024, Calendar.MAY, 19, 23);
        long monday = at(2024, Calendar.MAY, 20, 0);
        long nextSunday = at(2024, Calendar.MAY, 26, 23);

        assertNotEquals(HeaderContentModel.getPeriodNumber(sunday, TicketHeader.PERIOD_DAY),
                HeaderContentModel.getPeriodNumber(monday, TicketHeader.PERIOD_DAY));
        assertEquals(HeaderContentModel.getPeriodNumber(at(2024, Calendar.MAY, 20, 23), TicketHeader.PERIOD_DAY),
                HeaderContentModel.getPeriodNumber(monday, TicketHeader.PERIOD_DAY));

        assertNotEquals(HeaderContentModel.getPeriodNumber(sunday, TicketHeader.PERIOD_WEEK),
                HeaderContentModel.getPeriodNumber(monday, TicketHeader.PERIOD_WEEK));
        assertEquals(HeaderContentModel.getPeriodNumber(monday, TicketHeader.PERIOD_WEEK),
                HeaderContentModel.getPeriodNumber(nextSunday, TicketHeader.PERIOD_WEEK));

        assertEquals(HeaderContentModel.getPeriodNumber(at(2024, Calendar.MAY, 1, 0), TicketHeader.PERIOD_MONTH),
                HeaderContentModel.getPeriodNumber(at(2024, Calendar.MAY, 31, 23), TicketHeader.PERIOD_MONTH));
        // Consecutive months differ by exactly one, not just by some amount.
        assertEquals(HeaderContentModel.getPeriodNumber(at(2024, Calendar.MAY, 31, 23), TicketHeader.PERIOD_MONTH) + 1,
                HeaderContentModel.getPeriodNumber(at(2024, Calendar.JUNE, 1, 0), TicketHeader.PERIOD_MONTH));

        assertEquals(0, HeaderContentModel.getPeriodNumber(monday, TicketHeader.PERIOD_NONE));
    }
}
