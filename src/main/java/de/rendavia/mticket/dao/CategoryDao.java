/*
 * Maps rows of the category table to Category objects and back, and looks categories up by
 * product, by parent and by id. toContentValues and fromCursor are the two halves of that mapping,
 * and both treat -98 in the model as a NULL category_parent in the table. getCategoriesForProduct
 * first asks the CategoryProductRelationDao built in the constructor for a product's category ids,
 * then loads those rows in one IN query. Each query method closes its cursor in a finally block.
 */
package de.rendavia.mticket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.Category;
import de.rendavia.mticket.dao.SqlUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryDao extends BaseDao {
    public static final String TAG = "a";
    /**
     * Built in the constructor with this DAO's context and provider; it supplies the category ids
     * used by getCategoriesForProduct.
     */
    private final CategoryProductRelationDao relationDao;

    @Override
    protected final String getTableName() {
        return "category";
    }

    @Override
    protected final String getKeyColumn() {
        return "category_id";
    }

    @Override
    protected final ContentValues toContentValues(ContentValues contentValues, Object object) {
        Category category = (Category) object;
        if (category.getId() >= 0) {
            contentValues.put("category_id", Integer.valueOf(category.getId()));
        }
        contentValues.put("category_name", category.getName());
        contentValues.put("category_sort", Integer.valueOf(category.getSort()));
        // -98 marks a category without parent
        if (category.getParent() == -98) {
            // Storing NULL instead of -98 is what lets getChildCategories find root categories
            // with IS NULL.
            contentValues.putNull("category_parent");
        } else {
            contentValues.put("category_parent", Integer.valueOf(category.getParent()));
        }
        contentValues.put("category_level", Integer.valueOf(category.getLevel()));
        contentValues.put("category_depth", Integer.valueOf(category.getDepth()));
        return contentValues;
    }

    /**
     * Reads the current row. The cursor must contain all six category columns. A NULL
     * category_parent is mapped back to -98 here.
     */
    private static Category fromCursor(Cursor cursor) {
        Category category = new Category();
        category.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
        category.setName(cursor.getString(cursor.getColumnIndex("category_name")));
        category.setSort(cursor.getInt(cursor.getColumnIndex("category_sort")));
        category.setParent(cursor.isNull(cursor.getColumnIndex("category_parent")) ? -98 : cursor.getInt(cursor.getColumnIndex("category_parent")));
        category.setLevel(cursor.getInt(cursor.getColumnIndex("category_level")));
        category.setDepth(cursor.getInt(cursor.getColumnIndex("category_depth")));
        return category;
    }

    public CategoryDao(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
        // appContext is read after super(...) has run, so the relation DAO gets the same context
        // and provider as this one.
        this.relationDao = new CategoryProductRelationDao(this.appContext, databaseProvider);
    }

    /**
     * Returns the product's categories with the highest category_level first, or a new empty list
     * when the product has no relations.
     */
    public final List<Category> getCategoriesForProduct(int productId) {
        List<Integer> categoryIdsForProduct = this.relationDao.getCategoryIdsForProduct(productId);
        // Returning early also means the query below is never built with an empty IN list.
        if (categoryIdsForProduct.size() <= 0) {
            return new ArrayList<>();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("category_id IN (");
        // The number of placeholders has to match selectionArgs, which gets one string per id in
        // the loop below.
        SqlUtils.appendPlaceholders(sb, categoryIdsForProduct.size());
        sb.append(")");
        String[] selectionArgs = new String[categoryIdsForProduct.size()];
        for (int index = 0; index < categoryIdsForProduct.size(); index++) {
            selectionArgs[index] = categoryIdsForProduct.get(index).toString();
        }
        Cursor cursor = null;
        try {
            // Rows are ordered by the category's own level, not by the relation order. If the
            // relation table lists the same category twice, IN still matches that row once, so the
            // result can be shorter than the id list.
            cursor = this.database.query("category", null, sb.toString(), selectionArgs, null, null, "category_level DESC");
            ArrayList<Category> arrayList = new ArrayList<>(categoryIdsForProduct.size());
            while (cursor.moveToNext()) {
                arrayList.add(fromCursor(cursor));
            }
            return arrayList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the children of parentId ordered by category_sort. A parentId of -98 selects root
     * categories with IS NULL, because "= NULL" never matches in SQL. Example: parentId 5 with
     * onlyWithDepth true gives "category_parent = 5 AND category_depth >= 1".
     */
    public final List<Category> getChildCategories(int parentId, boolean onlyWithDepth) {
        String selection = parentId == -98 ? "category_parent IS NULL" : "category_parent = ".concat(String.valueOf(parentId));
        if (onlyWithDepth) {
            selection = selection + " AND category_depth >= 1";
        }
        Cursor cursor = null;
        try {
            cursor = this.database.query("category", null, selection, null, null, null, "category_sort");
            ArrayList<Category> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                arrayList.add(fromCursor(cursor));
            }
            return arrayList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no row has this id; if several rows matched, the one with the lowest
     * category_sort would be returned.
     */
    public final Category getCategoryById(int categoryId) {
        Cursor cursor = null;
        try {
            cursor = this.database.query("category", null, "category_id = ".concat(String.valueOf(categoryId)), null, null, null, "category_sort");
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                arrayList.add(fromCursor(cursor));
            }
            if (arrayList.isEmpty()) {
                return null;
            }
            return (Category) arrayList.get(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
