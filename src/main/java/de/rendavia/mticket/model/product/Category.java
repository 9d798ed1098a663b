package de.rendavia.mticket.model.product;

import com.google.gson.annotations.SerializedName;

/**
 * A product category of the catalogue. The JSON names are the columns of the "category" table. A
 * parent of -98 marks a root category; -99 is the pseudo category of products without one.
 */
public class Category {
    @SerializedName("category_id")
    private int id;
    @SerializedName("category_name")
    private String name;
    @SerializedName("category_sort")
    private int sort;
    @SerializedName("category_parent")
    private int parent = -98;
    @SerializedName("category_level")
    private int level;
    @SerializedName("category_depth")
    private int depth;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * The catalogue gives a category's products as its depth; a category of depth 0 holds none.
     */
    public int getProductCount() {
        return depth;
    }

    /**
     * Categories are equal by id, so a reloaded list that holds the same categories equals the
     * old one.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Category && ((Category) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
