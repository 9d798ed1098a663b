package de.rendavia.mticket.common;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.NameValue;
import de.rendavia.mticket.model.report.ErrorReport;
import de.rendavia.mticket.request.report.ErrorReportRequest;
import de.rendavia.mticket.storage.ErrorReportStore;

import java.util.Collections;

/**
 * Sends error reports to the backend's log in the background. A report that can't be sent is
 * queued in the {@link ErrorReportStore}, from which the log upload sends it later.
 */
public final class ErrorSender {

    private static final String TAG = "ErrorSender";

    private ErrorSender() {
    }

    /**
     * @return a report about the ticket with the purchase id
     */
    public static ErrorReport createReport(String purchaseId, String message) {
        ErrorReport report = new ErrorReport();
        report.setType("ticket_error");
        report.setMessage(message);
        report.addParameter(new NameValue("ticket_id", purchaseId));
        report.finish();
        return report;
    }

    public static void send(Context context, final ErrorReport report) {
        final Context appContext = context.getApplicationContext();
        report.finish();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new ErrorReportRequest(appContext, Collections.singletonList(report)).execute();
                } catch (Exception e) {
                    LogCat.w(TAG, "send: queued, " + e);
                    new ErrorReportStore(appContext, DatabaseProvider.getInstance(appContext)).save(report);
                }
            }
        });
    }

    public static void sendReport(Context context, ErrorReport report) {
        send(context, report);
    }
}
