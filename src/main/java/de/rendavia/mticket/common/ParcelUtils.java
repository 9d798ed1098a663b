package de.rendavia.mticket.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ParcelUtils {

    private ParcelUtils() {
    }

    /**
     * Deep-copies the value through the parcel, which is emptied first and may be reused for the
     * next copy.
     */
    public static <T extends Parcelable> T copy(Parcel parcel, T value, ClassLoader loader) {
        parcel.setDataSize(0);
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(loader);
    }

    /**
     * Writes a list that may be null; {@link #readLocationItems} reads it back.
     */
    public static void writeLocationItems(Parcel dest, List<? extends Parcelable> items, int flags) {
        dest.writeList(items);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> List<T> readLocationItems(Parcel in, ClassLoader loader) {
        return in.readArrayList(loader);
    }
}
