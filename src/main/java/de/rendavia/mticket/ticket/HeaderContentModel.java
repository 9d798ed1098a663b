package de.rendavia.mticket.ticket;

import android.content.Context;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.HeaderLayoutModel;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketOptions;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Picks the header layout of a ticket for the current period. The template's layouts take turns
 * by calendar period, counted on the server clock in days, weeks from Monday or months, so every
 * ticket of a template shows the same layout on the same day. Without a period type the first
 * layout is shown.
 */
final class HeaderContentModel
{
    private final Context context;
    private final TicketOptions ticketInfo;

    HeaderContentModel(Context context, BaseTicketMeta ticketMeta, TicketOptions ticketInfo)
    {
        this.context = context;
        this.ticketInfo = ticketInfo;
    }

    /**
     * @return the layout of the period that holds the current server time; an empty one if the
     * template has no layouts
     */
    HeaderLayoutModel getModel()
    {
        TicketHeader header = ticketInfo.getTemplate().getHeader();
        List<HeaderLayoutModel> layouts = header.getLayouts();
        if (layouts == null || layouts.isEmpty())
        {
            return new HeaderLayoutModel();
        }
        long period = getPeriodNumber(ServerTime.getCurrentTime(context), header.getPeriodType());
        return layouts.get((int) (period % layouts.size()));
    }

    /**
     * @return the number of the period holding {@code now}, counted from the first one of 1970
     */
    static long getPeriodNumber(long now, int periodType)
    {
        if (periodType == TicketHeader.PERIOD_NONE)
        {
            return 0;
        }
        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.setTimeInMillis(now);
        if (periodType == TicketHeader.PERIOD_MONTH)
        {
            return (cal.get(Calendar.YEAR) - 1970) * 12L + cal.get(Calendar.MONTH);
        }
        // Local day number; 1970-01-01 was a Thursday, so weeks from Monday start three days earlier.
        long day = (now + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86400000L;
        return periodType == TicketHeader.PERIOD_WEEK ? (day + 3) / 7 : day;
    }
}
