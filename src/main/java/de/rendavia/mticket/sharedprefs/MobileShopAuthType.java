package de.rendavia.mticket.sharedprefs;

/**
 * How the session authenticates its requests. Stored by name in the preferences.
 */
public enum MobileShopAuthType {
    NONE,
    ANONYMOUS,
    USER_PASSWORD,
    TCONNECT,
    AUTHORIZATION
}
