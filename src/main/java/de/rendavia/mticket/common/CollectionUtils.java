package de.rendavia.mticket.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * @return a modifiable copy; null gives an empty list
     */
    public static <T> List<T> copyOf(Collection<T> items) {
        return items == null ? new ArrayList<T>() : new ArrayList<>(items);
    }

    public static <T> List<T> emptyIfNull(List<T> items) {
        return items == null ? Collections.<T>emptyList() : items;
    }

    @SafeVarargs
    public static <T> List<T> toList(T... items) {
        return toArrayList(items);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return toArrayList(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> toArrayList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Splits the list into consecutive sublists of at most size elements, e.g. 25 ids by 10 give
     * lists of 10, 10 and 5.
     */
    public static <T> List<List<T>> partition(List<T> items, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < items.size(); i += size) {
            parts.add(new ArrayList<>(items.subList(i, Math.min(i + size, items.size()))));
        }
        return parts;
    }
}
