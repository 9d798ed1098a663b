/*
 * Describes a stop or place as a bean whose JSON keys follow the field names, with complete_name,
 * lat and lon mapped by annotation. Identity rests on the id alone: equals and hashCode ignore
 * name, coordinates, time and backend, so hash sets and list lookups treat two records of the same
 * stop as one. Across a Parcel the item travels as one Gson JSON string, so time and backend go
 * along with the server columns.
 */
package de.rendavia.mticket.model.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A stop or place. The JSON names are the columns of the "location" table; time and backend are
 * set when a chosen location is remembered.
 */
public class LocationItem implements Parcelable {
    /**
     * The type of a JSON list of locations.
     */
    public static final Type LIST_TYPE = new TypeToken<List<LocationItem>>() {
    }.getType();

    private String id;
    private int type;
    private String name;
    private String region;
    @SerializedName("complete_name")
    private String completeName;
    @SerializedName("lat")
    private float latitude;
    @SerializedName("lon")
    private float longitude;
    private long time;
    private String backend;

    public String getId() {
        return id;
    }

    /**
     * Changing the id changes equals and hashCode, so an item already held in a HashSet or used as
     * a HashMap key must not be given a new id.
     */
    public void setIdentifier(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCompleteName() {
        return completeName;
    }

    public void setCompleteName(String completeName) {
        this.completeName = completeName;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getBackend() {
        return backend;
    }

    public void setBackend(String backend) {
        this.backend = backend;
    }

    /**
     * Locations are equal by id, so a stop found again is recognised as already selected.
     */
    @Override
    public boolean equals(Object o) {
        // True only when o is a LocationItem and both ids are non-null and equal; with a null id
        // on this side it returns false without looking at o.
        return o instanceof LocationItem && id != null && id.equals(((LocationItem) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone so equal items land in the same bucket; items without an id all hash
        // to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<LocationItem> CREATOR = new Creator<LocationItem>() {
        @Override
        public LocationItem createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), LocationItem.class);
        }

        @Override
        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };
}
