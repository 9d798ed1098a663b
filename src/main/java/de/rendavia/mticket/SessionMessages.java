/*
 * Decides which stored messages may be shown now, using a session id kept as a timestamp string in
 * the PREFERENCE shared preferences. All methods are static, and the singleton holds no state.
 */
package de.rendavia.mticket;

import android.content.Context;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.message.InlineMessage;
import de.rendavia.mticket.model.message.MessageRecord;
import de.rendavia.mticket.dao.general.MessageQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class SessionMessages {
    public static final String TAG = "m";
    private static SessionMessages instance;

    private SessionMessages() {
    }

    public static SessionMessages getInstance() {
        if (instance == null) {
            instance = new SessionMessages();
        }
        return instance;
    }

    public static void renewSessionId(Context context) {
        // The id comes from the device clock in milliseconds, so renewing it starts a session in
        // which messages cancelled earlier become eligible again.
        String sessionID = String.valueOf(System.currentTimeMillis());
        context.getSharedPreferences("PREFERENCE", 0).edit().putString("SESSION_ID", sessionID).apply();
    }

    public static List<InlineMessage> filterMessages(Context context, String messageTypeFilter) {
        if (!LibraryManager.isMessageDownloadFinished()) {
            // Returns null, not an empty list, until the message download has finished.
            return null;
        }
        List<InlineMessage> result = new MessageQuery(context, DatabaseProvider.getInstance(context)).query(messageTypeFilter);
        String sessionId = getSessionId(context);
        Date date = new Date(ServerTime.getServerTimeMillis(context));
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        // Fields 13, 12 and 11 are second, minute and hour of day, so todayDate is the start of
        // the current day in server time.
        cal.set(13, 0);
        cal.set(12, 0);
        cal.set(11, 0);
        Date todayDate = new Date(cal.getTimeInMillis());
        // Moves to the calendar's first day of the current week, which gives the start of the
        // week.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        Date weekDate = new Date(cal.getTimeInMillis());
        cal.setTime(todayDate);
        // Field 5 is day of month, so starting from today this gives the first of the month.
        cal.set(5, 1);
        Date monthDate = new Date(cal.getTimeInMillis());
        Iterator<InlineMessage> it = result.iterator();
        while (it.hasNext()) {
            InlineMessage message = it.next();
            MessageRecord record = message.getRecord();
            if (record != null) {
                Date shownDate = record.getShownDate();
                if (sessionId.equals(record.getSessionId())) {
                    it.remove();
                } else if (record.isNeverShowAgain()) {
                    it.remove();
                } else if (!(record.getSessionId() == null || record.getSessionId().equals("") || !message.getFrequency().equals("once"))) {
                    it.remove();
                } else if (shownDate != null) {
                    // Example: a weekly message shown on Tuesday is dropped on Friday of the same
                    // week and is shown again once the next week starts. Messages without a record
                    // are always kept.
                    if (isNotBefore(shownDate, todayDate) && message.getFrequency().equals("daily")) {
                        it.remove();
                    } else if (isNotBefore(shownDate, weekDate) && message.getFrequency().equals("weekly")) {
                        it.remove();
                    } else if (isNotBefore(shownDate, monthDate) && message.getFrequency().equals("monthly")) {
                        it.remove();
                    }
                }
            }
        }
        return result;
    }

    private static boolean isNotBefore(Date date, Date compare) {
        return date.getTime() >= compare.getTime();
    }

    public static String getSessionId(Context context) {
        return context.getSharedPreferences("PREFERENCE", 0).getString("SESSION_ID", "");
    }
}
