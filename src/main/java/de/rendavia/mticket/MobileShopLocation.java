/*
 * Copies the five values a timetable location reports into final fields, so that the copy can
 * travel in a Parcel. writeToParcel and the Parcel constructor write and read these fields in one
 * fixed order, and CREATOR rebuilds instances through that constructor.
 */
package de.rendavia.mticket;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A copy of a host app's location that can be handed back in an activity result.
 */
public class MobileShopLocation implements RenteRoMobileShopLocation, Parcelable {

    private final int mType;
    private final String mIdentifier;
    private final String mName;
    private final String mRegion;
    private final Location mGeoLocation;

    /**
     * Calls each getter once. The position is stored as the getter returns it and is not
     * duplicated.
     */
    public MobileShopLocation(RenteRoMobileShopLocation location) {
        mType = location.getTMSType();
        mIdentifier = location.getTMSIdentifier();
        mName = location.getTMSName();
        mRegion = location.getTMSRegion();
        mGeoLocation = location.getTMSGeoLocation();
    }

    /**
     * Reads type, identifier, name, region and position, the same order writeToParcel writes them
     * in. Changing the order on only one side would shift every later field.
     */
    protected MobileShopLocation(Parcel in) {
        mType = in.readInt();
        mIdentifier = in.readString();
        mName = in.readString();
        mRegion = in.readString();
        // Uses Location's class loader so that the nested parcelable can be rebuilt. A null
        // position written by writeParcelable comes back as null.
        mGeoLocation = in.readParcelable(Location.class.getClassLoader());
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
        return mGeoLocation;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mIdentifier);
        dest.writeString(mName);
        dest.writeString(mRegion);
        dest.writeParcelable(mGeoLocation, flags);
    }

    public static final Creator<MobileShopLocation> CREATOR = new Creator<MobileShopLocation>() {
        @Override
        public MobileShopLocation createFromParcel(Parcel in) {
            return new MobileShopLocation(in);
        }

        @Override
        public MobileShopLocation[] newArray(int size) {
            return new MobileShopLocation[size];
        }
    };
}
