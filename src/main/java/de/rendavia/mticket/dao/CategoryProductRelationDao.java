/*
 * Maps rows of category_product_relation, which link one category id to one product id with a
 * level, and uses them to connect categories with products. buildCategoryProductMap combines these
 * links with CategoryDao and ManifestCleaner lookups into an insertion-ordered map from category
 * to products. getCategoryIdsForProduct feeds CategoryDao.getCategoriesForProduct, and
 * deleteInvalidRelations drops links to products not marked visible or to categories that no
 * longer exist. Each query opens its own cursor and closes it in a finally block.
 */
package de.rendavia.mticket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.Category;
import de.rendavia.mticket.model.catalog.CategoryProductRelation;
import de.rendavia.mticket.model.product.Product;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CategoryProductRelationDao extends BaseDao {
    public static final String TAG = "b";

    @Override
    protected final String getTableName() {
        return "category_product_relation";
    }

    @Override
    protected final String getKeyColumn() {
        return "category_product_relation_id";
    }

    @Override
    protected final ContentValues toContentValues(ContentValues contentValues, Object object) {
        CategoryProductRelation categoryProductRelation = (CategoryProductRelation) object;
        if (categoryProductRelation.getId() >= 0) {
            contentValues.put("category_product_relation_id", Integer.valueOf(categoryProductRelation.getId()));
        }
        contentValues.put("category", Integer.valueOf(categoryProductRelation.getCategory()));
        contentValues.put("product", Integer.valueOf(categoryProductRelation.getProduct()));
        contentValues.put("level", Integer.valueOf(categoryProductRelation.getLevel()));
        return contentValues;
    }

    public CategoryProductRelationDao(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    /**
     * Same as buildCategoryProductMap with the parentless products group included whenever the id
     * allows it.
     */
    public final LinkedHashMap<Category, List<Product>> getCategoryProductsMap(int categoryId) {
        return buildCategoryProductMap(categoryId, true);
    }

    /**
     * Builds the map in display order. For -98 or -99, the parentless products come first under a
     * pseudo category. After that, a leaf category lists its own products, and a category with
     * children gets one entry per child. Categories whose product list is empty are left out, so
     * the result can be empty.
     */
    public final LinkedHashMap<Category, List<Product>> buildCategoryProductMap(int categoryId, boolean includeTopLevelProducts) {
        LinkedHashMap<Category, List<Product>> linkedHashMap = new LinkedHashMap<>();
        // Both helpers are created fresh on each call with this DAO's context and provider.
        CategoryDao categoryDao = new CategoryDao(this.appContext, this.provider);
        ManifestCleaner manifestCleaner = new ManifestCleaner(this.appContext, this.provider);
        List<Product> list;
        // The pseudo id -99 is not a real parent, so it is turned back into -98 when asking for
        // parentless products.
        if (categoryId == -99) {
            list = manifestCleaner.getProductsForCategory(-98);
        } else {
            list = manifestCleaner.getProductsForCategory(categoryId);
        }
        // products without category are grouped under a pseudo category with id -99
        if (includeTopLevelProducts && list.size() > 0 && (categoryId == -98 || categoryId == -99)) {
            // The pseudo category gets id and sort -99 and borrows its name from the first
            // product. The size check above guarantees that list.get(0) exists.
            Category category = new Category();
            category.setId(-99);
            category.setSort(-99);
            category.setName(list.get(0).getCategoryName());
            linkedHashMap.put(category, list);
        }
        // With no children the category is a leaf, and its own products are listed under itself.
        // For -99 the child query compares category_parent = -99 instead of using IS NULL.
        if (categoryDao.getChildCategories(categoryId, false).size() == 0) {
            Category categoryById = categoryDao.getCategoryById(categoryId);
            if (categoryById != null) {
                List<Product> productsByIds = manifestCleaner.getProductsByIds(getProductIdsForCategory(categoryById.getId()));
                if (productsByIds.size() > 0) {
                    linkedHashMap.put(categoryById, productsByIds);
                }
            }
        } else {
            // Example: category 5 with children 8 and 9, where only 9 has products, yields a
            // single entry for 9 (after the pseudo entry when 5 is -98 or -99).
            for (Category category2 : categoryDao.getChildCategories(categoryId, false)) {
                List<Product> productsByIds2 = manifestCleaner.getProductsByIds(getProductIdsForCategory(category2.getId()));
                if (productsByIds2.size() > 0) {
                    linkedHashMap.put(category2, productsByIds2);
                }
            }
        }
        return linkedHashMap;
    }

    /**
     * Returns the category ids linked to the product, highest level first, or an empty list when
     * there are none.
     */
    public final List<Integer> getCategoryIdsForProduct(int productId) {
        Cursor cursor = null;
        try {
            cursor = this.database.query("category_product_relation", new String[]{"category"}, "product = ".concat(String.valueOf(productId)), null, null, null, "level DESC");
            ArrayList<Integer> arrayList = new ArrayList<>();
            while (cursor.moveToNext()) {
                arrayList.add(Integer.valueOf(cursor.getInt(0)));
            }
            return arrayList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * No ORDER BY is given, so products come back in whatever order SQLite returns them.
     */
    private List<Integer> getProductIdsForCategory(int categoryId) {
        Cursor cursor = null;
        try {
            cursor = this.database.query("category_product_relation", new String[]{"product"}, "category = ".concat(String.valueOf(categoryId)), null, null, null, null);
            ArrayList<Integer> arrayList = new ArrayList<>();
            while (cursor.moveToNext()) {
                arrayList.add(Integer.valueOf(cursor.getInt(0)));
            }
            return arrayList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final int deleteInvalidRelations() {
        Cursor cursor = null;
        try {
            // A relation is removed when its product is missing from product, or is present but
            // without the visible column equal to 1, or when its category id is missing from
            // category. The visible column name comes from ManifestCleaner.ProductColumn.VISIBLE.
            cursor = this.database.rawQuery("DELETE FROM category_product_relation WHERE product NOT IN (SELECT product_id FROM product WHERE " + ManifestCleaner.ProductColumn.VISIBLE.columnName + "= 1) OR category NOT IN (SELECT category_id FROM category)", null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
