package de.rendavia.mticket.dao.product;

/**
 * The "product_presets" table: a preset cart product (JSON) per identifier.
 */
public final class ProductPresetsDao {

    public enum ProductPresetColumn {
        IDENTIFIER("identifier"),
        CART_PRODUCT("cart_product");

        public String columnName;

        ProductPresetColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    private ProductPresetsDao() {
    }
}
