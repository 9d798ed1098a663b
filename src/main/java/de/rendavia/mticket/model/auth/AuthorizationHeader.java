package de.rendavia.mticket.model.auth;

/**
 * A request header, by name and value.
 */
public class AuthorizationHeader {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
