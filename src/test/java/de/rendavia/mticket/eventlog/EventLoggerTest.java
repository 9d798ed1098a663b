/*
 * Checks that EventLogger holds entries back and writes them to the invocation table only on
 * flush. The entry is of kind 3 for syncProducts and carries an exception, the context JSON with a
 * silent flag added, and a false result. The table stays empty until flush, then holds those
 * values in its columns, and a second flush adds no row.
 */
package de.rendavia.mticket.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.fragment.debug.payload.EventPayloads;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

    @Test
    public void entryIsWrittenWhenFlushed() throws Exception {
        DatabaseProvider provider = TestDatabase.open();
        SQLiteDatabase db = provider.getWritableDatabase();
        EventLogger logger = new EventLogger(RuntimeEnvironment.getApplication(), provider);

        JsonObject input = EventPayloads.contextJson(RuntimeEnvironment.getApplication());
        input.addProperty("silent", true);
        logger.insert(new LogEntry(3, "syncProducts", new IllegalStateException("offline"), input, EventPayloads.resultJson(false)));
        // No rows right after insert shows that the entry is only held in memory until a flush.
        assertEquals(0, count(db));

        logger.flush();
        Cursor cursor = db.rawQuery("SELECT kind, method, args, result, exception FROM invocation", null);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals(3, cursor.getInt(0));
            assertEquals("syncProducts", cursor.getString(1));
            assertTrue(cursor.getString(2).contains("\"silent\":true"));
            assertEquals("{\"result\":false}", cursor.getString(3));
            // The exception column holds text that includes the exception's class name and
            // message.
            assertTrue(cursor.getString(4).contains("IllegalStateException: offline"));
        } finally {
            cursor.close();
        }
        // A second flush with nothing new must leave one row, so an entry already written is not
        // written again.
        logger.flush();
        assertEquals(1, count(db));
    }

    /**
     * Counts all rows of invocation, and closes the cursor in finally even if reading fails.
     */
    private static int count(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM invocation", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
}
