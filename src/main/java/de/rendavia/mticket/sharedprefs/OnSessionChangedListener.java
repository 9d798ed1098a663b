/*
 * Callback told each time a user logs in or logs out.
 */
package de.rendavia.mticket.sharedprefs;

public interface OnSessionChangedListener {

    void onUserLoggedIn();

    void onUserLoggedOut();
}
