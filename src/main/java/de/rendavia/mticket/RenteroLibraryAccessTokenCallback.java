package de.rendavia.mticket;

/**
 * Receives the result of {@code RenteroLibrary.requestAccessToken}.
 */
public interface RenteroLibraryAccessTokenCallback {

    void onAccessTokenAvailable(String token);

    /**
     * @param statusCode the HTTP status; -1 for a response without token, -2 if no user is
     *                   logged in
     */
    void onAccessTokenRequestFailed(int statusCode);
}
