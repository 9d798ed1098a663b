/*
 * Adds the preset identifier to the journey data that RenteroLibraryBaseProduct keeps. The
 * identifier travels through a Parcel after the base class's fields.
 */
package de.rendavia.mticket;

import android.os.Parcel;

/**
 * A journey from the host app's timetable for one of the shop's product presets, named by its
 * identifier.
 */
public class RenteroLibrarySimpleProduct extends RenteroLibraryBaseProduct {

    private final String mIdentifier;

    public RenteroLibrarySimpleProduct(final RenteRoMobileShopSimpleProductData productData) {
        super(productData);
        mIdentifier = productData.getTMSIdentifier();
    }

    /**
     * The base constructor reads its fields first, so the identifier is the last string in the
     * parcel. writeToParcel keeps the same order.
     */
    protected RenteroLibrarySimpleProduct(final Parcel in) {
        super(in);
        mIdentifier = in.readString();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes the base fields before the identifier to match the order the Parcel constructor
        // reads them in.
        super.writeToParcel(dest, flags);
        dest.writeString(mIdentifier);
    }

    /**
     * Rebuilds this subclass through its own Parcel constructor, so the identifier is read back as
     * well.
     */
    public static final Creator<RenteroLibrarySimpleProduct> CREATOR = new Creator<RenteroLibrarySimpleProduct>() {
        @Override
        public RenteroLibrarySimpleProduct createFromParcel(final Parcel in) {
            return new RenteroLibrarySimpleProduct(in);
        }

        @Override
        public RenteroLibrarySimpleProduct[] newArray(final int size) {
            return new RenteroLibrarySimpleProduct[size];
        }
    };
}
