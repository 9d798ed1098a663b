package de.rendavia.mticket.dao;

/**
 * Helpers for building SQL.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    /**
     * Appends count placeholders separated by commas, e.g. "?,?,?" for 3.
     */
    public static void appendPlaceholders(StringBuilder sb, int count) {
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
    }
}
