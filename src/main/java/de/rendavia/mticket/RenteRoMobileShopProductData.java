package de.rendavia.mticket;

/**
 * A journey with the timetable's product and tariff identifiers.
 */
public interface RenteRoMobileShopProductData extends RenteRoMobileShopBaseProductData {

    String getTMSProductOwnerIdentifier();

    String getTMSProductIdentifier();

    String getTMSTariffLevelIdentifier();

    String getTMSComfortLevelIdentifier();

    String getTMSCustomerTypeIdentifier();
}
