package de.rendavia.mticket.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity DAO over a table whose rows may belong to a backend. With ownBackend set, queryAll and
 * deleteAll keep to the rows of the peer's backend, where the table has a backend column.
 */
public abstract class TablePeer<T> extends EntityDao<T> {
    protected final String backend;

    public TablePeer(Context context, DatabaseProvider provider, String backend) {
        super(context, provider);
        this.backend = backend;
    }

    protected abstract T fromCursor(Cursor cursor);

    /**
     * @return the column holding the backend, or null when the rows belong to no backend
     */
    protected String getBackendColumn() {
        return null;
    }

    public List<T> queryAll(String where, boolean ownBackend, String orderBy) {
        List<T> items = new ArrayList<>();
        Cursor cursor = database.query(getTableName(), null, selection(where, ownBackend), selectionArgs(ownBackend),
                null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                items.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public int deleteAll(String where, boolean ownBackend) {
        return database.delete(getTableName(), selection(where, ownBackend), selectionArgs(ownBackend));
    }

    /**
     * Replaces the backend's rows by the given items, all or nothing. A null list only deletes.
     */
    public void replaceList(List<T> items) {
        database.beginTransaction();
        try {
            deleteAll(null, true);
            insertAll(items);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private boolean isScoped(boolean ownBackend) {
        return ownBackend && getBackendColumn() != null;
    }

    private String selection(String where, boolean ownBackend) {
        if (!isScoped(ownBackend)) {
            return where;
        }
        String scope = getBackendColumn() + " = ?";
        return where == null ? scope : "(" + where + ") AND " + scope;
    }

    private String[] selectionArgs(boolean ownBackend) {
        return isScoped(ownBackend) ? new String[]{backend} : null;
    }
}
