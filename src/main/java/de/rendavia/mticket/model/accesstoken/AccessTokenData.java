package de.rendavia.mticket.model.accesstoken;

/**
 * An access token for a partner product.
 */
public class AccessTokenData {
    private String token;

    public String getToken() {
        return token;
    }
}
