package de.rendavia.mticket.storage;

import android.content.Context;

import de.rendavia.mticket.dao.LogMessageTable;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.report.ErrorReport;

/**
 * Keeps error reports in the log table until they are sent.
 */
public class ErrorReportStore extends LogMessageTable {

    public ErrorReportStore(Context context, DatabaseProvider provider) {
        super(context, provider);
    }

    /**
     * Stamps the report with the current time, unless it has one, and stores it.
     */
    public void save(ErrorReport report) {
        report.finish();
        insert(report);
    }
}
