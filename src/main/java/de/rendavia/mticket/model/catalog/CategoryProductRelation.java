package de.rendavia.mticket.model.catalog;

import com.google.gson.annotations.SerializedName;

/**
 * Links one product to one category at a level. The JSON names are the columns of the
 * "category_product_relation" table.
 */
public class CategoryProductRelation {
    @SerializedName("category_product_relation_id")
    private int id = -1;
    private int category;
    private int product;
    private int level;

    public int getId() {
        return id;
    }

    public int getCategory() {
        return category;
    }

    public int getProduct() {
        return product;
    }

    public int getLevel() {
        return level;
    }
}
