/*
 * Fixes the username and password at construction; the class offers no getters or setters for
 * either.
 */
package de.rendavia.mticket.model.login;

/**
 * Body of the login request.
 */
public class LoginCredentials {
    private final String username;
    private final String password;

    public LoginCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
