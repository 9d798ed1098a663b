package de.rendavia.mticket.model.credentials;

import com.google.gson.annotations.SerializedName;

/**
 * Credentials: a username and password stored for a protected server (Basic authentication), or
 * the id, secret and key base a payload key is built from.
 */
public class Credentials {
    private String id;
    private String secret;
    @SerializedName("key_base")
    private String keyBase;
    @SerializedName("key_index")
    private int keyIndex;
    private String username;
    private String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    public String getKeyBase() {
        return keyBase;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
