package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.Product;

/**
 * This class defines the relation from a product to a destination in mobile shop.
 */
public class RenteRoMobileShopRelationProduct implements Parcelable, RenteRoMobileShopRelationData {
    private final Product product;
    private final String reference;
    private final String path;

    /**
     * Constructor
     *
     * This class defines the relation from a product to a destination in mobile shop.
     *
     * @param product The related product.
     * @param reference Reference of the relation.
     * @param path Path of the relation.
     */
    public RenteRoMobileShopRelationProduct(final Product product, final String reference, final String path) {
        this.product = product;
        this.reference = reference;
        this.path = path;
    }

    public final Product getProduct() {
        return product;
    }

    /**
     * Returns the tms reference of the relation.
     *
     * @return The reference of the relation.
     */
    @Override
    public String getTMSReference() {
        return reference;
    }

    /**
     * Returns the tms path of the relation.
     *
     * @return The path of the relation.
     */
    @Override
    public String getTMSPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor: product, reference,
        // then path. Reordering either side makes the fields read back wrong.
        dest.writeParcelable(product, flags);
        dest.writeString(reference);
        dest.writeString(path);
    }

    protected RenteRoMobileShopRelationProduct(Parcel in) {
        // Product is a nested Parcelable, so its own class loader is passed in order to resolve
        // its type when reading.
        product = in.readParcelable(Product.class.getClassLoader());
        reference = in.readString();
        path = in.readString();
    }

    /**
     * The platform looks up this static CREATOR field by name when unparcelling. Renaming it or
     * making it non-static breaks reading.
     */
    public static final Creator<RenteRoMobileShopRelationProduct> CREATOR = new Creator<RenteRoMobileShopRelationProduct>() {
        @Override
        public RenteRoMobileShopRelationProduct createFromParcel(Parcel in) {
            return new RenteRoMobileShopRelationProduct(in);
        }

        @Override
        public RenteRoMobileShopRelationProduct[] newArray(int size) {
            return new RenteRoMobileShopRelationProduct[size];
        }
    };
}
