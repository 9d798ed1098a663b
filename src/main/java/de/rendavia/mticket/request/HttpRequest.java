package de.rendavia.mticket.request;

import android.content.Context;
import android.os.Build;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.network.ResponseHeaders;
import de.rendavia.mticket.network.StreamUtil;
import de.rendavia.mticket.sharedprefs.MobileShopSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * One HTTP exchange with the backend over {@link HttpURLConnection}. {@link #execute()} runs the
 * steps that subclasses shape: {@link #applyAuthentication()}, {@link #signRequest()}, sending
 * the body (a request with a body is a POST, one without a GET), {@link #parseResponse},
 * {@link #verifySignature}, {@link #handleResponseStatus} and {@link #parseResult}.
 * <p>
 * A request class picks its path below the backend's server URL with {@link #getBackendUrl}.
 *
 * @param <T> the type of the parsed result
 */
public abstract class HttpRequest<T> implements ServiceRequest<T> {

    protected static final String TAG = "HttpRequest";

    private static final int TIMEOUT_MS = 30 * 1000;

    private static final String USER_AGENT = "RenteRo/" + Backend.getAppVersion() + " (Android " + Build.VERSION.RELEASE + ")";

    protected final URL url;
    protected final HttpURLConnection connection;
    /**
     * The body as text, null for a request without one.
     */
    protected String body;

    private final Context context;
    private byte[] bodyBytes;
    private RawResponse response;

    public HttpRequest(Context context, URL url) {
        this.context = context;
        this.url = url;
        try {
            connection = new HeaderKeepingConnection((HttpURLConnection) url.openConnection());
        } catch (IOException e) {
            throw new IllegalArgumentException("No connection to " + url, e);
        }
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        // A redirect is an answer of its own, e.g. the result of a payment form.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", USER_AGENT);
    }

    /**
     * @param path a path relative to the current backend's server URL, e.g. "auth/login"
     * @throws IllegalStateException while the backend has no server URL
     */
    public static URL getBackendUrl(String path) {
        try {
            return UrlUtils.toUrl(path);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("No server URL for " + path + ": " + BackendConfig.getInstance().getServerUrl(), e);
        }
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Sets the body, sent as UTF-8, and its content type.
     */
    protected final void setRequestBody(String body, String contentType) {
        this.body = body;
        this.bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", contentType);
    }

    @Override
    public final T execute() throws IOException, HttpStatusException, ServiceException, BackendException {
        applyAuthentication();
        signRequest();
        if (bodyBytes != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bodyBytes);
            } finally {
                out.close();
            }
        }
        response = parseResponse(connection);
        if (response == null) {
            throw new IOException("No response from " + url);
        }
        verifySignature(response);
        handleResponseStatus(response);
        if (isBodyRequired() && (response.getBody() == null || response.getBody().isEmpty())) {
            throw new IOException("Response of " + url + " has no body");
        }
        return parseResult(response);
    }

    @Override
    public final RawResponse getResponse() {
        return response;
    }

    @Override
    public void abort() {
        connection.disconnect();
    }

    /**
     * Adds the headers that authenticate the request. None by default.
     */
    protected void applyAuthentication() throws BackendException {
    }

    /**
     * Adds the request's signature. None by default.
     */
    protected void signRequest() {
    }

    /**
     * Reads the status, the headers and the body, from the error stream for a status of 400 and
     * above.
     */
    protected RawResponse parseResponse(HttpURLConnection conn) throws ServiceException, IOException, HttpStatusException {
        HttpResponseStatus status = new HttpResponseStatus(conn);
        ResponseHeaders headers = new ResponseHeaders(conn.getHeaderFields());
        InputStream in = status.getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
        try {
            return new RawResponse(status, headers, new String(StreamUtil.readAll(in), StandardCharsets.UTF_8));
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Checks the response's signature. Every response passes by default.
     */
    protected void verifySignature(RawResponse response) throws ServiceException {
    }

    /**
     * Turns a status into an exception. Every status passes by default.
     */
    protected void handleResponseStatus(RawResponse response) throws HttpStatusException {
    }

    /**
     * @return true if a response without a body is an error
     */
    protected boolean isBodyRequired() {
        return true;
    }

    protected abstract T parseResult(RawResponse response);

    /**
     * Takes the server's time from the response's X-Eos-Date, so that the dates of later
     * requests fall into the range the server accepts.
     */
    protected void postProcess(RawResponse response) {
        String date = response.getHeader("X-Eos-Date");
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                ServerTime.setServerTime(context, format.parse(date).getTime());
            } catch (ParseException e) {
                LogCat.w(TAG, "postProcess: invalid X-Eos-Date " + date);
            }
        }
    }

    /**
     * A 401 ends a session that holds credentials: it is logged out on the server and here.
     */
    protected void handleUnauthorized() {
        if (MobileShopSession.hasCredentials(context) && MobileShopSession.isLoggedIn(context)) {
            MobileShopSession.logoutRemote(context);
        }
    }

    /**
     * Passes everything on to the platform's connection, but keeps the request headers readable:
     * the request signature covers the Authorization header, which not every platform hands back.
     */
    private static final class HeaderKeepingConnection extends HttpURLConnection {

        private final HttpURLConnection delegate;
        private final Map<String, List<String>> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        HeaderKeepingConnection(HttpURLConnection delegate) {
            super(delegate.getURL());
            this.delegate = delegate;
        }

        @Override
        public void setRequestProperty(String key, String value) {
            delegate.setRequestProperty(key, value);
            List<String> values = new ArrayList<>();
            values.add(value);
            requestHeaders.put(key, values);
        }

        @Override
        public void addRequestProperty(String key, String value) {
            delegate.addRequestProperty(key, value);
            if (!requestHeaders.containsKey(key)) {
                requestHeaders.put(key, new ArrayList<String>());
            }
            requestHeaders.get(key).add(value);
        }

        @Override
        public String getRequestProperty(String key) {
            List<String> values = requestHeaders.get(key);
            return values == null ? null : values.get(0);
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            return Collections.unmodifiableMap(requestHeaders);
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            delegate.setRequestMethod(method);
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            delegate.setDoOutput(doOutput);
        }

        @Override
        public void setInstanceFollowRedirects(boolean followRedirects) {
            delegate.setInstanceFollowRedirects(followRedirects);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            delegate.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            delegate.setReadTimeout(timeout);
        }

        @Override
        public void setUseCaches(boolean useCaches) {
            delegate.setUseCaches(useCaches);
        }

        @Override
        public void connect() throws IOException {
            delegate.connect();
        }

        @Override
        public void disconnect() {
            delegate.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return delegate.usingProxy();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return delegate.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return delegate.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return delegate.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return delegate.getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return delegate.getResponseMessage();
        }

        @Override
        public String getHeaderField(String name) {
            return delegate.getHeaderField(name);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return delegate.getHeaderFields();
        }
    }
}
