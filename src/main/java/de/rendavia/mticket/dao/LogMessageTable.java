/*
 * Maps ErrorReport objects onto rows of a SQLite table for the EntityDao base class. getTableName
 * and getKeyColumn name where rows live, and toContentValues fills one row per report.
 */
package de.rendavia.mticket.dao;

import android.content.ContentValues;
import android.content.Context;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.EntityDao;
import de.rendavia.mticket.model.report.ErrorReport;

/**
 * The "log_messages" table: reports kept for the backend's log until they are sent. A report is
 * stored under the current backend's key, its type as message code and its parameters as JSON,
 * with no failed attempt yet.
 */
public class LogMessageTable extends EntityDao<ErrorReport> {
    /**
     * Primary key column, returned by getKeyColumn.
     */
    public static final String ID_COLUMN = "log_messages_id";

    /**
     * Column names of the table, used when the row's values are filled in.
     */
    public enum LogMessageColumn {
        BACKEND_KEY("backend_key"),
        MESSAGE_CODE("message_code"),
        MESSAGE("message"),
        DATE("date"),
        PARAMS("params"),
        ERRORCOUNT("errorcount"),
        RETRYDATE("retrydate");

        public String columnName;

        LogMessageColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    public LogMessageTable(Context context, DatabaseProvider provider) {
        super(context, provider);
    }

    @Override
    protected final String getTableName() {
        return "log_messages";
    }

    @Override
    protected final String getKeyColumn() {
        return ID_COLUMN;
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, ErrorReport report) {
        // The key is read from the BackendConfig singleton when the row is written. The row
        // therefore belongs to the backend active at storing time.
        values.put(LogMessageColumn.BACKEND_KEY.columnName, BackendConfig.getInstance().getBackendKey());
        values.put(LogMessageColumn.MESSAGE_CODE.columnName, report.getType());
        values.put(LogMessageColumn.MESSAGE.columnName, report.getMessage());
        values.put(LogMessageColumn.DATE.columnName, report.getDate());
        // The parameters are serialized with the shared Gson instance. A null map is stored as the
        // text "null".
        values.put(LogMessageColumn.PARAMS.columnName, GsonHolder.getGson().toJson(report.getParameters()));
        // The error count and retry date are always reset to 0, so every stored report starts with
        // no failed attempts.
        values.put(LogMessageColumn.ERRORCOUNT.columnName, 0);
        values.put(LogMessageColumn.RETRYDATE.columnName, 0);
        return values;
    }
}
