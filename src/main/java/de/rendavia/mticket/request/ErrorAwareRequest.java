/*
 * Reads an encrypted HTTP response, decrypts and decodes it into a RawResponse, and runs a
 * fallback signed JSON request when that does not succeed. parseResponse picks the input or error
 * stream by status code. It saves error reports for status codes of 400 and up and for bodies that
 * cannot be decoded, and closes the stream before deciding on the fallback. Subclasses supply the
 * fallback through createRequest and a name through getRequestName for the report texts.
 * postProcess runs on whichever response is finally returned.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.support.annotation.NonNull;

import de.rendavia.mticket.common.CryptoUtil;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.model.report.ErrorReport;
import de.rendavia.mticket.model.report.ErrorReportEntry;
import de.rendavia.mticket.network.ResponseHeaders;
import de.rendavia.mticket.network.StreamUtil;
import de.rendavia.mticket.storage.ErrorReportStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class ErrorAwareRequest<T> extends HttpRequest<T> {

    private static final String TAG = "f";

    /**
     * Creates a new {@code ErrorAwareRequest} instance for the given {@code url} and sets
     * {@code context} as the context.
     *
     * @param context the context
     * @param url     the url
     */
    public ErrorAwareRequest(Context context, URL url) {
        super(context, url);
    }

    /**
     * Returns null only when both the direct read and the fallback produce nothing; in that case
     * postProcess is skipped and the caller gets no response.
     */
    @Override
    protected final RawResponse parseResponse(HttpURLConnection conn) throws ServiceException, IOException, HttpStatusException {
        InputStream is = null;
        RawResponse response = null;

        HttpResponseStatus status = new HttpResponseStatus(conn);
        ResponseHeaders headers = new ResponseHeaders(conn.getHeaderFields());

        try {
            // Codes below 400, including 3xx, read the normal stream. Codes of 400 and above read
            // the error stream and save a report, but still go through decryption, so an encrypted
            // error body can still become a regular RawResponse.
            if (status.getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
                // Create error report
                ErrorReport report = new ErrorReportEntry(ErrorReportEntry.Level.LEVEL_ERROR, "StatusCode " + status.getStatusCode() + " for "+ getRequestName() + " returned", getContext());
                report.setDetails("StatusCode " + status.getStatusCode() + " (" + status.getStatusCodeMessage() + ") for "+ getRequestName() + " returned. url=" + url);

                // Save error report
                new ErrorReportStore(getContext(), DatabaseProvider.getInstance(getContext())).save(report);
            }

            // server sends encrypted data

            byte[] encryptedData = StreamUtil.readAll(is);
            byte[] decrpytedData = CryptoUtil.decrypt(encryptedData, CryptoUtil.getKey());

            // convert data to string

            String data = null;

            // A decode failure leaves data null, which later triggers the fallback request instead
            // of an exception.
            try {
                data = CryptoUtil.decodeToString(decrpytedData);
            } catch (Exception e) {
                LogCat.stackTrace(TAG, e);

                // create error report

                ErrorReport report = new ErrorReportEntry(ErrorReportEntry.Level.LEVEL_ERROR, "Response from " + getRequestName() + " could not be decrypted", getContext());
                report.setDetails("Response from " + getRequestName() + " could not be decrypted. url=" + url);

                // save error report

                new ErrorReportStore(getContext(), DatabaseProvider.getInstance(getContext())).save(report);
            }

            // if data is valid response data create response

            if (data != null) {
                response = new RawResponse(status, headers, data);
            }

        } catch (IOException e) {
            // IOExceptions from reading or decrypting are swallowed here so the fallback below can
            // still run; response stays null.
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + " while reading input stream. " + e.getMessage(), e);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogCat.stackTrace(TAG, e);
                }
            }
        }

        if (response == null) {
            response = executeFallback();
        }

        // Disconnect happens only after the fallback has run, and is skipped if the fallback
        // throws.
        conn.disconnect();

        if (response != null) {
            postProcess(response);
        }
        return response;
    }

    /**
     * Runs a new signed request from createRequest. A BackendException yields null, while
     * HttpStatusException, ServiceException and IOException propagate out of parseResponse.
     */
    private RawResponse executeFallback() throws HttpStatusException, ServiceException, IOException {
        SignedJsonRequest<T> fallback = createRequest();
        try {
            fallback.execute();
            return fallback.getResponse();
        } catch (BackendException e) {
            LogCat.stackTrace(TAG, e);
            return null;
        }
    }


    /**
     * Called once per fallback and executed at once; the returned request's response becomes this
     * request's response.
     */
    public abstract SignedJsonRequest<T> createRequest();

    /**
     * Returns the request name
     *
     * @return request name
     */
    @NonNull
    protected abstract String getRequestName();
}
