package de.rendavia.mticket;

/**
 * This class defines the relation from a product to a destination in mobile shop.
 */
public interface RenteRoMobileShopRelationData {
    /**
     * Returns the tms path of the relation.
     *
     * @return The path of the relation.
     */
    String getTMSPath();

    /**
     * Returns the tms reference of the relation.
     *
     * @return The reference of the relation.
     */
    String getTMSReference();
}
