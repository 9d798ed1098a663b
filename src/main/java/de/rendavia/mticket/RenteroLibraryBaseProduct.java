package de.rendavia.mticket;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.view.edittext.util.ListUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * RenteroLibraryBaseProduct contains data for one particular product that will be sold or used as a filter for products.
 */
public abstract class RenteroLibraryBaseProduct implements Parcelable {

    private int mQuantity = 1;
    private long mValidityBegin;
    /**
     * Starts as an empty list. The productData constructor keeps it empty when the source is null
     * or empty. The Parcel constructor may set it to null.
     */
    private List<String> mTariffZoneIdentifiers = new ArrayList<String>();
    private LocationItem mStartLocation;
    private List<LocationItem> mViaLocations;
    private LocationItem mDestinationLocation;
    private BigDecimal mPrice;
    private Currency mCurrency;

    /**
     * Reads must follow writeToParcel exactly: quantity, validity, tariff zones, start, via,
     * destination, price, currency.
     */
    protected RenteroLibraryBaseProduct(final Parcel in) {
        mQuantity = in.readInt();
        mValidityBegin = in.readLong();
        // A presence byte keeps null and empty apart. 0 restores null; 1 means a list follows,
        // possibly empty.
        if (in.readByte() == 1) {
            mTariffZoneIdentifiers = new ArrayList<>();
            in.readList(mTariffZoneIdentifiers, String.class.getClassLoader());
        } else {
            mTariffZoneIdentifiers = null;
        }
        mStartLocation = in.readParcelable(LocationItem.class.getClassLoader());
        // Must stay paired with ParcelUtils.writeLocationItems in writeToParcel.
        mViaLocations = ParcelUtils.readLocationItems(in, LocationItem.class.getClassLoader());
        mDestinationLocation = in.readParcelable(LocationItem.class.getClassLoader());
        // Price and currency go through Java serialization, so null values survive the round trip.
        mPrice = (BigDecimal) in.readSerializable();
        mCurrency = (Currency) in.readSerializable();
    }

    /**
     * Create a RenteroLibraryBaseProduct using the
     * {@link de.rendavia.mticket.RenteRoMobileShopBaseProductData} from the Rentero Mobile Shop.
     *
     * @param productData {@link de.rendavia.mticket.RenteRoMobileShopBaseProductData} of the mobile shop to extract the informations
     */
    public RenteroLibraryBaseProduct(final RenteRoMobileShopBaseProductData productData) {
        if (productData == null) {
            // Null is rejected up front rather than failing on the first getter call.
            throw new IllegalArgumentException("productData is null");
        }

        mQuantity = productData.getTMSQuantity();
        // A missing validity begin leaves 0, which getCartProduct treats as not set.
        if (productData.getTMSValidityBegin() != null) {
            mValidityBegin = productData.getTMSValidityBegin().getTime();
        }

        // A null or empty source keeps the initial empty list, so hasTariffZoneIdentifiers returns
        // false.
        if(productData.getTMSTariffZoneIdentifiers() != null && productData.getTMSTariffZoneIdentifiers().size() > 0) {
            mTariffZoneIdentifiers = ListUtils.toStringList(productData.getTMSTariffZoneIdentifiers());
        }
        if (productData.getTMSStartLocation() != null) {
            mStartLocation = convertMobileShopLocationToBaseLocation(productData.getTMSStartLocation());
        }
        // An empty via list is stored as empty, so hasViaLocation returns true with no entries. A
        // null entry in the list makes the converter throw.
        if (productData.getTMSViaLocations() != null) {
            List<LocationItem> via = new ArrayList<>();
            for (RenteRoMobileShopLocation loc : productData.getTMSViaLocations()) {
                via.add(convertMobileShopLocationToBaseLocation(loc));
            }
            mViaLocations = via;
        }
        if (productData.getTMSDestinationLocation() != null) {
            mDestinationLocation = convertMobileShopLocationToBaseLocation(productData.getTMSDestinationLocation());
        }

        if (productData.getTMSPrice() != null) {
            mPrice = productData.getTMSPrice();
        }
        // isGraphic rejects empty or whitespace-only codes. Currency.getInstance still throws
        // IllegalArgumentException for a code that is not an ISO 4217 currency.
        if (productData.getTMSCurrency() != null && TextUtils.isGraphic(productData.getTMSCurrency())) {
            mCurrency = Currency.getInstance(productData.getTMSCurrency());
        }
    }

    public static LocationItem convertMobileShopLocationToBaseLocation(RenteRoMobileShopLocation location) {
        // Null is rejected with IllegalArgumentException, so every caller must pass a location.
        if (location == null) {
            throw new IllegalArgumentException("RenteRoMobileShopLocation is null");
        }

        LocationItem r = new LocationItem();
        r.setType(location.getTMSType());
        r.setIdentifier(location.getTMSIdentifier());
        r.setName(location.getTMSName());
        r.setRegion(location.getTMSRegion());
        Location geoLocation = location.getTMSGeoLocation();
        if (geoLocation != null) {
            // Doubles are narrowed to float. Near 52 degrees the float spacing is about 3.8e-6
            // degrees, well under a metre.
            r.setLatitude((float) (geoLocation.getLatitude()));
            r.setLongitude((float) (geoLocation.getLongitude()));
        }

        return r;
    }

    /**
     * the amount of 'products' that can be sold in one sale process
     *
     * @return the quantity value
     */
    public int getQuantity() {
        return mQuantity;
    }

    /**
     * the validity start for this product
     *
     * @return the validity start date in ms
     */
    public long getValidityBegin() {
        return mValidityBegin;
    }

    /**
     * check if the product has tariff zone identifier(s)
     *
     * @return true if this instance contains tariff zone identifiers, else false
     */
    public boolean hasTariffZoneIdentifiers() {
        return (mTariffZoneIdentifiers != null && mTariffZoneIdentifiers.size() > 0);
    }

    /**
     * the tariff zone identifier(s) that should be used for the filtering
     *
     * @return a list of string identifiers
     */
    public List<String> getTariffZoneIdentifiers() {
        return mTariffZoneIdentifiers;
    }

    /**
     * check if the product has a start location
     *
     * @return true if the instance contains a start location, else false
     */
    public boolean hasStartLocation() {
        return mStartLocation != null;
    }

    /**
     * the start location that should be used for filtering as well as prefill the purchase
     *
     * @return the start location
     */
    public LocationItem getStartLocation() {
        return mStartLocation;
    }

    /**
     * check if the product has a via location
     *
     * @return true if the instance contains a via location, else false
     */
    public boolean hasViaLocation() {
        return mViaLocations != null;
    }

    /**
     * the via location(s) that should be used for filtering as well as prefill the purchase
     *
     * @return a list with all the via locations
     */
    public List<LocationItem> getViaLocations() {
        return mViaLocations;
    }

    /**
     * check if the product has a destination location
     *
     * @return true if the instance contains a destination location, else false
     */
    public boolean hasDestinationLocation() {
        return mDestinationLocation != null;
    }

    /**
     * the destination location that should be used for filtering as well as prefill the purchase
     *
     * @return the destination location
     */
    public LocationItem getDestinationLocation() {
        return mDestinationLocation;
    }

    /**
     * check if a price is set for the product
     *
     * @return true if the price is set, else false
     */
    public boolean hasPrice() {
        return mPrice != null;
    }

    /**
     * price value that is transmitted from the RenteRo Mobile Shop
     *
     * @return the price
     */
    public BigDecimal getPrice() {
        return mPrice;
    }

    /**
     * check if the currency is set for the product
     *
     * @return true if the currency is set, else false
     */
    public boolean hasCurrency() {
        return mCurrency != null;
    }

    /**
     * the currency for the product that is transmitted from the RenteRo Mobile Shop
     *
     * @return the currency
     */
    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(final String value) {
        // Currency.getInstance throws NullPointerException for null and IllegalArgumentException
        // for an unknown code. The current currency is then left unchanged.
        mCurrency = Currency.getInstance(value);
    }

    @Override
    public String toString() {
        return RenteroLibraryProduct.class.getSimpleName()
                + "{mQuantity="
                + mQuantity
                + ", "
                + (mTariffZoneIdentifiers != null ? "mTariffZoneIdentifiers="
                + mTariffZoneIdentifiers + ", " : "")
                + (mStartLocation != null ? "mStartLocation=" + mStartLocation
                + ", " : "")
                + (mViaLocations != null ? "mViaLocations=" + mViaLocations + ", "
                : "")
                + (mDestinationLocation != null ? "mDestinationLocation="
                + mDestinationLocation + ", " : "")
                + (mPrice != null ? "mPrice=" + mPrice + ", " : "")
                + (mCurrency != null ? "mCurrency=" + mCurrency + ", " : "")
                + "mValidityBegin=" + mValidityBegin + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mQuantity);
        dest.writeLong(mValidityBegin);
        if (mTariffZoneIdentifiers == null) {
            // Writes the presence byte that the Parcel constructor checks before reading the list.
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(mTariffZoneIdentifiers);
        }
        dest.writeParcelable(mStartLocation, flags);
        ParcelUtils.writeLocationItems(dest, mViaLocations, flags);
        dest.writeParcelable(mDestinationLocation, flags);
        dest.writeSerializable(mPrice);
        dest.writeSerializable(mCurrency);
    }

    /**
     * returns an {@link CartItemInfo} object that is filled by the
     * information of this object.
     *
     * @param productId ID to use for mapping
     * @return the generated cart product
     */
    public CartItemInfo getCartProduct(int productId) {
        CartItemInfo cartProduct = new CartItemInfo();
        cartProduct.setProductId(productId);
        // A validity begin of exactly 0 ms counts as unset, so no validity date is put on the cart
        // item.
        if (getValidityBegin() != 0) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(getValidityBegin());
            cartProduct.setValidityBegin(cal);
        }

        cartProduct.setQuantity(getQuantity());

        if (hasStartLocation()) {
            cartProduct.setStartLocation(getStartLocation());
        }

        if (hasViaLocation()) {
            // Called even for an empty via list, since hasViaLocation checks only for null.
            cartProduct.setViaLocations(getViaLocations());
        }

        if (hasDestinationLocation()) {
            cartProduct.setDestinationLocation(getDestinationLocation());
        }

        if (hasTariffZoneIdentifiers()) {
            cartProduct.setTariffZoneIdentifiers(getTariffZoneIdentifiers());
        }

        return cartProduct;
    }

}
