/*
 * Maps Ticket objects to rows of the "ticket" table and back, filling in the table name, key
 * column and row conversion that the EntityDao base class asks for through its overrides. Apart
 * from clearTable, the queries pick rows by a purchase id together with a backend key.
 * deleteTemplates blanks the template columns inside one transaction. deleteByPurchaseIds and
 * clearTable delete rows in bulk. clearAztecContent blanks one column, and findTicket reads a
 * single row back into a Ticket with the same TicketColumn names used for writing.
 */
package de.rendavia.mticket.ticketstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.dao.SqlUtils;
import de.rendavia.mticket.dao.ticket.TicketMetaDao.TicketMetaColumn;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.EntityDao;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;

import java.util.ArrayList;
import java.util.List;

public class TicketDao extends EntityDao {
    /**
     * Assigned in the static block at the end of the class from TICKET_ID, and returned by
     * getKeyColumn as the table's key column.
     */
    public static final String ID_COLUMN;
    protected static final String TAG = "b";

    /**
     * Column names of the ticket table; toContentValues writes through these names and findTicket
     * reads through them, so a renamed column changes both paths at once.
     */
    public enum TicketColumn {
        TICKET_ID("ticket_id"),
        PURCHASE_ID("purchase_id"),
        BACKEND_KEY("backend_key"),
        META("meta"),
        META_SIGNATURE("meta_signature"),
        TEMPLATE("template"),
        TEMPLATE_SIGNATURE("template_signature"),
        CERTIFICATE("certificate"),
        AZTEC_CONTENT("aztec_content");
        
        public String columnName;

        TicketColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    @Override // de.rendavia.mticket.database.EntityDao
    protected final String getKeyColumn() {
        return ID_COLUMN;
    }

    @Override // de.rendavia.mticket.database.EntityDao
    protected final String getTableName() {
        return "ticket";
    }

    @Override // de.rendavia.mticket.database.EntityDao
    protected final ContentValues toContentValues(ContentValues contentValues, Object obj) {
        Ticket ticket = (Ticket) obj;
        contentValues.put(TicketColumn.TICKET_ID.columnName, ticket.getTicketId());
        contentValues.put(TicketColumn.PURCHASE_ID.columnName, ticket.getPurchaseId());
        contentValues.put(TicketColumn.BACKEND_KEY.columnName, ticket.getBackendKey());
        contentValues.put(TicketColumn.META.columnName, ticket.getMeta());
        contentValues.put(TicketColumn.META_SIGNATURE.columnName, ticket.getMetaSignature());
        contentValues.put(TicketColumn.TEMPLATE.columnName, ticket.getTemplate());
        contentValues.put(TicketColumn.TEMPLATE_SIGNATURE.columnName, ticket.getTemplateSignature());
        contentValues.put(TicketColumn.CERTIFICATE.columnName, ticket.getCertificate());
        contentValues.put(TicketColumn.AZTEC_CONTENT.columnName, ticket.getAztecContent());
        return contentValues;
    }

    public TicketDao(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    /**
     * Does not delete rows: for each meta it sets template and template_signature to NULL on the
     * rows matching its backend key and purchase id, and returns the total number of rows updated.
     * A null list returns 0 without touching the database.
     */
    public final int deleteTemplates(List<BaseTicketMeta> metas) {
        if (metas == null) {
            return 0;
        }
        // All updates run in one transaction, so either every meta's templates are cleared or none
        // are.
        this.database.beginTransaction();
        int i = 0;
        try {
            for (BaseTicketMeta baseTicketMeta : metas) {
                String purchaseId = baseTicketMeta.getPurchaseId();
                String backendKey = baseTicketMeta.getBackendKey();
                // Metas without a purchase id are skipped and add nothing to the count.
                if (purchaseId == null) {
                    i += 0;
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.putNull(TicketColumn.TEMPLATE.columnName);
                    contentValues.putNull(TicketColumn.TEMPLATE_SIGNATURE.columnName);
                    StringBuilder sb = new StringBuilder();
                    sb.append(TicketColumn.BACKEND_KEY.columnName);
                    sb.append(" = ? AND ");
                    sb.append(TicketColumn.PURCHASE_ID.columnName);
                    sb.append(" = ?");
                    i += this.database.update("ticket", contentValues, sb.toString(), new String[]{backendKey, purchaseId});
                }
            }
            // Marked successful only after the whole loop; endTransaction in finally commits in
            // that case and rolls back after an exception.
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            LogCat.e(TAG, e.getClass().getSimpleName() + " in deleteTemplates(List<BaseTicketMeta>): " + e.getMessage());
            // The updates were rolled back, so the reported count is reset to 0; the exception is
            // logged, not rethrown.
            i = 0;
        } finally {
            this.database.endTransaction();
        }
        return i;
    }

    /**
     * list must not be null because size() is called on it; an empty list returns 0 without
     * running a query. Deletes rows for backend key str whose purchase id is in list, and returns
     * the number of rows deleted.
     */
    public final int deleteByPurchaseIds(List<String> list, String str) {
        if (list.size() <= 0) {
            return 0;
        }
        // The bind arguments must follow placeholder order: the backend key first, then the
        // purchase ids; e.g. list ["p1","p2"] with str "k" gives ["k","p1","p2"]. The capacity is
        // list.size() + 1 for that reason.
        ArrayList arrayList = new ArrayList(list.size() + 1);
        arrayList.add(str);
        arrayList.addAll(list);
        StringBuilder sb = new StringBuilder();
        sb.append(TicketColumn.BACKEND_KEY.columnName);
        sb.append(" = ? AND ");
        sb.append(TicketColumn.PURCHASE_ID.columnName);
        sb.append(" IN (");
        // One placeholder per purchase id, matching the ids added after the backend key.
        SqlUtils.appendPlaceholders(sb, list.size());
        sb.append(")");
        return this.database.delete("ticket", sb.toString(), (String[]) arrayList.toArray(new String[arrayList.size()]));
    }

    // Deletes all tickets whose purchase id is not referenced by an anonymous ticket meta entry.
    @Override // de.rendavia.mticket.database.EntityDao
    public final int clearTable() {
        // No bind arguments are passed. The anonymous column alone forms the inner WHERE, so only
        // meta rows where it is true protect a ticket. Under SQL rules, a NULL purchase id in the
        // subquery result makes NOT IN never true, so then nothing is deleted.
        StringBuilder sb = new StringBuilder();
        sb.append(TicketColumn.PURCHASE_ID.columnName);
        sb.append(" NOT IN ");
        sb.append("(SELECT ");
        sb.append(TicketMetaColumn.PURCHASE_ID);
        sb.append(" FROM ");
        sb.append("ticket_meta");
        sb.append(" WHERE ");
        sb.append(TicketMetaColumn.ANONYMOUS);
        sb.append(")");
        return this.database.delete("ticket", sb.toString(), null);
    }

    /**
     * Sets aztec_content to an empty string, not NULL, on rows matching purchase id str and
     * backend key str2; unlike deleteByPurchaseIds, the purchase id is the first argument here.
     * The update count is discarded.
     */
    public final void clearAztecContent(String str, String str2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TicketColumn.AZTEC_CONTENT.columnName, "");
        StringBuilder sb = new StringBuilder();
        sb.append(TicketColumn.PURCHASE_ID.columnName);
        sb.append(" = ? AND ");
        sb.append(TicketColumn.BACKEND_KEY.columnName);
        sb.append(" = ?");
        this.database.update("ticket", contentValues, sb.toString(), new String[]{str, str2});
    }

    /**
     * Queries all columns for purchase id str and backend key str2 and builds a Ticket from the
     * first matching row; returns null when no row matches.
     */
    public final Ticket findTicket(String str, String str2) {
        StringBuilder sb = new StringBuilder();
        sb.append(TicketColumn.PURCHASE_ID.columnName);
        sb.append(" = ? AND ");
        sb.append(TicketColumn.BACKEND_KEY.columnName);
        sb.append(" = ?");
        String[] strArr = {str, str2};
        Cursor cursor = null;
        try {
            cursor = this.database.query("ticket", null, sb.toString(), strArr, null, null, null);
            // moveToFirst is false on an empty result, which leads to the null return below.
            if (cursor.moveToFirst()) {
                Ticket ticket = new Ticket();
                ticket.setTicketId(cursor.getString(cursor.getColumnIndex(TicketColumn.TICKET_ID.columnName)));
                ticket.setPurchaseId(cursor.getString(cursor.getColumnIndex(TicketColumn.PURCHASE_ID.columnName)));
                ticket.setBackendKey(cursor.getString(cursor.getColumnIndex(TicketColumn.BACKEND_KEY.columnName)));
                ticket.setMeta(cursor.getString(cursor.getColumnIndex(TicketColumn.META.columnName)));
                ticket.setMetaSignature(cursor.getString(cursor.getColumnIndex(TicketColumn.META_SIGNATURE.columnName)));
                ticket.setTemplate(cursor.getString(cursor.getColumnIndex(TicketColumn.TEMPLATE.columnName)));
                ticket.setTemplateSignature(cursor.getString(cursor.getColumnIndex(TicketColumn.TEMPLATE_SIGNATURE.columnName)));
                ticket.setCertificate(cursor.getString(cursor.getColumnIndex(TicketColumn.CERTIFICATE.columnName)));
                ticket.setAztecContent(cursor.getString(cursor.getColumnIndex(TicketColumn.AZTEC_CONTENT.columnName)));
                return ticket;
            }
            return null;
        } finally {
            // Runs on both the return paths and on exceptions, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    static {
        // Runs after TicketColumn is available, so ID_COLUMN always equals "ticket_id".
        ID_COLUMN = TicketColumn.TICKET_ID.columnName;
    }
}
