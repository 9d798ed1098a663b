package de.rendavia.mticket;

import android.net.Uri;

/**
 * Makes the pairs of app URIs that a web page (browser payment, bank redirect) opens when it is
 * done or cancelled, so that the app takes over again.
 */
public interface UriPairFactory {

    UriPair createPair();

    interface UriPair {

        Uri getDoneUri();

        Uri getCancelUri();
    }
}
