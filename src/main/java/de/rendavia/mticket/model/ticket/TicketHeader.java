package de.rendavia.mticket.model.ticket;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The header of a ticket template. Its period type tells how often the header changes: never,
 * daily, weekly (weeks begin on Monday) or monthly, at local midnight.
 */
public class TicketHeader {

    public static final int PERIOD_NONE = 0;
    public static final int PERIOD_DAY = 1;
    public static final int PERIOD_WEEK = 2;
    public static final int PERIOD_MONTH = 3;

    private int periodType;
    /** Height of the dot indicator in dp. */
    private int dots;
    /** Whether the header lies over the ticket pages instead of above them. */
    private boolean overlay;
    /** The header layouts; the header shows one of them per period, in turn. */
    private List<HeaderLayoutModel> layouts;

    public final int getPeriodType() {
        return periodType;
    }

    public final int getDots() {
        return dots;
    }

    public final boolean isOverlay() {
        return overlay;
    }

    public final List<HeaderLayoutModel> getLayouts() {
        return layouts;
    }

    /**
     * Returns the begin of the period after the one that holds {@code now}. PERIOD_NONE and
     * unknown types count as days. For example, any time on Wednesday 2024-05-15 gives Monday
     * 2024-05-20 00:00 for PERIOD_WEEK.
     */
    public static long getNextPeriodBegin(long now, int periodType) {
        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (periodType == PERIOD_WEEK) {
            int daysSinceMonday = (cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
            cal.add(Calendar.DAY_OF_MONTH, 7 - daysSinceMonday);
        } else if (periodType == PERIOD_MONTH) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 1);
        } else {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTimeInMillis();
    }
}
