package de.rendavia.mticket.model.log;

import android.content.Context;

import de.rendavia.mticket.model.report.ErrorReport;

/**
 * A finished log entry for the backend's log, whose type is its level.
 */
public class LogEntry extends ErrorReport {

    public enum LogLevel {
        LEVEL_CRITICAL("critical");

        public final String code;

        LogLevel(String code) {
            this.code = code;
        }
    }

    public LogEntry(LogLevel level, String message, Context context) {
        super(level.code, message);
        finish();
    }
}
