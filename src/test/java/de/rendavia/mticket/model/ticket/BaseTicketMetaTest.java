/*
 * Checks BaseTicketMeta's time logic on fixed moments of May 2024 built by at(day, hour). It
 * covers when the ticket and its displayed template count as expired, and which moment
 * getNextPeriodBegin picks as the next change of the display. The third test reads a Ticket's meta
 * and template from their JSON strings and checks the parsed values and the reuse of one options
 * object.
 */
package de.rendavia.mticket.model.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

/** A ticket's validity window and the moments at which its display changes. */
public class BaseTicketMetaTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    /**
     * Uses the default time zone with German locale; clear() zeroes minutes' fractions, seconds
     * and milliseconds, so each call gives an exact hour of May 2024.
     */
    private static long at(int day, int hour) {
        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.clear();
        cal.set(2024, Calendar.MAY, day, hour, 0);
        return cal.getTimeInMillis();
    }

    private static BaseTicketMeta meta(long begin, long end) {
        BaseTicketMeta meta = new BaseTicketMeta();
        meta.setValidityBegin(begin);
        meta.setValidityEnd(end);
        return meta;
    }

    @Test
    public void templateExpiresAtTheDisplayEndElseAtTheValidityEnd() {
        BaseTicketMeta meta = meta(at(15, 8), at(15, 10));
        // The end is exclusive: one millisecond before 10:00 the template is shown, at 10:00 it is
        // expired.
        assertFalse(meta.isTemplateExpired(at(15, 10) - 1));
        assertTrue(meta.isTemplateExpired(at(15, 10)));
        assertTrue(meta.isExpired(at(15, 10)));

        // A display end on the 16th at 10:00 outlives the validity end: at the 15th 12:00 the
        // ticket is expired but its template is still shown.
        meta.setDisplayTicketTemplateEnd(at(16, 10));
        assertFalse(meta.isTemplateExpired(at(15, 12)));
        assertTrue(meta.isExpired(at(15, 12)));
        assertTrue(meta.isTemplateExpired(at(16, 10)));

        // Without any end the ticket never expires.
        assertFalse(meta(at(15, 8), 0).isTemplateExpired(Long.MAX_VALUE - 1));
    }

    @Test
    public void nextChangeIsTheNearestOfValidityTemplateEndAndPeriod() {
        // Valid from the 15th 8:00 to the 17th 8:00, template shown until the 17th 20:00.
        BaseTicketMeta meta = meta(at(15, 8), at(17, 8));
        meta.setDisplayTicketTemplateEnd(at(17, 20));
        // Before the validity begins, that begin comes first.
        assertEquals(at(15, 8), meta.getNextPeriodBegin(at(15, 6), TicketHeader.PERIOD_DAY));
        // While valid, a daily header changes at midnight; without a period the end is next.
        assertEquals(at(16, 0), meta.getNextPeriodBegin(at(15, 12), TicketHeader.PERIOD_DAY));
        // Without a period the next change at the 15th 12:00 is the validity end, the 17th 8:00;
        // at the 17th 9:00, past it, it is the display end, the 17th 20:00.
        assertEquals(at(17, 8), meta.getNextPeriodBegin(at(15, 12), TicketHeader.PERIOD_NONE));
        assertEquals(at(17, 20), meta.getNextPeriodBegin(at(17, 9), TicketHeader.PERIOD_NONE));
        // With nothing ahead, the next midnight.
        assertEquals(at(19, 0), meta.getNextPeriodBegin(at(18, 9), TicketHeader.PERIOD_NONE));
        // A begin at 9:00 is nearer than the next Monday midnight (15 May 2024 is a Wednesday), so
        // even a weekly header changes at the begin.
        assertEquals(at(15, 8) + HOUR, meta(at(15, 8) + HOUR, 0).getNextPeriodBegin(at(15, 8), TicketHeader.PERIOD_WEEK));
    }

    @Test
    public void ticketReadsMetaAndTemplateFromItsSignedJson() {
        Ticket ticket = new Ticket();
        // masterType "external_entitlement" and distributionMethod "print" set the two flags
        // checked below.
        ticket.setMeta("{\"purchaseId\":\"4711\",\"validityEnd\":5,\"masterType\":\"external_entitlement\","
                + "\"distributionMethod\":\"print\",\"deviceIdentifier\":\"\"}");
        ticket.setTemplate("{\"ticketId\":\"4711\",\"content\":{\"type\":\"vdv\",\"header\":{\"periodType\":1},"
                + "\"images\":{\"a\":\"AAAA\"},\"pages\":[\"<p>1</p>\"]}}");

        BaseTicketMeta meta = ticket.getTicketMeta();
        // A plain id such as "4711" is not a structured identifier.
        assertEquals("4711", meta.getTicketIdentifier().getId());
        assertFalse(meta.getTicketIdentifier().isStructured());
        assertTrue(meta.isExternalEntitlement());
        assertTrue(meta.isPrintTicket());
        assertFalse(meta.hasAnyDeviceId());
        // getMetaData and getMeta return the same JSON.
        assertEquals(ticket.getMetaData(), ticket.getMeta());

        TicketOptions options = ticket.getTicketOptions();
        // Same object, not just equal: getTicketOptions and getOptions return one parsed instance.
        assertTrue(options == ticket.getOptions());
        assertEquals("vdv", options.getTemplate().getType());
        // periodType 1 in the header is PERIOD_DAY.
        assertEquals(TicketHeader.PERIOD_DAY, options.getTemplate().getHeader().getPeriodType());
        assertEquals(ticket.getTemplate(), ticket.getData());

        // With the template cleared, getTicketOptions returns null instead of the options parsed
        // before.
        ticket.setTemplate(null);
        assertNull(ticket.getTicketOptions());
    }
}
