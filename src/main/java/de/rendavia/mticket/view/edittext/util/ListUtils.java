package de.rendavia.mticket.view.edittext.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the lists that zone editors work on.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * @return a list of its own with the entries as text, trimmed and without blanks
     */
    public static List<String> toStringList(List<?> values) {
        List<String> result = new ArrayList<>(values.size());
        for (Object value : values) {
            String text = value != null ? value.toString().trim() : "";
            if (text.length() > 0) {
                result.add(text);
            }
        }
        return result;
    }
}
