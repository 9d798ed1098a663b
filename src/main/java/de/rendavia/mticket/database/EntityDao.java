package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.common.LogCat;

import java.util.List;

/**
 * Abstract base class for all entity DAOs.
 * 
 * @param <T>
 *            Type of the entity
 * 
 */
public abstract class EntityDao<T>
{
    private static final String TAG = "a";
    protected Context appContext;

    protected abstract ContentValues toContentValues(final ContentValues values, final T object);

    protected abstract String getTableName();

    /**
     * @return unique key column
     */
    protected abstract String getKeyColumn();

    protected DatabaseProvider provider;

    protected SQLiteDatabase database;

    /**
     * The database handle is opened once here and shared by every call. Only the application
     * context is kept, so the DAO never holds the passed activity.
     */
    public EntityDao(Context context, final DatabaseProvider provider)
    {
        this.provider = provider;
        this.database = provider.getWritableDatabase();
        this.appContext = context.getApplicationContext();
    }

    public final long insert(final T entity)
    {
        ContentValues values = toContentValues(new ContentValues(), entity);
        return insertRow(values);
    }

    /**
     * Save a list of entities. Conflicts are resolved by overwriting the
     * existing entry with the new one. If one insert fails, none is saved and its exception
     * is thrown.
     * 
     * @param items
     *            items to save
     */
    public final void insertAll(final List<T> items)
    {
        // A null or empty list does nothing and never opens a transaction.
        if (items != null && items.size() > 0)
        {
            database.beginTransaction();

            try
            {
                for (T entity : items)
                {
                    insert(entity);
                }
                // This is reached only if every insert succeeded. Otherwise endTransaction rolls
                // back all of them.
                database.setTransactionSuccessful();
            } catch (Exception ex)
            {
                LogCat.e(TAG, ex.getClass().getSimpleName()
                        + " in save(List<T>): " + ex.getMessage());
                throw ex;
            } finally
            {
                database.endTransaction();
            }
        }
    }

    /**
     * Inserts a new row to the database
     * 
     * @param values
     *            values that are inserted
     * @return Id of the new row
     */
    protected long insertRow(ContentValues values)
    {
        // On a unique-key conflict, REPLACE deletes the existing row and inserts the new one.
        // SQLite returns -1 on failure.
        return database.insertWithOnConflict(getTableName(), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Updates a row in the database.
     * 
     * @param values
     *            values that should be set
     * @param keyString
     *            string that defines the updated item.
     */
    protected final void updateRow(ContentValues values, final String keyString)
    {
        // The key is matched in the WHERE clause and is never rewritten. This also removes it from
        // the caller's ContentValues.
        values.remove(getKeyColumn());
        database.update(getTableName(), values, getKeyColumn() + " = ?", new String[] { keyString });
    }

    public final void update(final T entity)
    {
        ContentValues values = toContentValues(new ContentValues(), entity);
        String keyString = values.getAsString(getKeyColumn());

        // An entity whose key column is null is silently not updated.
        if (keyString != null)
        {
            updateRow(values, keyString);
        }
    }

    /**
     * Remove a single entity from the database.
     * 
     * @param entity
     *            entity to delete
     * @return number of deleted entities
     */
    public int delete(T entity)
    {
        ContentValues values = toContentValues(new ContentValues(), entity);
        String keyString = values.getAsString(getKeyColumn());

        return database.delete(getTableName(), getKeyColumn() + " = ?", new String[] { String
                .valueOf(keyString) });
    }

    /**
     * Remove a list of entities from the database.
     * 
     * @param items
     *            items to delete
     * @return number of deleted entities
     */
    public final int deleteAll(final List<T> items)
    {
        int deleteCount = 0;

        if (items != null && items.size() > 0)
        {
            // All deletes commit together, or none do.
            database.beginTransaction();

            try
            {
                for (T entity : items)
                {
                    deleteCount += delete(entity);
                }
                database.setTransactionSuccessful();
            } catch (Exception ex)
            {
                LogCat.e(TAG, ex.getClass().getSimpleName()
                        + " in delete(List<T>): " + ex.getMessage());
                // The transaction is rolled back, so no rows were removed.
                deleteCount = 0;
            } finally
            {
                database.endTransaction();
            }
        }
        return deleteCount;
    }

    /**
     * Clears the whole table.
     * 
     * @return Number of removed rows
     */
    public int clearTable()
    {
        // Passing a null WHERE clause deletes every row.
        return database.delete(getTableName(), null, null);
    }
}
