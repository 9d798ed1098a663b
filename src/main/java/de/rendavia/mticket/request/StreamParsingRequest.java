/*
 * Reads only the status line and headers in parseResponse, then in parseResult passes the
 * connection's input stream to the subclass's parseStream, and only for status 200. A 401 calls
 * handleUnauthorized before the RawResponse is built.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.network.ResponseHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class StreamParsingRequest<Result> extends HttpRequest<Result> {
    public StreamParsingRequest(Context context, URL url) {
        super(context, url);
    }

    @Override
    protected final RawResponse parseResponse(HttpURLConnection connection) throws ServiceException, IOException, HttpStatusException {
        HttpResponseStatus status = new HttpResponseStatus();
        status.setStatusCode(connection.getResponseCode());
        status.setStatusCodeMessage(connection.getResponseMessage());
        ResponseHeaders headers = new ResponseHeaders(connection.getHeaderFields());


        if (status.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            handleUnauthorized();
        }

        // The body stays null because the stream is left unread for parseResult, which needs the
        // connection still open.
        return new RawResponse(status, headers, null);
    }

    @Override
    protected final Result parseResult(RawResponse response) {
        Result result = null;
        try {
            if (response.getStatus().getStatusCode() == HttpURLConnection.HTTP_OK) {
                result = parseStream(connection.getInputStream());
            }

        } catch (IOException e) {
            LogCat.stackTrace(TAG, e);
            // Read failures are logged and stored on the status instead of thrown, so the result
            // is null.
            response.getStatus().setException(e);
        }
        return result;
    }

    protected abstract Result parseStream(InputStream stream) throws IOException;

    @Override
    protected final boolean isBodyRequired() {
        return false;
    }
}
