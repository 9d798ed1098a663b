package de.rendavia.mticket.model.tconnect;

import com.google.gson.annotations.SerializedName;

/**
 * Response of the T-Connect authorization: the access token for later requests and the
 * customer's names.
 */
public class TConnectAuthorizeResponse {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("tconnect_username")
    private String tconnectUsername;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTconnectUsername() {
        return tconnectUsername;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
