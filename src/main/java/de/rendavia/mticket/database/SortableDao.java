package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.content.Context;

/**
 * Ordered entity DAO whose entities are handed in as plain objects.
 */
public abstract class SortableDao extends OrderedEntityDao<Object> {

    public SortableDao(Context context, DatabaseProvider provider) {
        super(context, provider);
    }

    /**
     * Inserts an entity without a key as a new row, first in the list. An entity with a key
     * updates its row, which keeps its position.
     */
    public final void save(Object entity) {
        if (toContentValues(new ContentValues(), entity).getAsString(getKeyColumn()) == null) {
            insert(entity);
        } else {
            update(entity);
        }
    }
}
