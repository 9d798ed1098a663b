/*
 * Stores user favorites in the favorite table and gives this table a position column
 * (favorite_order) through SortableDao. Every column name comes from the FavoriteColumn enum, so
 * queries, toContentValues and fromCursor share one naming. All reads and deletes except
 * getFavoriteById filter on the backend key from BackendConfig.getCurrent(). Rows of other
 * backends stay in the table but are not seen by these methods. Callers announce changes with
 * sendChangeBroadcast, which sends a local broadcast with CHANGE_ACTION.
 */
package de.rendavia.mticket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SortableDao;
import de.rendavia.mticket.model.product.Favorite;

import java.util.ArrayList;

public class FavoriteDao extends SortableDao {
    private static final String TAG = "c";
    public static final String idColumn = FavoriteColumn.FAVORITE_ID.columnName;
    /**
     * Built from the fully qualified class name, giving
     * "de.rendavia.mticket.dao.FavoriteDao.CHANGE".
     */
    public static final String CHANGE_ACTION = FavoriteDao.class.getName() + ".CHANGE";

    /**
     * Each constant holds one SQL column name of the favorite table; FAVORITE_ORDER doubles as the
     * position column returned by getPositionColumn.
     */
    public enum FavoriteColumn {
        FAVORITE_ID("favorite_id"),
        BACKEND_KEY("backend_key"),
        FAVORITE_ORDER("favorite_order"),
        FAVORITE_NAME("favorite_name"),
        FAVORITE_PRODUCT_ID("favorite_product_id"),
        PRODUCT_REF("product_ref"),
        PRODUCT_PATH("product_path"),
        FAVORITE_FIELD_VALUES("favorite_field_values"),
        FAVORITE_FIELD_SUMMARY("favorite_field_summary");
        
        public String columnName;

        private FavoriteColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    @Override
    protected final String getTableName() {
        return "favorite";
    }

    @Override
    protected final String getKeyColumn() {
        return idColumn;
    }

    @Override
    protected final String getPositionColumn() {
        return FavoriteColumn.FAVORITE_ORDER.columnName;
    }

    @Override
    protected final ContentValues toContentValues(ContentValues contentValues, Object object) {
        Favorite favorite = (Favorite) object;
        if (favorite.getId() >= 0) {
            contentValues.put(idColumn, Integer.valueOf(favorite.getId()));
        }
        contentValues.put(FavoriteColumn.BACKEND_KEY.columnName, favorite.getBackendKey());
        contentValues.put(FavoriteColumn.FAVORITE_NAME.columnName, favorite.getName());
        contentValues.put(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName, Integer.valueOf(favorite.getProductId()));
        contentValues.put(FavoriteColumn.PRODUCT_REF.columnName, favorite.getProductRef());
        contentValues.put(FavoriteColumn.PRODUCT_PATH.columnName, favorite.getProductPath());
        contentValues.put(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName, favorite.getFieldValues());
        contentValues.put(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName, favorite.getFieldSummary());
        return contentValues;
    }

    @Override
    protected final String getIdOf(Object object) {
        Favorite favorite = (Favorite) object;
        return favorite != null ? String.valueOf(favorite.getId()) : "-1";
    }

    @Override
    protected final int getNextPosition() {
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT MAX(" + FavoriteColumn.FAVORITE_ORDER.columnName + ") AS max_order FROM favorite WHERE " + FavoriteColumn.BACKEND_KEY.columnName + " = ?", new String[]{BackendConfig.getCurrent().getBackendKey()});
            if (cursor.moveToFirst()) {
                cursor.getInt(cursor.getColumnIndex("max_order"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * The cursor must contain every column read here, which the queries below ensure by passing a
     * null projection. favorite_order is not read back into the Favorite.
     */
    private static Favorite fromCursor(Cursor cursor) {
        Favorite favorite = new Favorite();
        favorite.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
        favorite.setBackendKey(cursor.getString(cursor.getColumnIndex(FavoriteColumn.BACKEND_KEY.columnName)));
        favorite.setName(cursor.getString(cursor.getColumnIndex(FavoriteColumn.FAVORITE_NAME.columnName)));
        favorite.setProductId(cursor.getInt(cursor.getColumnIndex(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName)));
        favorite.setProductRef(cursor.getString(cursor.getColumnIndex(FavoriteColumn.PRODUCT_REF.columnName)));
        favorite.setProductPath(cursor.getString(cursor.getColumnIndex(FavoriteColumn.PRODUCT_PATH.columnName)));
        favorite.setFieldValues(cursor.getString(cursor.getColumnIndex(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName)));
        favorite.setFieldSummary(cursor.getString(cursor.getColumnIndex(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName)));
        return favorite;
    }

    public FavoriteDao(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    /**
     * Checks names only within the current backend, so the same name stored under another backend
     * key does not count as taken. Both values are bound as arguments, so a name containing quotes
     * needs no escaping.
     */
    public final boolean isFavoriteNameTaken(String name) {
        Cursor cursor = null;
        try {
            cursor = this.database.query("favorite", new String[]{idColumn}, FavoriteColumn.FAVORITE_NAME.columnName + " = ? AND " + FavoriteColumn.BACKEND_KEY.columnName + " = ?", new String[]{name, BackendConfig.getCurrent().getBackendKey()}, null, null, null);
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the current backend's favorites sorted by favorite_order ascending, or an empty list
     * when there are none.
     */
    public final ArrayList<Favorite> getAllFavorites() {
        Cursor cursor = null;
        try {
            cursor = this.database.query("favorite", null, FavoriteColumn.BACKEND_KEY.columnName + " = ?", new String[]{BackendConfig.getCurrent().getBackendKey()}, null, null, FavoriteColumn.FAVORITE_ORDER.columnName + " ASC");
            ArrayList<Favorite> arrayList = new ArrayList<>();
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
     * Looks up by id alone, without the backend key filter, with a limit of "1". Returns null when
     * no row has this id.
     */
    public final Favorite getFavoriteById(long id) {
        Cursor cursor = null;
        try {
            cursor = this.database.query("favorite", null, FavoriteColumn.FAVORITE_ID.columnName + " == " + id, null, null, null, null, "1");
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final int deleteUnavailableFavorites() {
        Cursor cursor = null;
        try {
            // Removes the current backend's favorites whose product id is missing from the product
            // table, or present but with a visible column that SQLite does not treat as true.
            // Unlike the relation cleanup, any nonzero value counts as visible here.
            cursor = this.database.rawQuery("DELETE FROM favorite WHERE " + FavoriteColumn.BACKEND_KEY.columnName + " = ? AND " + FavoriteColumn.FAVORITE_PRODUCT_ID.columnName + " NOT IN (SELECT product_id FROM product WHERE " + ManifestCleaner.ProductColumn.VISIBLE.columnName + ")", new String[]{BackendConfig.getCurrent().getBackendKey()});
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The broadcast stays inside this app's process and reaches only receivers registered on
     * LocalBroadcastManager for CHANGE_ACTION.
     */
    public static void sendChangeBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CHANGE_ACTION));
    }
}
