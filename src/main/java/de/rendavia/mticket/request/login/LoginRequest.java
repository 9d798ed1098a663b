package de.rendavia.mticket.request.login;

import android.content.Context;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.BackendException;
import de.rendavia.mticket.model.login.LoginCredentials;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.request.RawResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Logs in with username and password. The answer holds the authorizations whose headers
 * authenticate the session's later requests; wrong credentials give 401.
 */
public class LoginRequest extends SignedJsonRequest<LoginResponse> {

    private LoginRequest(Context context, LoginCredentials credentials) {
        super(context, getBackendUrl("auth/login"), GsonHolder.getGson().toJson(credentials));
        // A 401 means wrong credentials here, not an ended session.
        setAuthRetryEnabled(false);
    }

    public static LoginRequest create(Context context, LoginCredentials credentials) {
        return new LoginRequest(context, credentials);
    }

    public static LoginRequest login(Context context, LoginCredentials credentials) {
        return new LoginRequest(context, credentials);
    }

    /**
     * @param autoLogout true if a 401 also ends the session that is logged in
     */
    public void setAutoLogout(boolean autoLogout) {
        setAuthRetryEnabled(autoLogout);
    }

    /**
     * The login needs no session, only the device.
     */
    @Override
    protected void applyAuthentication() throws BackendException {
        addDeviceIdentifier();
    }

    @Override
    protected LoginResponse parseResult(RawResponse response) {
        return parseJson(response, LoginResponse.class);
    }
}
