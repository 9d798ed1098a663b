/*
 * Creates error reports typed by a level code and stamped with the local time on construction, so
 * later finish or send keeps that time.
 */
package de.rendavia.mticket.model.report;

import android.content.Context;

/**
 * A finished report whose type is its level.
 */
public class ErrorReportEntry extends ErrorReport {

    public enum Level {
        LEVEL_ERROR("error");

        public final String code;

        Level(String code) {
            this.code = code;
        }
    }

    public ErrorReportEntry(Level level, String message, Context context) {
        super(level.code, message);
        finish();
    }
}
