package de.rendavia.mticket.ticketstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.dao.FavoriteDao;
import de.rendavia.mticket.dao.SqlUtils;
import de.rendavia.mticket.dao.ticket.TicketMetaDao;
import de.rendavia.mticket.dao.ticket.TicketMetaDao.TicketMetaColumn;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.EntityDao;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The stored ticket metas ("ticket_meta"). Every query is limited to the current backend's key.
 * Whether a ticket is valid or expired is decided by its display end against the server time.
 */
public class TicketRepository extends EntityDao<BaseTicketMeta> {

    public TicketRepository(Context context, DatabaseProvider provider) {
        super(context, provider);
    }

    @Override
    protected final String getTableName() {
        return "ticket_meta";
    }

    @Override
    protected final String getKeyColumn() {
        return TicketMetaColumn.META_ID.columnName;
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, BaseTicketMeta meta) {
        return TicketMetaDao.toContentValues(values, meta);
    }

    /**
     * Returns the meta of this purchase, or null when none is stored.
     */
    public BaseTicketMeta getTicketMeta(String purchaseId) {
        List<BaseTicketMeta> metas = query(TicketMetaColumn.PURCHASE_ID.columnName + " = ?", new String[]{purchaseId}, "1", null);
        return metas.isEmpty() ? null : metas.get(0);
    }

    /**
     * All metas, the latest purchase first.
     */
    public List<BaseTicketMeta> getAllTicketMetas() {
        return query(null, null, null, TicketMetaColumn.PURCHASE_DATETIME.columnName + " DESC");
    }

    public List<BaseTicketMeta> getTicketMetas() {
        return getAllTicketMetas();
    }

    public List<BaseTicketMeta> getAllMetas() {
        return getAllTicketMetas();
    }

    public List<BaseTicketMeta> getAllTickets() {
        return getAllTicketMetas();
    }

    /**
     * The tickets that still show as valid, the earliest validity begin first.
     */
    public List<BaseTicketMeta> getValidTickets() {
        return filterExpired(query(null, null, null, TicketMetaColumn.VALIDITY_BEGIN.columnName + " ASC"), false);
    }

    public List<BaseTicketMeta> getValidTicketMetas() {
        return getValidTickets();
    }

    /**
     * The tickets that no longer show as valid, the latest validity end first.
     */
    public List<BaseTicketMeta> getExpiredTickets() {
        return filterExpired(query(null, null, null, TicketMetaColumn.VALIDITY_END.columnName + " DESC"), true);
    }

    private List<BaseTicketMeta> filterExpired(List<BaseTicketMeta> metas, boolean expired) {
        long now = ServerTime.getCurrentTime(appContext);
        for (Iterator<BaseTicketMeta> it = metas.iterator(); it.hasNext(); ) {
            if (it.next().isExpired(now) != expired) {
                it.remove();
            }
        }
        return metas;
    }

    /**
     * The purchase ids stored for the given backend key.
     */
    public List<String> getPurchaseIds(String backendKey) {
        List<String> ids = new ArrayList<>();
        Cursor cursor = database.query(getTableName(), new String[]{TicketMetaColumn.PURCHASE_ID.columnName},
                TicketMetaColumn.BACKEND_KEY.columnName + " = ?", new String[]{backendKey}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public boolean hasLocalTickets() {
        return !query(null, null, "1", null).isEmpty();
    }

    /**
     * Whether a ticket of this device still waits for its template, which a sync downloads.
     */
    public boolean hasUnsyncedTickets() {
        for (BaseTicketMeta meta : query(TicketMetaColumn.HAS_TEMPLATE.columnName + " = 0", null, null, null)) {
            if (meta.isTicketForThisDevice(appContext) && !meta.isTemplateExpired(appContext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current backend's favourites, which the ticket list offers beside the tickets.
     */
    public List<Favorite> getFavorites() {
        return new FavoriteDao(appContext, provider).getAllFavorites();
    }

    public void storeMeta(BaseTicketMeta meta) {
        insert(meta);
    }

    /**
     * Writes the template flag of each meta to its row; deleteTicketTemplates resets it when it
     * removes the templates.
     */
    public void deleteMetas(List<BaseTicketMeta> metas) {
        for (BaseTicketMeta meta : metas) {
            ContentValues values = new ContentValues();
            values.put(TicketMetaColumn.HAS_TEMPLATE.columnName, meta.hasTemplate() ? 1 : 0);
            updateRow(values, meta.getPurchaseId() + "_" + meta.getBackendKey());
        }
    }

    /**
     * Deletes the metas of these purchases under the given backend key.
     */
    public int deleteMetasByPurchaseIds(List<String> purchaseIds, String backendKey) {
        if (purchaseIds.isEmpty()) {
            return 0;
        }
        StringBuilder sb = new StringBuilder(TicketMetaColumn.BACKEND_KEY.columnName)
                .append(" = ? AND ").append(TicketMetaColumn.PURCHASE_ID.columnName).append(" IN (");
        SqlUtils.appendPlaceholders(sb, purchaseIds.size());
        sb.append(")");
        List<String> args = new ArrayList<>(purchaseIds.size() + 1);
        args.add(backendKey);
        args.addAll(purchaseIds);
        return database.delete(getTableName(), sb.toString(), args.toArray(new String[args.size()]));
    }

    /**
     * Queries the current backend's metas. The selection and its arguments are optional; limit
     * and orderBy are passed to SQLite as they are.
     */
    public List<BaseTicketMeta> query(String selection, String[] selectionArgs, String limit, String orderBy) {
        List<String> args = new ArrayList<>();
        args.add(BackendConfig.getInstance().getBackendKey());
        String where = TicketMetaColumn.BACKEND_KEY.columnName + " = ?";
        if (selection != null) {
            where += " AND (" + selection + ")";
            if (selectionArgs != null) {
                Collections.addAll(args, selectionArgs);
            }
        }
        List<BaseTicketMeta> metas = new ArrayList<>();
        Cursor cursor = database.query(getTableName(), null, where, args.toArray(new String[args.size()]),
                null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                metas.add(TicketMetaDao.readTicketMeta(cursor));
            }
        } finally {
            cursor.close();
        }
        return metas;
    }
}
