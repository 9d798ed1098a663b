package de.rendavia.mticket;

import android.location.Location;

/**
 * A stop or place as the host app's timetable (TMS) describes it.
 */
public interface RenteRoMobileShopLocation {

    int getTMSType();

    String getTMSIdentifier();

    String getTMSName();

    String getTMSRegion();

    /**
     * @return the position, or null if unknown
     */
    Location getTMSGeoLocation();
}
