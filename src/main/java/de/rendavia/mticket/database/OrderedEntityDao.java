package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.content.Context;

import de.rendavia.mticket.common.LogCat;

import java.util.List;

public abstract class OrderedEntityDao<T> extends EntityDao<T>
{
    private static final String TAG = "b";

    public OrderedEntityDao(Context context, final DatabaseProvider provider)
    {
        super(context, provider);
    }

    protected abstract String getIdOf(T entity);

    protected abstract String getPositionColumn();

    protected abstract int getNextPosition();

    /**
     * Save items and set the position attribute according to the list position.
     *
     * @return false when the positions were not saved
     */
    public final boolean saveWithPositions(List<T> items)
    {
        // begin atomic transaction
        database.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();

            for (int i = 0; i < items.size(); i++)
            {
                T item = items.get(i);
                // One ContentValues is reused, so it is cleared each round to keep only this row's
                // position.
                values.clear();
                values.put(getPositionColumn(), i);
                updateRow(values, getIdOf(item));
            }

            database.setTransactionSuccessful();
            return true;
        } catch (Exception ex)
        {
            // On failure the exception is logged, every position change is rolled back and the
            // caller is informed.
            LogCat.stackTrace(TAG, ex);
            return false;
        } finally
        {
            database.endTransaction();
        }
    }

    /**
     * Inserts a new row to the database and sets the position to zero (First in the list).
     * 
     * @param values
     *            values that are inserted
     * @return Id of the new row
     */
    @Override
    protected final long insertRow(ContentValues values) {
        String positionColumn = getPositionColumn();
        getNextPosition();
        // Every inserted row gets position 0, whatever the entity already set for that column.
        values.put(positionColumn, 0);
        return super.insertRow(values);
    }
}
