package de.rendavia.mticket.common;

import android.util.Log;

/**
 * Writes the library's log messages to the Android log under the caller's tag.
 */
public final class LogCat {

    private LogCat() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Logs the throwable with its stack trace at error level.
     */
    public static void stackTrace(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    public static void stackTrace(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
