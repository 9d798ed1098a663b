/*
 * Holds a server-defined form's layout blocks and a requires_auth flag, and crosses a Parcel by
 * writing itself as one Gson JSON string that CREATOR parses back into a new instance.
 */
package de.rendavia.mticket.model.customer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.layout.BlockModel;

import java.util.List;

/**
 * The customer data form: its blocks, and whether saving it needs a logged-in customer.
 */
public class PriceInfo implements Parcelable {
    private List<BlockModel> blocks;
    @SerializedName("requires_auth")
    private boolean requiresAuth;

    public PriceInfo() {
    }

    /**
     * Shares the other instance's blocks list instead of copying it, so changes to that list show
     * through both; a null argument leaves blocks null and requiresAuth false.
     */
    public PriceInfo(PriceInfo other) {
        if (other != null) {
            blocks = other.blocks;
            requiresAuth = other.requiresAuth;
        }
    }

    public List<BlockModel> getBlocks() {
        return blocks;
    }

    public boolean requiresAuth() {
        return requiresAuth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<PriceInfo> CREATOR = new Creator<PriceInfo>() {
        @Override
        public PriceInfo createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), PriceInfo.class);
        }

        @Override
        public PriceInfo[] newArray(int size) {
            return new PriceInfo[size];
        }
    };
}
