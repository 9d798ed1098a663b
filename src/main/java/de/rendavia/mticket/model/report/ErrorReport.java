package de.rendavia.mticket.model.report;

import de.rendavia.mticket.model.NameValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A report for the backend's log: its type (message code), a message, parameters and the local
 * time at which it was finished, as "yyyy-MM-dd HH:mm:ss".
 */
public class ErrorReport {

    private String type;
    private String message;
    private String date;
    private List<NameValue> parameters = new ArrayList<NameValue>();

    public ErrorReport() {
    }

    protected ErrorReport(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final String getDate() {
        return date;
    }

    public final List<NameValue> getParameters() {
        return parameters;
    }

    public final void addParameter(NameValue parameter) {
        parameters.add(parameter);
    }

    /** Adds the details as the parameter "details". */
    public final void setDetails(String details) {
        addParameter(new NameValue("details", details));
    }

    /** Stamps the report with the current time, unless it already has one. */
    public final void finish() {
        if (date == null) {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        }
    }

    /** Makes the report ready to be sent, like {@link #finish()}. */
    public final void send() {
        finish();
    }
}
