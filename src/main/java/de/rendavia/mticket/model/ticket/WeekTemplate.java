package de.rendavia.mticket.model.ticket;

/**
 * One entry of the template colors file: the template id that applies in a week of a year.
 */
public class WeekTemplate {

    private int year;
    private int week;
    private String templateId;

    public final int getYear() {
        return year;
    }

    public final int getWeek() {
        return week;
    }

    public final String getTemplateId() {
        return templateId;
    }
}
