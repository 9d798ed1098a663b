package de.rendavia.mticket.view.dateslider;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.GsonHolder;

import java.util.Calendar;

/**
 * The start of a product's validity, read from its "validity" object: the start type
 * ("start_type", e.g. "Sofort" for at once or "Tag" for a day ticket) and the time of day at which
 * it starts ("start_hour", "start_minute"). {@link #update()} computes the next start from the
 * current time.
 */
public class DateSliderModel {

    public static final String START_NOW = "Sofort";
    public static final String START_DAY = "Tag";

    private final String startType;
    private final int startHour;
    private final int startMinute;
    private DateProvider dateProvider;
    private Calendar begin;

    private DateSliderModel(String startType, int startHour, int startMinute) {
        this.startType = startType;
        this.startHour = startHour;
        this.startMinute = startMinute;
    }

    /**
     * @param timetable true when the product was chosen from a journey planner's connection; the
     *                  start is computed the same way
     */
    public static DateSliderModel create(JsonObject validity, Context context, boolean timetable) {
        return new DateSliderModel(string(validity, "start_type"), number(validity, "start_hour"),
                number(validity, "start_minute"));
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return GsonHolder.isNull(element) ? null : element.getAsString();
    }

    private static int number(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return GsonHolder.isNull(element) ? 0 : element.getAsInt();
    }

    public void setDateProvider(DateProvider dateProvider) {
        this.dateProvider = dateProvider;
    }

    /**
     * Computes the next start: now for "Sofort", else today at the start time of day, or tomorrow
     * if that has passed.
     */
    public void update() {
        Calendar now = dateProvider != null ? dateProvider.getNow() : Calendar.getInstance();
        begin = (Calendar) now.clone();
        if (!START_NOW.equals(startType)) {
            begin.set(Calendar.HOUR_OF_DAY, startHour);
            begin.set(Calendar.MINUTE, startMinute);
            begin.set(Calendar.SECOND, 0);
            begin.set(Calendar.MILLISECOND, 0);
            if (begin.before(now)) {
                begin.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    public String getStartType() {
        return startType;
    }

    /**
     * @return the hour of the start computed by the last {@link #update()}
     */
    public int getHours() {
        return begin != null ? begin.get(Calendar.HOUR_OF_DAY) : startHour;
    }

    /**
     * @return the minute of the start computed by the last {@link #update()}
     */
    public int getMinutes() {
        return begin != null ? begin.get(Calendar.MINUTE) : startMinute;
    }
}
