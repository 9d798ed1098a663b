/*
 * Builds a backend request for the log/errors path whose JSON body holds the serialized report
 * list under one key. LogService is one caller.
 */
package de.rendavia.mticket.request.report;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.report.ErrorReport;
import de.rendavia.mticket.request.SessionOrAnonymousRequest;

import java.util.List;

/**
 * Uploads error reports to the backend's log: {"reports":[...]}. It has no result.
 */
public class ErrorReportRequest extends SessionOrAnonymousRequest<Void> {

    /**
     * body(reports) is static because it runs inside the super call, before this object exists.
     */
    public ErrorReportRequest(Context context, List<? extends ErrorReport> reports) {
        super(context, getBackendUrl("log/errors"), body(reports));
        setAuthRetryEnabled(false);
    }

    /**
     * An empty list yields {"reports":[]}. The shared Gson turns each report into a JSON tree.
     */
    private static String body(List<? extends ErrorReport> reports) {
        JsonObject body = new JsonObject();
        body.add("reports", GsonHolder.getGson().toJsonTree(reports));
        return body.toString();
    }
}
