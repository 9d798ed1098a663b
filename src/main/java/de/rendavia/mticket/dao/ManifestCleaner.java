/*
 * Maps catalogue products to rows of the "product" table and back, and answers the catalogue's
 * lookups. Writing goes through a JSON tree: toContentValues serialises a product with the shared
 * Gson instance and copies each ProductColumn out of it. Reading reverses this: fromCursor
 * rebuilds a JSON object from the row and lets Gson bind it to a Product. Every list query goes
 * through query(), which shares the LISTED filter and orders by a sort column, while a lookup by
 * id skips that filter.
 */
package de.rendavia.mticket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.EntityDao;
import de.rendavia.mticket.model.product.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored catalogue ("product"). A product's JSON names are its columns: a row is read into a
 * JSON object and parsed, and a product is written from its JSON tree, blocks and relation
 * parameters as JSON text. Lists hold only products that are visible and visible in the product
 * list, in their sort order. A downloaded catalogue is stored with insertAll, its categories and
 * relations through CategoryDao and CategoryProductRelationDao.
 */
public class ManifestCleaner extends EntityDao<Product> {
    /** Selects products without a category, or all top sellers. */
    private static final int ROOT_CATEGORY = -98;
    /**
     * Both flags are written as 1 for true by toContentValues, so this matches products with both
     * set. Every list method adds it, but getProductById does not.
     */
    private static final String LISTED = ProductColumn.VISIBLE.columnName + " = 1 AND "
            + ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName + " = 1";

    /**
     * Each constant's name must equal the product's JSON field name, because toContentValues and
     * fromCursor loop over all constants and look them up in the JSON tree by that name. A new
     * constant is therefore mapped both ways at once, and the table needs a column of that name.
     */
    public enum ProductColumn {
        TICKET_NAME("ticket_name"),
        TICKET_MATCHING_NAME("ticket_matching_name"),
        TICKET_DESCRIPTION("ticket_description"),
        TICKET_DESCRIPTION_DETAILED("ticket_description_detailed"),
        VU_NAME("vu_name"),
        VU_ROLE("vu_role"),
        SORT_ORDER("sort_order"),
        VISIBLE("visible"),
        SALE_DATE_FROM("sale_date_from"),
        SALE_DATE_TO("sale_date_to"),
        ANONYMOUS("anonymous"),
        IS_UNSALEABLE("is_unsaleable"),
        INSTANTLY_VALIDITY_HINT("instantly_validity_hint"),
        DIVERGENT_PRICE_HINT("divergent_price_hint"),
        PURCHASABLE_VIA_TIMETABLE("purchasable_via_timetable"),
        VISIBLE_IN_PRODUCTLIST("visible_in_productlist"),
        PURCHASE_ONLY_WITH_PRODUCT_VOUCHER("purchase_only_with_product_voucher"),
        EXTERNAL_ID("external_id"),
        PROCESS_CHANGE_RELATION("process_change_relation"),
        STORABLE_AS_FAVORITE("storable_as_favorite"),
        NEEDS_AUTHENTICATION("needs_authentication"),
        SEMESTER_TYPE("semester_type"),
        TOP_SELLER("top_seller"),
        TOP_SELLER_SORT_ORDER("top_seller_sort_order"),
        TOP_SELLER_CATEGORY_NAME("top_seller_category_name"),
        STARTING_PRICE("starting_price"),
        CURRENCY("currency"),
        BLOCKS("blocks"),
        NEEDS_CONTINGENTATION_REQUEST("needs_contingentation_request"),
        MASTER_TYPE("master_type");

        public String columnName;

        ProductColumn(String columnName) {
            this.columnName = columnName;
        }

        /**
         * Only these two columns are parsed back into JSON trees on read; every other text cell
         * becomes a plain string. A new field whose JSON is an object or array would be written as
         * JSON text but read back as a string unless it is listed here.
         */
        boolean isJson() {
            return this == BLOCKS || this == PROCESS_CHANGE_RELATION;
        }
    }

    public ManifestCleaner(Context context, DatabaseProvider provider) {
        super(context, provider);
    }

    /**
     * Builds a new DAO on the shared provider for each call, so it suits one-off lookups.
     */
    public static Product getProduct(Context context, long productId) {
        return new ManifestCleaner(context, DatabaseProvider.getInstance(context)).getProductById(productId);
    }

    @Override
    protected final String getTableName() {
        return "product";
    }

    @Override
    protected final String getKeyColumn() {
        return "product_id";
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, Product product) {
        JsonObject json = GsonHolder.getGson().toJsonTree(product).getAsJsonObject();
        values.put("product_id", product.getId());
        for (ProductColumn column : ProductColumn.values()) {
            JsonElement value = json.get(column.columnName);
            // A field missing from the JSON, or null, becomes SQL NULL, so an update clears any
            // value stored before.
            if (value == null || value.isJsonNull()) {
                values.putNull(column.columnName);
            } else if (!value.isJsonPrimitive()) {
                values.put(column.columnName, value.toString());
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                values.put(column.columnName, value.getAsBoolean() ? 1 : 0);
            } else {
                // Numbers and strings are stored as text, e.g. a price of 12.5 as "12.5".
                values.put(column.columnName, value.getAsString());
            }
        }
        return values;
    }

    private static Product fromCursor(Cursor cursor) {
        JsonObject json = new JsonObject();
        json.addProperty("product_id", cursor.getInt(cursor.getColumnIndex("product_id")));
        for (ProductColumn column : ProductColumn.values()) {
            int index = cursor.getColumnIndex(column.columnName);
            // A NULL cell is left out of the JSON, so Gson leaves that field at its default.
            if (cursor.isNull(index)) {
                continue;
            }
            // Integer cells, such as flags, sort orders and ids, are added as numbers before the
            // column is checked for JSON.
            if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) {
                json.addProperty(column.columnName, cursor.getLong(index));
            } else if (column.isJson()) {
                json.add(column.columnName, JsonParser.parseString(cursor.getString(index)));
            } else {
                json.addProperty(column.columnName, cursor.getString(index));
            }
        }
        return GsonHolder.getGson().fromJson(json, Product.class);
    }

    /**
     * Reads all columns, so that fromCursor finds every ProductColumn. The finally block closes
     * the cursor even when parsing a row throws.
     */
    private List<Product> query(String selection, String[] selectionArgs, String orderBy) {
        List<Product> products = new ArrayList<>();
        Cursor cursor = database.query(getTableName(), null, selection, selectionArgs, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                products.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return products;
    }

    /**
     * Returns the product, listed or not, or null when the catalogue has none with this id.
     */
    public Product getProductById(long productId) {
        // There is no LISTED filter, so hidden products are found too; only the first matching row
        // is returned.
        List<Product> products = query("product_id = ?", new String[]{String.valueOf(productId)}, null);
        return products.isEmpty() ? null : products.get(0);
    }

    /**
     * The product a credit ticket is for.
     */
    public Product getProductForTicket(long productId) {
        return getProductById(productId);
    }

    public List<Product> getProductsByIds(List<Integer> productIds) {
        StringBuilder sb = new StringBuilder("product_id IN (");
        // For the ids [4, 9, 2] the selection is "product_id IN (?,?,?) AND visible = 1 AND
        // visible_in_productlist = 1". Ids with no listed product drop out, and the result follows
        // sort_order, not the order of the ids.
        SqlUtils.appendPlaceholders(sb, productIds.size());
        sb.append(") AND ").append(LISTED);
        String[] args = new String[productIds.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(productIds.get(i));
        }
        return query(sb.toString(), args, ProductColumn.SORT_ORDER.columnName);
    }

    /**
     * The products of the category; for the root category (-98) those in no category.
     */
    public List<Product> getProductsForCategory(int categoryId) {
        // For the root category, the listed products that appear in no category relation are
        // returned.
        if (categoryId == ROOT_CATEGORY) {
            return query(LISTED + " AND product_id NOT IN (SELECT product FROM category_product_relation)", null,
                    ProductColumn.SORT_ORDER.columnName);
        }
        // Otherwise the products are found through the relation table, and the category id is
        // bound as a string argument.
        return query(LISTED + " AND product_id IN (SELECT product FROM category_product_relation WHERE category = ?)",
                new String[]{String.valueOf(categoryId)}, ProductColumn.SORT_ORDER.columnName);
    }

    public List<Product> getProductsByCategory(int categoryId) {
        return getProductsForCategory(categoryId);
    }

    /**
     * The top sellers of the category, or all for the root category (-98), in their top seller
     * order.
     */
    public List<Product> getTopSellers(int categoryId) {
        // For category 5 this becomes "... AND top_seller = 1 AND product_id IN (SELECT ... WHERE
        // category = ?)" with the argument "5". For the root category the argument array stays
        // null.
        String selection = LISTED + " AND " + ProductColumn.TOP_SELLER.columnName + " = 1";
        String[] args = null;
        if (categoryId != ROOT_CATEGORY) {
            selection += " AND product_id IN (SELECT product FROM category_product_relation WHERE category = ?)";
            args = new String[]{String.valueOf(categoryId)};
        }
        return query(selection, args, ProductColumn.TOP_SELLER_SORT_ORDER.columnName);
    }

    /**
     * Removes the catalogue: the products with their category relations, the categories and the
     * product presets.
     */
    public void clean() {
        // The three deletes run in one transaction: without setTransactionSuccessful,
        // endTransaction rolls them back, so a failure leaves the catalogue unchanged.
        database.beginTransaction();
        try {
            database.delete(getTableName(), null, null);
            database.delete("category", null, null);
            database.delete("product_presets", null, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
