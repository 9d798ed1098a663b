/*
 * Wraps the blocks of a server-defined form and carries them across a Parcel by writing the whole
 * object as one Gson JSON string.
 */
package de.rendavia.mticket.model.externalentitlement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import de.rendavia.mticket.model.layout.BlockModel;

import java.util.List;

/**
 * The form that links an entitlement held elsewhere to the customer, as layout blocks.
 */
public class ExternalEntitlement implements Parcelable {
    private List<BlockModel> blocks;

    public List<BlockModel> getBlocks() {
        // Returns null when the server sent no blocks, so callers must check before iterating.
        return blocks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<ExternalEntitlement> CREATOR = new Creator<ExternalEntitlement>() {
        @Override
        public ExternalEntitlement createFromParcel(Parcel in) {
            // Reads back the single string writeToParcel wrote; blocks stays null when that JSON
            // had no blocks key.
            return new Gson().fromJson(in.readString(), ExternalEntitlement.class);
        }

        @Override
        public ExternalEntitlement[] newArray(int size) {
            return new ExternalEntitlement[size];
        }
    };
}
