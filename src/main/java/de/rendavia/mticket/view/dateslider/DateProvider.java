package de.rendavia.mticket.view.dateslider;

import android.content.Context;

import de.rendavia.mticket.common.ServerTime;

import java.util.Calendar;

/**
 * Gives the current time by the server's clock, on which the start of a ticket's validity is
 * computed.
 */
public class DateProvider {

    private final Context context;

    public DateProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public Calendar getNow() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(ServerTime.getTime(context));
        return now;
    }
}
