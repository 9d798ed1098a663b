/*
 * Turns a format string written with java.util.Formatter date conversions into a SimpleDateFormat
 * pattern by plain text substitution. It uses a fixed lookup table that is built once in a static
 * block and cannot be changed afterwards.
 */
package de.rendavia.mticket.helpers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Converts Java format string to Android based format string.
 */
public class DateFormatConverter {
    private static final String TAG = "b";

    private static final Map<String, String> FORMAT_CONVERSIONS;

    static {
        Map<String, String> map = new HashMap<String, String>();

        map.put("%tA", "EEEE");
        map.put("%ta", "EEE");
        map.put("%tB", "MMMM");
        map.put("%tb", "MMM");
        map.put("%th", "MMM");
        // %tC and %tN have no SimpleDateFormat counterpart, so they are mapped to an empty string
        // and removed.
        map.put("%tC", ""); // century
        map.put("%td", "dd");
        map.put("%te", "d");
        map.put("%tD", "MM/dd/yy");
        map.put("%tF", "yyyy-MM-dd");
        map.put("%tj", "DDD");
        map.put("%tm", "MM");
        map.put("%tw", "u");
        map.put("%tY", "yyyy");
        map.put("%ty", "yy");
        map.put("%tH", "HH");
        map.put("%tI", "hh");
        map.put("%tk", "H");
        map.put("%tl", "h");
        map.put("%tM", "mm");
        map.put("%tS", "ss");
        map.put("%tL", "SSS");
        map.put("%tN", "");
        map.put("%tp", "a");
        map.put("%Tp", "a");
        map.put("%tz", "Z");
        map.put("%tZ", "z");
        map.put("%tR", "HH:mm");
        map.put("%tT", "HH:mm:ss");
        map.put("%tr", "hh:mm:ss a");

        FORMAT_CONVERSIONS = Collections.unmodifiableMap(map);
    }

    public static SimpleDateFormat toDateFormat(String javaFormat, Locale locale) {
        String androidFormat = javaFormat;

        // loop through all known format conversions
        for (String javaPattern : FORMAT_CONVERSIONS.keySet()) {
            if (javaFormat.contains(javaPattern)) {
                // replace pattern with converted one
                androidFormat = androidFormat.replaceAll(javaPattern, FORMAT_CONVERSIONS.get(javaPattern));
            }
        }

        // Text that matches no key passes through unchanged into the pattern, and SimpleDateFormat
        // throws IllegalArgumentException if the result is not a valid pattern.
        return new SimpleDateFormat(androidFormat, locale);
    }

}
