/*
 * Holds the SQL name of the holidays table's only column as an enum constant; the class cannot be
 * instantiated.
 */
package de.rendavia.mticket.dao.general;

/**
 * The "holidays" table.
 */
public final class HolidayTable {

    public enum HolidayColumn {
        HOLIDAYS("holidays");

        public String columnName;

        HolidayColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    private HolidayTable() {
    }
}
