/*
 * Stores personal top sellers in the personal_top_seller table, scoped to a backend key, and gives
 * this table a position column through SortableDao. Each row carries a customer code, a name, a
 * ticket description, a product id, the cart parameters as JSON, a hash of those parameters and a
 * weight. toContentValues writes the parameters as JSON with the shared Gson instance, and
 * fromCursor reads them back as a CartItemInfo. The hash lets getPersonalTopSellerByHash find an
 * existing entry for the same parameters. getPersonalTopSellers returns up to three entries of the
 * current backend with the highest weight. Changes are announced with sendChangeBroadcast, which
 * sends a local broadcast with CHANGE_ACTION.
 */
package de.rendavia.mticket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SortableDao;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.product.PersonalTopSeller;

import java.util.ArrayList;

public class PersonalTopSellerDao extends SortableDao {
    private static final String TAG = "d";
    public static final String idColumn = PersonalTopSellerColumn.PERSONAL_TOP_SELLER_ID.columnName;
    /**
     * Built from the fully qualified class name, giving
     * "de.rendavia.mticket.dao.PersonalTopSellerDao.CHANGE".
     */
    public static final String CHANGE_ACTION = PersonalTopSellerDao.class.getName() + ".CHANGE";

    /**
     * Each constant holds one SQL column name; PERSONAL_TOP_SELLER_ORDER doubles as the position
     * column.
     */
    public enum PersonalTopSellerColumn {
        PERSONAL_TOP_SELLER_ID("personal_top_seller_id"),
        BACKEND_KEY("backend_key"),
        CUSTOMER_CODE("customer_code"),
        PERSONAL_TOP_SELLER_ORDER("personal_top_seller_order"),
        PERSONAL_TOP_SELLER_NAME("personal_top_seller_name"),
        PERSONAL_TOP_SELLER_TICKET_DESCRIPTION("personal_top_seller_ticket_description"),
        PERSONAL_TOP_SELLER_PRODUCT_ID("personal_top_seller_product_id"),
        PERSONAL_TOP_SELLER_PARAMETERS("personal_top_seller_parameters"),
        PERSONAL_TOP_SELLER_PARAMETERS_HASH("personal_top_seller_parameters_hash"),
        PERSONAL_TOP_SELLER_WEIGHT("personal_top_seller_weight");
        
        public String columnName;

        private PersonalTopSellerColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    @Override
    protected final String getTableName() {
        return "personal_top_seller";
    }

    @Override
    protected final String getKeyColumn() {
        return idColumn;
    }

    @Override
    protected final String getPositionColumn() {
        return PersonalTopSellerColumn.PERSONAL_TOP_SELLER_ORDER.columnName;
    }

    @Override
    protected final ContentValues toContentValues(ContentValues contentValues, Object object) {
        PersonalTopSeller personalTopSeller = (PersonalTopSeller) object;
        if (personalTopSeller.getId() >= 0) {
            contentValues.put(idColumn, Integer.valueOf(personalTopSeller.getId()));
        }
        contentValues.put(PersonalTopSellerColumn.BACKEND_KEY.columnName, personalTopSeller.getBackendKey());
        contentValues.put(PersonalTopSellerColumn.CUSTOMER_CODE.columnName, personalTopSeller.getCustomerCode());
        contentValues.put(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_NAME.columnName, personalTopSeller.getName());
        contentValues.put(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.columnName, personalTopSeller.getTicketDescription());
        contentValues.put(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_PRODUCT_ID.columnName, Integer.valueOf(personalTopSeller.getProductId()));
        // Gson turns a null parameters object into the text "null", which fromJson in fromCursor
        // turns back into null.
        contentValues.put(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS.columnName, GsonHolder.getGson().toJson(personalTopSeller.getParameters()));
        contentValues.put(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS_HASH.columnName, personalTopSeller.getParametersHash());
        // The weight is read back with getString in fromCursor.
        contentValues.put(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_WEIGHT.columnName, personalTopSeller.getWeight());
        return contentValues;
    }

    @Override
    protected final String getIdOf(Object object) {
        PersonalTopSeller personalTopSeller = (PersonalTopSeller) object;
        return personalTopSeller != null ? String.valueOf(personalTopSeller.getId()) : "-1";
    }

    @Override
    protected final int getNextPosition() {
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT MAX(" + PersonalTopSellerColumn.PERSONAL_TOP_SELLER_ORDER.columnName + ") AS max_order FROM personal_top_seller WHERE " + PersonalTopSellerColumn.BACKEND_KEY.columnName + " = ?", new String[]{BackendConfig.getCurrent().getBackendKey()});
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
     * null projection. The order column is not read back.
     */
    private static PersonalTopSeller fromCursor(Cursor cursor) {
        PersonalTopSeller personalTopSeller = new PersonalTopSeller();
        personalTopSeller.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
        personalTopSeller.setBackendKey(cursor.getString(cursor.getColumnIndex(PersonalTopSellerColumn.BACKEND_KEY.columnName)));
        personalTopSeller.setCustomerCode(cursor.getString(cursor.getColumnIndex(PersonalTopSellerColumn.CUSTOMER_CODE.columnName)));
        personalTopSeller.setName(cursor.getString(cursor.getColumnIndex(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_NAME.columnName)));
        personalTopSeller.setTicketDescription(cursor.getString(cursor.getColumnIndex(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.columnName)));
        personalTopSeller.setProductId(cursor.getInt(cursor.getColumnIndex(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_PRODUCT_ID.columnName)));
        // The JSON text is parsed back into a CartItemInfo, the same shape that toContentValues
        // serialized.
        personalTopSeller.setParameters(GsonHolder.getGson().fromJson(cursor.getString(cursor.getColumnIndex(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS.columnName)), CartItemInfo.class));
        personalTopSeller.setParametersHash(cursor.getString(cursor.getColumnIndex(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS_HASH.columnName)));
        personalTopSeller.setWeight(cursor.getString(cursor.getColumnIndex(PersonalTopSellerColumn.PERSONAL_TOP_SELLER_WEIGHT.columnName)));
        return personalTopSeller;
    }

    public PersonalTopSellerDao(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    /**
     * Returns the first entry of the current backend whose parameters hash equals the given one,
     * or null. The cursor is closed after the single read.
     */
    public final PersonalTopSeller getPersonalTopSellerByHash(String hash) {
        PersonalTopSeller personalTopSeller;
        Cursor query = this.database.query("personal_top_seller", null, PersonalTopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS_HASH.columnName + " = ? AND " + PersonalTopSellerColumn.BACKEND_KEY.columnName + " = ?", new String[]{hash, BackendConfig.getCurrent().getBackendKey()}, null, null, null);
        if (query.moveToFirst()) {
            personalTopSeller = fromCursor(query);
        } else {
            personalTopSeller = null;
        }
        query.close();
        return personalTopSeller;
    }

    public final ArrayList<PersonalTopSeller> getPersonalTopSellers() {
        Cursor cursor = null;
        try {
            // The limit is carried inside the ORDER BY text, so the query ends in "DESC limit 3"
            // and returns at most three rows. Entries of other backends are never returned.
            cursor = this.database.query("personal_top_seller", null, PersonalTopSellerColumn.BACKEND_KEY.columnName + " = ?", new String[]{BackendConfig.getCurrent().getBackendKey()}, null, null, PersonalTopSellerColumn.PERSONAL_TOP_SELLER_WEIGHT.columnName + " DESC limit 3");
            ArrayList<PersonalTopSeller> arrayList = new ArrayList<>();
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
     * The broadcast stays inside this app's process and reaches only receivers registered on
     * LocalBroadcastManager for CHANGE_ACTION.
     */
    public static void sendChangeBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CHANGE_ACTION));
    }
}
