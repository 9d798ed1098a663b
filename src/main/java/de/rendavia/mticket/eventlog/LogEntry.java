package de.rendavia.mticket.eventlog;

import com.google.gson.JsonObject;

/**
 * A {@link LogEvent} built with the error before the input and output.
 */
public class LogEntry extends LogEvent {

    public LogEntry(int kind, String method, Throwable error, JsonObject args, JsonObject result) {
        super(kind, method, args, result, error);
    }
}
