/*
 * Location value passed to the shop library through RenteRoMobileShopLocation. Only the identifier
 * and name are set, by the constructor, so getTMSType returns 0 and the region and geolocation
 * getters return null.
 */
package de.zenririo.cordova.plugin;

import android.location.Location;

import de.rendavia.mticket.RenteRoMobileShopLocation;

public class RenteroMobileShopLocation implements RenteRoMobileShopLocation {
    private Location mGeoLocation;
    private String mIdentifier;
    private String mName;
    private int mType;
    private String mRegion;

    public RenteroMobileShopLocation(String identifier, String name) {
        this.mIdentifier = identifier;
        this.mName = name;
    }

    @Override
    public int getTMSType() {
        return mType;
    }
    @Override
    public String getTMSIdentifier() {
        return mIdentifier;
    }
    @Override
    public String getTMSName() {
        return mName;
    }
    @Override
    public String getTMSRegion() {
        return mRegion;
    }
    @Override
    public Location getTMSGeoLocation() {
        return this.mGeoLocation;
    }
}
