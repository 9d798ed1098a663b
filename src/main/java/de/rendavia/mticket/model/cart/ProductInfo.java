package de.rendavia.mticket.model.cart;

import com.google.gson.annotations.SerializedName;

/**
 * A product a voucher code is good for.
 */
public class ProductInfo {
    @SerializedName("product_id")
    private int productId;

    public int getProductId() {
        return productId;
    }
}
