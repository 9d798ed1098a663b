/*
 * Builds requests with a JSON body that carry authentication headers chosen from the stored
 * session and a keyed hash signature over the body and selected headers, and checks a matching
 * signature on responses. applyAuthentication picks headers by the session's auth type, first
 * migrating a stored username and password to authorization tokens when needed. signRequest stamps
 * a date and signs, while verifySignature and handleResponseStatus vet the response, turning any
 * non-200 status into an HttpStatusException. Both constructors run setJsonBody, so the body and
 * content headers are set before signing reads them.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import com.google.gson.JsonParseException;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.HashUtil;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.listener.ListenerRegistry;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.exception.HttpStatusException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.helpers.DeviceIdentifier;
import de.rendavia.mticket.model.auth.AuthorizationEntry;
import de.rendavia.mticket.model.auth.AuthorizationHeader;
import de.rendavia.mticket.model.login.LoginCredentials;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.model.dialog.ErrorDialog;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.sharedprefs.MobileShopSession;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class SignedJsonRequest<T> extends JsonBodyRequest<T> implements ListenerRegistry.Listener {
    /**
     * Log tag
     */
    protected static final String TAG = "h";

    /**
     * Will be used in the Date-Header
     */
    protected static final SimpleDateFormat HTTP_DATE_FORMAT;

    static {
        // Shared across all instances and threads, so each use must synchronize on it, because
        // SimpleDateFormat is not thread-safe; Locale.US keeps day and month names in English
        // whatever the device locale.
        HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * When true, a 401 response ends the remote session in handleResponseStatus; it does not by
     * itself resend the request.
     */
    protected boolean authRetryEnabled = true;

    /**
     * Creates a new signed json request for the given url and sets the body to "{}".
     *
     * @param url for connection
     */
    public SignedJsonRequest(Context context, URL url) {
        super(context, url);
        setJsonBody("{}");
    }

    /**
     * Creates a new signed json request for the given url setting jsonBody as body.
     *
     * @param url      for connection
     * @param jsonBody the json string body
     */
    public SignedJsonRequest(Context context, URL url, String jsonBody) {
        super(context, url);
        setJsonBody(jsonBody);
    }

    @Override
    protected void applyAuthentication() throws BackendException {
        switch (MobileShopSession.getAuthType(getContext())) {
            // After a successful migration the method calls itself, so the headers come from the
            // session as it stands after migration; if migration fails, the request is stopped
            // with a BackendException and no headers are added.
            case USER_PASSWORD:
                // Migration of old login to token login. (Where user/password pair was used)
                String username = MobileShopSession.peekUsername(getContext());
                String password = MobileShopSession.getPassword(getContext());

                if (!migrateCredentials(username, password)) {
                    throw new BackendException("Migration from username / password to authorization token failed");
                } else {
                    // apply authentication again with the migrated token
                    applyAuthentication();
                }
                return;
            case ANONYMOUS:
                addAnonymousHeader();
                return;
            case TCONNECT:
                connection.addRequestProperty("Authorization", "Bearer " + MobileShopSession.getTConnectAccessToken(getContext()));
                addDeviceIdentifier();
                return;
            case AUTHORIZATION:
                addAuthorizationHeaders();
                return;
            default:
                // Any auth type not handled above stops the request here.
                throw new BackendException("Authentication required for Endpoint: " + url.getPath());
        }
    }

    /**
     * Logs in with the stored pair and, on success, saves the returned authorizations, keeps the
     * user's choice about stored passwords, then clears the plain password. Returns false on any
     * request failure; only a 401 from the login also logs the user out, so other failures leave
     * the old credentials in place for a later attempt.
     */
    protected boolean migrateCredentials(String username, String password) {
        LoginCredentials credentials = new LoginCredentials(username, password);
        LoginRequest authenticationRequest = LoginRequest.login(getContext(), credentials);

        try {
            boolean storePassword;
            LoginResponse authenticationResponse = authenticationRequest.execute();

            // Read before clearPassword, so the flag reflects whether a password was stored before
            // migration.
            storePassword = MobileShopSession.hasStoredPassword(getContext());
            MobileShopSession.loginWithAuthorization(getContext(), username, authenticationResponse.getAuthorizations(), storePassword);

            MobileShopSession.clearPassword(getContext());

            return true;
        } catch (HttpStatusException e) {

            HttpResponseStatus status = e.getStatus();

            if (status != null && status.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
               MobileShopSession.logout(getContext());
            }
            return false;
        } catch (ServiceException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (BackendException ignored) {
            return false;
        }

    }

    /**
     * Adds one header per stored authorization entry, using each entry's own header name and
     * value.
     */
    private void addAuthorizationHeaders() {
        for (AuthorizationEntry entry: MobileShopSession.getAuthorizations(getContext())) {
            AuthorizationHeader authorizationHeader = entry.getHeader();
            connection.addRequestProperty(authorizationHeader.getName(), authorizationHeader.getValue());
        }

        addDeviceIdentifier();
    }

    /**
     * Adds the anonymous header.
     */
    protected final void addAnonymousHeader() {
        connection.addRequestProperty("X-RenteRo-Anonymous", "1");
        addDeviceIdentifier();
    }

    /**
     * Adds device identifier.
     */
    protected final void addDeviceIdentifier() {
        final String deviceIdName = "Device-Identifier";

        // Returns early when the header already exists, because addRequestProperty appends rather
        // than replaces and several auth paths call this method; getRequestProperties also
        // requires that the connection is not yet connected.
        if (connection.getRequestProperties().containsKey(deviceIdName)) {
            return;
        }

        // Make sure the backend is initialized
        BackendConfig.getInstance();
        Backend.ensureInitialized();

        final String deviceId = DeviceIdentifier.getHashedDeviceId(getContext());
        connection.addRequestProperty(deviceIdName, deviceId);
    }

    /**
     * If enabled, the entire authentication will be invalidated if receiving a 401 response code.
     *
     * @param authRetryEnabled auth retry enabled
     */
    public final void setAuthRetryEnabled(boolean authRetryEnabled) {
        this.authRetryEnabled = authRetryEnabled;
    }

    /**
     * Sets the body and the content type and length headers.
     *
     * @param body the string body to set
     */
    private void setJsonBody(String body) {
        // Null or empty input becomes "{}", so neither the body nor the Content-Length header is
        // ever empty.
        if (body == null || body.length() == 0) {
            // default to an empty json object
            body = "{}";
        }

        setRequestBody(body, "application/json; charset=utf-8");

        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Counts bytes, not characters, in the platform default charset (UTF-8 on Android): "{}"
        // gives 2, and each non-ASCII character adds more than one.
        connection.setRequestProperty("Content-Length", String.valueOf(body.getBytes().length));

        // signRequest hashes this field, so it holds the same string passed to setRequestBody.
        this.body = body;
    }

    /**
     * Relies on the body and Content-Type from setJsonBody. The Authorization, anonymous, SSO and
     * User-Agent headers count only if they are set on the connection before this runs; missing
     * ones become empty strings between the pipes, so field positions stay fixed.
     */
    @Override
    protected final void signRequest() {
        // Add "Date"-Header
        final String dateString;
        // The lock guards the shared formatter; the timestamp comes from ServerTime.getTime rather
        // than from new Date() alone.
        synchronized (HTTP_DATE_FORMAT) {
            dateString = HTTP_DATE_FORMAT.format(new Date(ServerTime.getTime(getContext())));
        }
        // Set before the signature is computed, because the signature reads this header back from
        // the connection. A URL with no explicit port is signed with its default port, for example
        // 443 for https.
        connection.setRequestProperty("X-Eos-Date", dateString);
        // compute and add the X-Api-Signature
        connection.setRequestProperty("X-Api-Signature", HashUtil.hash(
                HashUtil.hash(body, BackendConfig.getInstance().getSigningKey()) + "|"
                        + connection.getURL().getHost() + "|"
                        + (connection.getURL().getPort() == -1 ? connection.getURL().getDefaultPort() : connection.getURL().getPort()) + "|"
                        + connection.getURL().getPath() + "|"
                        + nullToEmpty(connection.getRequestProperty("X-Eos-Date")) + "|"
                        + nullToEmpty(connection.getRequestProperty("Content-Type")) + "|"
                        + nullToEmpty(connection.getRequestProperty("Authorization")) + "|"
                        + nullToEmpty(connection.getRequestProperty("X-RenteRo-Anonymous")) + "|"
                        + nullToEmpty(connection.getRequestProperty("X-EOS-SSO")) + "|"
                        + nullToEmpty(connection.getRequestProperty("User-Agent")), BackendConfig.getInstance().getSigningKey()));
    }

    /**
     * Recomputes the signature from the body and the response's X-Eos-Date and Content-Type
     * headers with the same key. The comparison ignores letter case, and a missing X-Api-Signature
     * header fails the check because equalsIgnoreCase(null) is false.
     */
    @Override
    protected void verifySignature(RawResponse response) throws ServiceException {
        // Verify API-Signature
        final String apiSignature = HashUtil.hash(HashUtil.hash(response.getBody(), BackendConfig.getInstance().getSigningKey()) + '|'
                + nullToEmpty(response.getHeader("X-Eos-Date")) + '|'
                + nullToEmpty(response.getHeader("Content-Type")), BackendConfig.getInstance().getSigningKey());

        final String serverSignature = response.getHeader("X-Api-Signature");

        if (!apiSignature.equalsIgnoreCase(serverSignature)) {
            throw new ServiceException("API-Signature " + serverSignature + " of Server response is invalid");
        }
    }

    @Override
    protected void handleResponseStatus(RawResponse response) throws HttpStatusException {
        HttpResponseStatus status = response.getStatus();
        final int statusCode = status.getStatusCode();

        // A 401 ends the remote session only when retry is enabled and a logged-in user with
        // credentials exists; the exception below is thrown either way.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && authRetryEnabled) {
            if (MobileShopSession.hasCredentials(getContext()) && MobileShopSession.isLoggedIn(getContext())) {
                MobileShopSession.logoutRemote(getContext());
            }
        }

        // Every status other than 200, including 201 or 204, is treated as an error.
        if (statusCode != HttpURLConnection.HTTP_OK) {

            // try to get an error dialog from the body
            final String body = response.getBody();
            if (body != null && body.length() > 0) {
                try {
                    // A body that cannot be parsed into ErrorDialog is ignored, and the status
                    // keeps no dialog.
                    final ErrorDialog error = GsonHolder.getGson().fromJson(body, ErrorDialog.class);
                    status.setErrorDialog(error);

                    // post-process the response if the status code is 400 and the error message equals "Date out of range"
                    if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST && "Date out of range".equals(error.getMessage())) {
                        LogCat.w(TAG, "handleResponseStatus: ServerTimeOffset seem to be wrong. Server response is \"Date out of range\"");
                        // Runs postProcess on the error response before throwing, so its effects
                        // still happen even though the caller only sees the exception.
                        postProcess(response);
                    }
                } catch (JsonParseException ignored) {
                }
            }

            throw new HttpStatusException(response);
        }
    }

    /**
     * Converts null strings to empty strings
     *
     * @param string the string to convert
     * @return the result
     */
    private static String nullToEmpty(String string) {
        return (string == null ? "" : string);
    }

    /**
     * No result is parsed by default; subclasses that need a value override this.
     */
    @Override
    protected T parseResult(RawResponse response) {
        return null;
    }

    @Override
    protected boolean isBodyRequired() {
        return false;
    }

}
