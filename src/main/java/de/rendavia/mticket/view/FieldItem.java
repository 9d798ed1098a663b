package de.rendavia.mticket.view;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.field.FieldDefinition;

/**
 * Names one field of a form: the id of what the form is for (e.g. a product's id, 0 for the only
 * form on a screen) and the field's group and name. Two items naming the same field are equal.
 */
public class FieldItem extends FieldDefinition implements Parcelable {

    public static final Parcelable.Creator<FieldItem> CREATOR = new Parcelable.Creator<FieldItem>() {
        @Override
        public FieldItem createFromParcel(Parcel source) {
            return new FieldItem(source.readInt(), source.readString(), source.readString());
        }

        @Override
        public FieldItem[] newArray(int size) {
            return new FieldItem[size];
        }
    };

    private final int id;

    public FieldItem(int id, String group, String name) {
        super(group, name);
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FieldItem)) {
            return false;
        }
        FieldItem other = (FieldItem) obj;
        return id == other.id && equal(getGroup(), other.getGroup()) && equal(getName(), other.getName());
    }

    @Override
    public int hashCode() {
        return (id * 31 + (getGroup() == null ? 0 : getGroup().hashCode())) * 31
                + (getName() == null ? 0 : getName().hashCode());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(getGroup());
        dest.writeString(getName());
    }
}
