package de.rendavia.mticket.request.report;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.report.ErrorReport;
import de.rendavia.mticket.request.SignedJsonRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;

import java.util.List;

/**
 * Uploads error reports to the backend's log: {"reports":[...]}. It has no result.
 */
public class ErrorReportRequest extends SignedJsonRequest<Void> {

    public ErrorReportRequest(Context context, List<? extends ErrorReport> reports) {
        super(context, getBackendUrl("log/errors"), body(reports));
        setAuthRetryEnabled(false);
    }

    private static String body(List<? extends ErrorReport> reports) {
        JsonObject body = new JsonObject();
        body.add("reports", GsonHolder.getGson().toJsonTree(reports));
        return body.toString();
    }

    /**
     * Reports are taken without a session too.
     */
    @Override
    protected void applyAuthentication() throws BackendException {
        if (MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.NONE) {
            addAnonymousHeader();
        } else {
            super.applyAuthentication();
        }
    }
}
