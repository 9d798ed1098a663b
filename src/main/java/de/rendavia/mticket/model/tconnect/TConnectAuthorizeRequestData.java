package de.rendavia.mticket.model.tconnect;

/**
 * Body of the T-Connect authorization: the T-Connect username and the token of its login.
 */
public class TConnectAuthorizeRequestData {
    private final String username;
    private final String token;

    public TConnectAuthorizeRequestData(String username, String token) {
        this.username = username;
        this.token = token;
    }
}
