package de.rendavia.mticket;

/**
 * Receives the product that {@code RenteroLibrary.loadRelationProduct} found for a relation.
 */
public interface RenteroLibraryRelationProductRequestCallback {

    void onRelationProductLoaded(RenteRoMobileShopRelationData data, RenteRoMobileShopRelationProduct product);

    void onRelationProductDownloadFailed(RenteRoMobileShopRelationData data, CharSequence errorMessage);
}
