/*
 * Pairs a FieldItem with an int code as a value object. Equality and hashing cover both fields,
 * and the Parcelable methods write and read them in the same order, so an instance survives being
 * passed through a Parcel.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.view.FieldItem;

public class IdentCode implements Parcelable {
    /**
     * Android calls this to rebuild instances; it hands off to the Parcel constructor below.
     */
    public static final Parcelable.Creator<IdentCode> CREATOR = new Parcelable.Creator<IdentCode>() {

        @Override
        public final IdentCode createFromParcel(Parcel parcel) {
            return new IdentCode(parcel);
        }

        @Override
        public final IdentCode[] newArray(int size) {
            return new IdentCode[size];
        }
    };
    private final int code;
    private final FieldItem ident;

    public IdentCode(FieldItem ident, int code) {
        this.ident = ident;
        this.code = code;
    }

    public final FieldItem getIdent() {
        return this.ident;
    }

    public final int getCode() {
        return this.code;
    }

    public String toString() {
        return IdentCode.class.getSimpleName() + "{ident=" + this.ident + " code=" + this.code + "}";
    }

    public int hashCode() {
        // Example: code 2 with a null ident gives (2 + 31) * 31 + 0 = 1023.
        int result = (this.code + 31) * 31;
        FieldItem fieldItem = this.ident;
        return result + (fieldItem == null ? 0 : fieldItem.hashCode());
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals an IdentCode.
        if (getClass() != obj.getClass()) {
            return false;
        }
        IdentCode other = (IdentCode) obj;
        if (this.code != other.code) {
            return false;
        }
        FieldItem fieldItem = this.ident;
        if (fieldItem == null) {
            if (other.ident != null) {
                return false;
            }
        } else if (!fieldItem.equals(other.ident)) {
            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ident is written before the code, and the Parcel constructor must read them in this
        // same order.
        dest.writeParcelable(this.ident, flags);
        dest.writeInt(this.code);
    }

    public IdentCode(Parcel source) {
        // Uses FieldItem's class loader so that the nested parcelable can be found.
        this.ident = (FieldItem) source.readParcelable(FieldItem.class.getClassLoader());
        this.code = source.readInt();
    }
}
