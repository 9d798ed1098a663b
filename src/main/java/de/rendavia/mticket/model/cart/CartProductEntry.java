package de.rendavia.mticket.model.cart;

import java.util.ArrayList;
import java.util.List;

/**
 * A voucher code in the cart, with the products the server found for it.
 */
public class CartProductEntry {
    private String code;
    private List<ProductInfo> products;

    public CartProductEntry(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public List<ProductInfo> getProducts() {
        return products != null ? products : new ArrayList<ProductInfo>();
    }
}
