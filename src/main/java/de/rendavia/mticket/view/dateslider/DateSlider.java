/*
 * Builds a dialog with a date picker above a 24-hour time picker, both starting at the stored
 * moment clamped into the limits. Each change of either picker, and the building of the dialog
 * itself, reads both pickers, stores the moment and reports it, clamped, to the listener; the
 * dialog's buttons report nothing. The limits and the start moment reach the pickers only when
 * createDialog runs, so set them before calling it.
 */
package de.rendavia.mticket.view.dateslider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import de.rentero.mobile.android.R;

import java.util.Calendar;

/**
 * Lets the user choose a date and a time of day within limits, in a dialog.
 */
public class DateSlider {

    /**
     * Receives the chosen moment.
     */
    public interface DateSetListener {
        void onDateSet(DateSlider slider, Calendar selected);
    }

    private DateSetListener listener;
    /**
     * Without setTime the first moment shown is the one at which this object was made.
     */
    private long time = System.currentTimeMillis();
    /**
     * These extremes mean "no limit"; createDialog sets a picker limit only for a value that
     * differs from them.
     */
    private long minTime = Long.MIN_VALUE;
    private long maxTime = Long.MAX_VALUE;

    public static DateSlider newInstance() {
        return new DateSlider();
    }

    public void setListener(DateSetListener listener) {
        this.listener = listener;
    }

    /**
     * The moment shown first; it is kept within the limits.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public void setLimits(long minTime, long maxTime) {
        this.minTime = minTime;
        this.maxTime = maxTime;
    }

    public long getTime() {
        // The field itself stays unclamped; only the returned value is clamped. Example: limits
        // 1000 and 2000 with time 2500 return 2000, and time 500 returns 1000.
        return Math.max(minTime, Math.min(maxTime, time));
    }

    /**
     * The listener hears the first moment at once and every moment the user moves to; the
     * positive button only closes the dialog, its owner takes the last moment heard.
     */
    public Dialog createDialog(Context context) {
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(getTime());

        final DatePicker datePicker = new DatePicker(context);
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(shown.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(shown.get(Calendar.MINUTE));
        // The date picker can only bar whole days; a time outside the limits on a boundary day is
        // caught by the clamping in select.
        if (minTime != Long.MIN_VALUE) {
            datePicker.setMinDate(minTime);
        }
        if (maxTime != Long.MAX_VALUE) {
            datePicker.setMaxDate(maxTime);
        }
        // The start date and the change listener are set in one call.
        datePicker.init(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        select(datePicker, timePicker);
                    }
                });
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                select(datePicker, timePicker);
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(datePicker);
        content.addView(timePicker);
        // Reports the start moment once, so the listener holds a value even when the user changes
        // nothing.
        select(datePicker, timePicker);

        // Both buttons have no listener of their own and just close the dialog.
        return new AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_set, null)
                .create();
    }

    private void select(DatePicker datePicker, TimePicker timePicker) {
        Calendar selected = Calendar.getInstance();
        // clear() resets every field, so seconds and milliseconds are 0 and the moment is a whole
        // minute.
        selected.clear();
        selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        time = selected.getTimeInMillis();
        // The listener gets the clamped moment. Example: with the upper limit at 18:00 on its day,
        // picking 23:50 that day stores 23:50 but reports 18:00.
        selected.setTimeInMillis(getTime());
        if (listener != null) {
            listener.onDateSet(this, selected);
        }
    }
}
