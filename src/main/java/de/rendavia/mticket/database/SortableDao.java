package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.content.Context;

/**
 * Ordered entity DAO whose entities are handed in as plain objects: the DAOs extend it as a raw
 * type, so that typed lists (e.g. a list of favourites) can be saved with their positions.
 */
public abstract class SortableDao<T> extends OrderedEntityDao<T> {

    public SortableDao(Context context, DatabaseProvider provider) {
        super(context, provider);
    }

    /**
     * Inserts an entity without a key as a new row, first in the list. An entity with a key
     * updates its row, which keeps its position.
     */
    public final void save(T entity) {
        if (toContentValues(new ContentValues(), entity).getAsString(getKeyColumn()) == null) {
            insert(entity);
        } else {
            update(entity);
        }
    }
}
