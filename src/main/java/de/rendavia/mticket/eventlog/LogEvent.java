package de.rendavia.mticket.eventlog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * One call of a library method, for the event log: its kind (1 query, 2 screen, 3 sync, 4
 * picker), the method name, its input, its result and the error it threw, if any. The time is
 * taken when the event is built.
 */
public class LogEvent {
    private final long time = System.currentTimeMillis();
    private final int kind;
    private final String method;
    private final JsonObject args;
    private final JsonElement result;
    private final Throwable error;

    public LogEvent(int kind, String method, JsonObject args, JsonElement result, Throwable error) {
        this.kind = kind;
        this.method = method;
        this.args = args;
        this.result = result;
        this.error = error;
    }

    public final long getTime() {
        return time;
    }

    public final int getKind() {
        return kind;
    }

    public final String getMethod() {
        return method;
    }

    public final JsonObject getArgs() {
        return args;
    }

    public final JsonElement getResult() {
        return result;
    }

    /**
     * The stack trace of the error, or null without one.
     */
    public final String getException() {
        if (error == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
