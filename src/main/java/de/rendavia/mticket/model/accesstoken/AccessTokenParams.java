package de.rendavia.mticket.model.accesstoken;

/**
 * Body of the access token request: the partner product the token is for.
 */
public class AccessTokenParams {
    private final String product;

    public AccessTokenParams(String product) {
        this.product = product;
    }
}
