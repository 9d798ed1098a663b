/*
 * Maps rows of "ticket_meta" to BaseTicketMeta objects and back. readTicketMeta reads every column
 * through null- and absence-tolerant helpers, so the same code also reads older tables that lack
 * some columns. toContentValues writes the full row, including the composite meta id. Flags go
 * through getFlag and times through getLong, so 0/1 and epoch milliseconds are the only encodings
 * the two directions must agree on.
 */
package de.rendavia.mticket.dao.ticket;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

/**
 * Columns of the "ticket_meta" table and the mapping of a row to a {@link BaseTicketMeta}. The
 * parameters are stored as JSON, flags as 0 or 1 and times as milliseconds since the epoch.
 */
public final class TicketMetaDao {

    /**
     * Each constant's columnName is the SQL name used both when reading and when writing.
     */
    public enum TicketMetaColumn {
        META_ID("meta_id"),
        PURCHASE_ID("purchase_id"),
        BACKEND_KEY("backend_key"),
        TITLE("title"),
        DESCRIPTION("description"),
        ANONYMOUS("anonymous"),
        CUSTOMER_CODE("customer_code"),
        VU_NAME("vu_name"),
        VU_ROLE("vu_role"),
        VALIDITY_BEGIN("validity_begin"),
        VALIDITY_END("validity_end"),
        DISPLAY_VALID_END("display_valid_end"),
        DISPLAY_TICKET_TEMPLATE_END("display_ticket_template_end"),
        VALID_DATETIME_STRING("valid_datetime_string"),
        HAS_TEMPLATE("has_template"),
        PURCHASE_DATETIME("purchase_datetime"),
        DISTRIBUTION_METHOD("distribution_method"),
        PARAMETERS("parameters"),
        MASTER_TYPE("master_type"),
        PRICE("price"),
        VAT("vat"),
        CURRENCY("currency"),
        DEVICE_IDENTIFIER("device_identifier"),
        /** Only in the ticket table of versions before 14. */
        AZTEC_CONTENT("aztec_content");

        public String columnName;

        TicketMetaColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    private TicketMetaDao() {
    }

    /**
     * Reads the current row. Columns the cursor lacks, as in a table of an older version, stay
     * unset.
     */
    public static BaseTicketMeta readTicketMeta(Cursor cursor) {
        // META_ID is not read back; it is derived again from purchase id and backend key whenever
        // the meta is written.
        BaseTicketMeta meta = new BaseTicketMeta();
        meta.setPurchaseId(getString(cursor, TicketMetaColumn.PURCHASE_ID));
        meta.setBackendKey(getString(cursor, TicketMetaColumn.BACKEND_KEY));
        meta.setTitle(getString(cursor, TicketMetaColumn.TITLE));
        meta.setDescription(getString(cursor, TicketMetaColumn.DESCRIPTION));
        meta.setAnonymous(getFlag(cursor, TicketMetaColumn.ANONYMOUS));
        meta.setCustomerCode(getString(cursor, TicketMetaColumn.CUSTOMER_CODE));
        meta.setVuName(getString(cursor, TicketMetaColumn.VU_NAME));
        meta.setVuRole(getString(cursor, TicketMetaColumn.VU_ROLE));
        // A missing or NULL validity begin becomes 0, as the setter takes a primitive; validity
        // end and purchase time get the same treatment below.
        Long begin = getLong(cursor, TicketMetaColumn.VALIDITY_BEGIN);
        meta.setValidityBegin(begin != null ? begin : 0);
        Long end = getLong(cursor, TicketMetaColumn.VALIDITY_END);
        meta.setValidityEnd(end != null ? end : 0);
        // The display ends stay null when absent, unlike the validity times.
        meta.setDisplayValidEnd(getLong(cursor, TicketMetaColumn.DISPLAY_VALID_END));
        meta.setDisplayTicketTemplateEnd(getLong(cursor, TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END));
        meta.setValidDatetimeString(getString(cursor, TicketMetaColumn.VALID_DATETIME_STRING));
        meta.setTemplate(getFlag(cursor, TicketMetaColumn.HAS_TEMPLATE));
        Long purchased = getLong(cursor, TicketMetaColumn.PURCHASE_DATETIME);
        meta.setPurchaseDatetime(purchased != null ? purchased : 0);
        meta.setDistributionMethod(getString(cursor, TicketMetaColumn.DISTRIBUTION_METHOD));
        // Parameters are parsed from JSON only when the column holds text; otherwise they stay
        // unset rather than being parsed from null.
        String parameters = getString(cursor, TicketMetaColumn.PARAMETERS);
        if (parameters != null) {
            meta.setParameters(GsonHolder.getGson().fromJson(parameters, CartItemInfo.class));
        }
        meta.setMasterType(getString(cursor, TicketMetaColumn.MASTER_TYPE));
        meta.setPrice(getString(cursor, TicketMetaColumn.PRICE));
        meta.setVat(getString(cursor, TicketMetaColumn.VAT));
        meta.setCurrency(getString(cursor, TicketMetaColumn.CURRENCY));
        meta.setDeviceIdentifier(getString(cursor, TicketMetaColumn.DEVICE_IDENTIFIER));
        return meta;
    }

    /**
     * The row of a meta. Its id is purchase id, underscore, backend key, as the upgrade to
     * version 14 built it.
     */
    public static ContentValues toContentValues(ContentValues values, BaseTicketMeta meta) {
        // For purchase id "P17" and backend key "main" the id is "P17_main"; a null part appears
        // as the text "null".
        values.put(TicketMetaColumn.META_ID.columnName, meta.getPurchaseId() + "_" + meta.getBackendKey());
        values.put(TicketMetaColumn.PURCHASE_ID.columnName, meta.getPurchaseId());
        values.put(TicketMetaColumn.BACKEND_KEY.columnName, meta.getBackendKey());
        values.put(TicketMetaColumn.TITLE.columnName, meta.getTitle());
        values.put(TicketMetaColumn.DESCRIPTION.columnName, meta.getDescription());
        // Flags are stored as 1 or 0, which getFlag reads back as true for any non-zero value.
        values.put(TicketMetaColumn.ANONYMOUS.columnName, meta.isAnonymous() ? 1 : 0);
        values.put(TicketMetaColumn.CUSTOMER_CODE.columnName, meta.getCustomerCode());
        values.put(TicketMetaColumn.VU_NAME.columnName, meta.getVuName());
        values.put(TicketMetaColumn.VU_ROLE.columnName, meta.getVuRole());
        values.put(TicketMetaColumn.VALIDITY_BEGIN.columnName, meta.getValidityBegin());
        values.put(TicketMetaColumn.VALIDITY_END.columnName, meta.getValidityEnd());
        values.put(TicketMetaColumn.DISPLAY_VALID_END.columnName, meta.getDisplayValidEnd());
        values.put(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName, meta.getDisplayTicketTemplateEnd());
        values.put(TicketMetaColumn.VALID_DATETIME_STRING.columnName, meta.getValidDatetimeString());
        values.put(TicketMetaColumn.HAS_TEMPLATE.columnName, meta.hasTemplate() ? 1 : 0);
        values.put(TicketMetaColumn.PURCHASE_DATETIME.columnName, meta.getPurchaseDatetime());
        values.put(TicketMetaColumn.DISTRIBUTION_METHOD.columnName, meta.getDistributionMethod());
        // Null parameters are stored as SQL NULL rather than serialised, which keeps the read
        // side's null check working.
        values.put(TicketMetaColumn.PARAMETERS.columnName,
                meta.getParameters() != null ? GsonHolder.getGson().toJson(meta.getParameters()) : null);
        values.put(TicketMetaColumn.MASTER_TYPE.columnName, meta.getMasterType());
        values.put(TicketMetaColumn.PRICE.columnName, meta.getPrice());
        values.put(TicketMetaColumn.VAT.columnName, meta.getVat());
        values.put(TicketMetaColumn.CURRENCY.columnName, meta.getCurrency());
        values.put(TicketMetaColumn.DEVICE_IDENTIFIER.columnName, meta.getDeviceIdentifier());
        return values;
    }

    /**
     * getColumnIndex returns -1 for a column the cursor lacks, so an older table yields null
     * instead of an error.
     */
    private static String getString(Cursor cursor, TicketMetaColumn column) {
        int index = cursor.getColumnIndex(column.columnName);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Both NULL and an absent column read as false.
     */
    private static boolean getFlag(Cursor cursor, TicketMetaColumn column) {
        Long value = getLong(cursor, column);
        return value != null && value != 0;
    }

    /**
     * Returns null for an absent or NULL column, so callers can choose their own default.
     */
    private static Long getLong(Cursor cursor, TicketMetaColumn column) {
        int index = cursor.getColumnIndex(column.columnName);
        return index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }
}
