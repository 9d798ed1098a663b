/*
 * Stores a product saved as a favourite: its backend, name, product id, optional relation ref and
 * path, and two JSON texts for the cart item and its description. Several getters and setters are
 * second names for the same field, so a value set through one is read through the other. The whole
 * object travels through a Parcel as one Gson JSON string.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A product saved under a name with its field values. The field values are the cart item as JSON,
 * the field summary the Description as JSON. A favourite of a relation product keeps the
 * relation's ref and path.
 */
public class Favorite implements Parcelable {
    /**
     * Stays -1 until setId gives the favourite an id.
     */
    private int id = -1;
    private String backendKey;
    private String name;
    private int productId;
    private String productRef;
    private String productPath;
    private String fieldValues;
    private String fieldSummary;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBackendKey() {
        return backendKey;
    }

    public void setBackendKey(String backendKey) {
        this.backendKey = backendKey;
    }

    /**
     * Second name for backendKey, and setBackend below writes the same field.
     */
    public String getBackend() {
        return backendKey;
    }

    public void setBackend(String backend) {
        this.backendKey = backend;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return name;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductRef() {
        return productRef;
    }

    public void setProductRef(String productRef) {
        this.productRef = productRef;
    }

    public void setRelationRef(String ref) {
        this.productRef = ref;
    }

    public String getProductPath() {
        return productPath;
    }

    public void setProductPath(String productPath) {
        this.productPath = productPath;
    }

    public void setRelationPath(String path) {
        this.productPath = path;
    }

    /**
     * Any non-null ref, even an empty one, makes the favourite relational, and the path is not
     * checked.
     */
    public boolean isRelational() {
        return productRef != null;
    }

    public String getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(String fieldValues) {
        this.fieldValues = fieldValues;
    }

    /**
     * getFieldValues, getFieldValuesJson and getCartProductJson all return the same fieldValues
     * text, and setCartProductJson and setFieldValues overwrite it alike.
     */
    public String getFieldValuesJson() {
        return fieldValues;
    }

    public String getCartProductJson() {
        return fieldValues;
    }

    public void setCartProductJson(String json) {
        this.fieldValues = json;
    }

    public String getFieldSummary() {
        return fieldSummary;
    }

    public void setFieldSummary(String fieldSummary) {
        this.fieldSummary = fieldSummary;
    }

    /**
     * Writes fieldSummary, the same field getFieldSummary reads.
     */
    public void setDescriptionJson(String json) {
        this.fieldSummary = json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field, id included, is written as one JSON string that the creator parses back, so
        // values such as id -1 and null texts come through unchanged.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Favorite.class);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };
}
