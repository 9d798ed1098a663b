/*
 * Tells the host app when the shop's user logs in or out.
 */
package de.rendavia.mticket;

public interface RenteroLibraryLoginEventListener {

    void onUserLoggedIn();

    void onUserLoggedOut();
}
