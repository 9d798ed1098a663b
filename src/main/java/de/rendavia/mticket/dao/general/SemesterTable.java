/*
 * Lists the SQL column names of the "semester" table as enum constants: its type, name, begin and
 * end; the class cannot be instantiated.
 */
package de.rendavia.mticket.dao.general;

/**
 * The "semester" table.
 */
public final class SemesterTable {

    public enum SemesterColumn {
        SEMESTER_TYPE("semester_type"),
        NAME("name"),
        BEGIN("begin"),
        END("end");

        public String columnName;

        SemesterColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    private SemesterTable() {
    }
}
