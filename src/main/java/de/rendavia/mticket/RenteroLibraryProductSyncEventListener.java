package de.rendavia.mticket;

public interface RenteroLibraryProductSyncEventListener {

    void onProductSyncFinished();

    /**
     * @param statusCode the HTTP status, or one of the client codes of {@code ErrorDialog}
     */
    void onProductSyncFailed(int statusCode);
}
