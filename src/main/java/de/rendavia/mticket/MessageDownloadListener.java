package de.rendavia.mticket;

/**
 * Follows the download of the server's messages during a product sync.
 */
public interface MessageDownloadListener {

    void onMessageDownloadSuccessful();

    void onMessageDownloadFailed();

    void onMessageDownloadNoChanges();
}
