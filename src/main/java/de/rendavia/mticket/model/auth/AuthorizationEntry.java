package de.rendavia.mticket.model.auth;

/**
 * An authorization given at login: the header to send with every request.
 */
public class AuthorizationEntry {
    private AuthorizationHeader header;

    public AuthorizationHeader getHeader() {
        return header;
    }
}
