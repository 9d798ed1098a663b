/*
 * Product description passed to the shop library through RenteRoMobileShopProductData and built by
 * ShopHelper from ticket JSON. The constructor fills only the product identifier, tariff level,
 * start location and validity begin. The remaining getters return their field defaults, 0 for
 * quantity and null for the rest. getTMSViaLocations returns null whatever the via field holds.
 */
package de.zenririo.cordova.plugin;

import de.rendavia.mticket.RenteRoMobileShopLocation;
import de.rendavia.mticket.RenteRoMobileShopProductData;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class RenteroMobileShopProductData implements RenteRoMobileShopProductData {
    private String mProductIdentifier;
    private String mCustomerTypeIdentifier;
    private String mComfortLevelIdentifier;
    private String mTarifLevelIdentifier;
    private List<String> mTarifZoneIdentifiers;
    private Date mValidityBegin;
    private String mProductOwnerIdentilier;
    private RenteRoMobileShopLocation mStartLocation;
    private RenteRoMobileShopLocation mViaLocation;
    private RenteRoMobileShopLocation mDestinationLocation;
    private int mQuantity;
    private BigDecimal mPrice;
    private String mCurrency;

    /**
     * tarifLevel receives the zone code from ShopData.getCorrectZoneString, and periodOfValidity
     * is read as epoch milliseconds, so the 0 that ShopHelper passes when no departure time is
     * given becomes the epoch itself.
     */
    public RenteroMobileShopProductData(String productIdentifier, String tarifLevel, RenteroMobileShopLocation startLocation, long periodOfValidity) {
        this.mProductIdentifier = productIdentifier;
        this.mTarifLevelIdentifier = tarifLevel;
        this.mStartLocation = startLocation;
        this.mValidityBegin = new Date(periodOfValidity);
    }

    @Override
    public int getTMSQuantity() {
        return this.mQuantity;
    }
    @Override
    public String getTMSProductOwnerIdentifier() {
        return this.mProductOwnerIdentilier;
    }
    @Override
    public String getTMSProductIdentifier() {
        return this.mProductIdentifier;
    }
    @Override
    public Date getTMSValidityBegin() {
        // Returns the stored Date itself, so a caller that changes it changes this object.
        return this.mValidityBegin;
    }
    @Override
    public String getTMSTariffLevelIdentifier() {
        return this.mTarifLevelIdentifier;
    }
    @Override
    public String getTMSComfortLevelIdentifier() {
        return this.mComfortLevelIdentifier;
    }
    @Override
    public String getTMSCustomerTypeIdentifier() {
        return this.mCustomerTypeIdentifier;
    }
    @Override
    public List<String> getTMSTariffZoneIdentifiers() {
        return this.mTarifZoneIdentifiers;
    }
    @Override
    public RenteRoMobileShopLocation getTMSStartLocation() {
        return this.mStartLocation;
    }
    @Override
    public RenteRoMobileShopLocation getTMSDestinationLocation() {
        return this.mDestinationLocation;
    }
    @Override
    public List<RenteRoMobileShopLocation> getTMSViaLocations() {
        return null;
    }
    @Override
    public BigDecimal getTMSPrice() {
        return this.mPrice;
    }
    @Override
    public String getTMSCurrency() {
        return this.mCurrency;
    }
}
