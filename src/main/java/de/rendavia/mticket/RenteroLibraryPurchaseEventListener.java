/*
 * Tells the host app whether a purchase finished or was interrupted.
 */
package de.rendavia.mticket;

public interface RenteroLibraryPurchaseEventListener {

    void onPurchaseFinished();

    void onPurchaseInterrupted();
}
