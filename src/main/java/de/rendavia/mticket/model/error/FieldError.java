package de.rendavia.mticket.model.error;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error the backend found in a form field. The field is the field model's name; an error that
 * is not visible is not shown on its own.
 */
public class FieldError implements Parcelable {

    public static final Parcelable.Creator<FieldError> CREATOR = new Parcelable.Creator<FieldError>() {

        @Override
        public FieldError createFromParcel(Parcel source) {
            FieldError error = new FieldError();
            error.field = source.readString();
            error.message = source.readString();
            error.visible = source.readInt() != 0;
            return error;
        }

        @Override
        public FieldError[] newArray(int size) {
            return new FieldError[size];
        }
    };

    private String field;
    private String message;
    private boolean visible = true;

    public FieldError() {
    }

    public final String getField() {
        return field;
    }

    public final boolean hasMessage() {
        return message != null && message.length() > 0;
    }

    public final String getMessage() {
        return message;
    }

    public final boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return field + ": " + message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as CREATOR reads.
        dest.writeString(field);
        dest.writeString(message);
        dest.writeInt(visible ? 1 : 0);
    }
}
