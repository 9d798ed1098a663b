/*
 * Sends queued error reports in batches. Each run reads up to 50 log_messages rows that belong to
 * the current backend and whose retry date has passed, in id order. It rebuilds each row as an
 * ErrorReport and sends them all in one ErrorReportRequest. The outcome then applies to every row
 * of the batch inside one transaction: all rows are deleted on success, and all are pushed back on
 * failure.
 */
package de.rendavia.mticket.services.log;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.dao.LogMessageTable;
import de.rendavia.mticket.dao.LogMessageTable.LogMessageColumn;
import de.rendavia.mticket.model.report.ErrorReport;
import de.rendavia.mticket.request.report.ErrorReportRequest;
import de.rendavia.mticket.services.BaseHttpService;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the reports queued in "log_messages" for the current backend to the backend's log. Sent
 * reports are removed; after a failed upload each report waits the longer the more attempts have
 * failed (errorcount, retrydate).
 */
public class LogService extends BaseHttpService {

    public static final String TAG = LogService.class.getSimpleName();

    /**
     * This is a string because SQLiteDatabase.query takes its limit as text.
     */
    private static final String MAX_REPORTS = "50";
    /**
     * This is the backoff step: fifteen minutes, multiplied by the row's new error count.
     */
    private static final long RETRY_DELAY_MS = 15 * 60 * 1000;

    public LogService() {
        super(TAG);
    }

    /**
     * While an instance runs in this process, repeated calls start nothing.
     */
    public static void start(Context context) {
        if (!isRunning(context, LogService.class.getName())) {
            context.startService(new Intent(context, LogService.class));
        }
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) {
        // now is read once, so the row filter and the retry dates written below use the same
        // instant.
        final SQLiteDatabase database = mDatabaseProvider.getWritableDatabase();
        final long now = System.currentTimeMillis();
        // ids and reports grow together, one entry per row, so each id matches the report built
        // from its row.
        final List<Long> ids = new ArrayList<>();
        final List<ErrorReport> reports = new ArrayList<>();
        Cursor cursor = database.query("log_messages", null,
                LogMessageColumn.BACKEND_KEY.columnName + " = ? AND " + LogMessageColumn.RETRYDATE.columnName + " <= ?",
                new String[]{BackendConfig.getInstance().getBackendKey(), String.valueOf(now)},
                null, null, LogMessageTable.ID_COLUMN, MAX_REPORTS);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex(LogMessageTable.ID_COLUMN)));
                JsonObject report = new JsonObject();
                report.addProperty("type", cursor.getString(cursor.getColumnIndex(LogMessageColumn.MESSAGE_CODE.columnName)));
                report.addProperty("message", cursor.getString(cursor.getColumnIndex(LogMessageColumn.MESSAGE.columnName)));
                report.addProperty("date", cursor.getString(cursor.getColumnIndex(LogMessageColumn.DATE.columnName)));
                String params = cursor.getString(cursor.getColumnIndex(LogMessageColumn.PARAMS.columnName));
                // parameters is left out when the column is null. Otherwise the text must be valid
                // JSON; if it is not, JsonParser throws and the run ends through BaseHttpService's
                // error path with no row changed.
                if (params != null) {
                    report.add("parameters", JsonParser.parseString(params));
                }
                reports.add(GsonHolder.getGson().fromJson(report, ErrorReport.class));
            }
        } finally {
            cursor.close();
        }
        // When no row is due, no request is sent and nothing is written.
        if (reports.isEmpty()) {
            return;
        }

        boolean sent;
        try {
            // Any exception from the request is caught, so the rows are rescheduled instead of the
            // run failing.
            new ErrorReportRequest(this, reports).execute();
            sent = true;
        } catch (Exception e) {
            LogCat.w(TAG, "handleIntent: " + reports.size() + " reports not sent: " + e);
            sent = false;
        }
        database.beginTransaction();
        try {
            for (Long id : ids) {
                if (sent) {
                    database.delete("log_messages", LogMessageTable.ID_COLUMN + " = ?", new String[]{String.valueOf(id)});
                } else {
                    // Example: a row with errorcount 2 that fails at now = T gets errorcount 3 and
                    // retrydate T + 3 × 15 min = T + 45 min. In an SQLite UPDATE the errorcount on
                    // the right-hand side is the old value, so the + 1 is needed in both places.
                    database.execSQL("UPDATE log_messages SET errorcount = errorcount + 1, retrydate = ? + (errorcount + 1) * ? WHERE "
                            + LogMessageTable.ID_COLUMN + " = ?", new Object[]{now, RETRY_DELAY_MS, id});
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
