package de.rendavia.mticket.common;

import java.util.Locale;

public final class StringFormatter {

    private StringFormatter() {
    }

    /**
     * Formats with German conventions whatever the device locale is, as the ticket texts are.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.GERMANY, format, args);
    }
}
