/*
 * Holds an immutable ref and path pair naming a relation, built directly, from a
 * RenteRoMobileShopRelationProduct or from a Parcel.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.RenteRoMobileShopRelationProduct;

/**
 * Ref and path of a relation, from which the concrete product is loaded one level at a time.
 */
public class RelationProduct implements Parcelable {
    private final String ref;
    private final String path;

    public RelationProduct(String ref, String path) {
        this.ref = ref;
        this.path = path;
    }

    /**
     * Takes the TMS reference as ref and the TMS path as path.
     */
    public RelationProduct(RenteRoMobileShopRelationProduct product) {
        this(product.getTMSReference(), product.getTMSPath());
    }

    /**
     * Reads ref and then path, the order writeToParcel writes them; changing one order without the
     * other swaps the two values.
     */
    protected RelationProduct(Parcel in) {
        this(in.readString(), in.readString());
    }

    public String getRef() {
        return ref;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null ref or path is written, and read back, as null.
        dest.writeString(ref);
        dest.writeString(path);
    }

    public static final Creator<RelationProduct> CREATOR = new Creator<RelationProduct>() {
        @Override
        public RelationProduct createFromParcel(Parcel in) {
            return new RelationProduct(in);
        }

        @Override
        public RelationProduct[] newArray(int size) {
            return new RelationProduct[size];
        }
    };
}
