package de.rendavia.mticket.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.network.ResponseHeaders;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * A response as it came: status, headers and the body as text. A request that failed before it
 * had one gets a response whose status tells why (see {@link HttpResponseStatus}).
 */
public class RawResponse {

    private final HttpResponseStatus status;
    private final ResponseHeaders headers;
    private final String body;

    public RawResponse(HttpResponseStatus status, ResponseHeaders headers, String body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    /**
     * The response of a request that ended with the exception: the server's own for an
     * {@link HttpStatusException}, else one with the status the exception stands for.
     */
    public RawResponse(Context context, Throwable exception) {
        if (exception instanceof HttpStatusException) {
            RawResponse response = ((HttpStatusException) exception).getResult();
            this.status = response.status;
            this.headers = response.headers;
            this.body = response.body;
        } else {
            this.status = new HttpResponseStatus(statusOf(context, exception));
            this.headers = new ResponseHeaders(Collections.<String, java.util.List<String>>emptyMap());
            this.body = null;
        }
        status.setException(exception);
    }

    private static int statusOf(Context context, Throwable exception) {
        if (exception instanceof ServiceException) {
            return 5;
        } else if (exception instanceof SocketTimeoutException) {
            String message = exception.getMessage();
            return message != null && message.toLowerCase().contains("connect") ? 2 : 3;
        } else if (exception instanceof UnknownHostException || exception instanceof ConnectException
                || exception instanceof NoRouteToHostException) {
            return isConnected(context) ? 0 : 4;
        } else if (exception instanceof IOException) {
            return 1;
        }
        return -1;
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public HttpResponseStatus getStatus() {
        return status;
    }

    public HttpResponseStatus getResponse() {
        return status;
    }

    public HttpResponseStatus getHttpResponse() {
        return status;
    }

    public HttpResponseStatus getHeader() {
        return status;
    }

    public HttpResponseStatus getData() {
        return status;
    }

    /**
     * @return the first value of the response header, or null
     */
    public String getHeader(String name) {
        return headers.getHeader(name);
    }

    public String getBody() {
        return body;
    }
}
