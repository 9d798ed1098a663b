package de.rendavia.mticket;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * What the host app's timetable knows of a journey to buy a ticket for. Every getter may return
 * null (0 for the quantity) for what is not known.
 */
public interface RenteRoMobileShopBaseProductData {

    int getTMSQuantity();

    Date getTMSValidityBegin();

    List<String> getTMSTariffZoneIdentifiers();

    RenteRoMobileShopLocation getTMSStartLocation();

    List<RenteRoMobileShopLocation> getTMSViaLocations();

    RenteRoMobileShopLocation getTMSDestinationLocation();

    BigDecimal getTMSPrice();

    /**
     * @return the ISO 4217 code of the price's currency
     */
    String getTMSCurrency();
}
