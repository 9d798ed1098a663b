package de.rendavia.mticket.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.product.Favorite;

/**
 * The text that sums up a product's field values, with the product's name.
 */
public class Description {
    private String text;
    @SerializedName("product_name")
    private String productName;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Reads the description stored with a favourite; null when it has none or it is unreadable.
     */
    public static Description fromFavorite(Favorite favorite) {
        if (favorite == null || favorite.getFieldSummary() == null) {
            return null;
        }
        try {
            return new Gson().fromJson(favorite.getFieldSummary(), Description.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
