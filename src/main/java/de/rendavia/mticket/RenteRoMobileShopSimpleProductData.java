package de.rendavia.mticket;

/**
 * A journey with the identifier of a product preset of the shop.
 */
public interface RenteRoMobileShopSimpleProductData extends RenteRoMobileShopBaseProductData {

    String getTMSIdentifier();
}
