package de.rendavia.mticket.database;

import android.content.Context;

/**
 * Entity DAO whose entities are handed in as plain objects. Subclasses cast them in
 * toContentValues.
 */
public abstract class BaseDao extends EntityDao<Object> {

    public BaseDao(Context context, DatabaseProvider provider) {
        super(context, provider);
    }
}
