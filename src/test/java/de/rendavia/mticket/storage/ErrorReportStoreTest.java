/*
 * Saves one ErrorReportEntry through ErrorReportStore, then reads the log_messages row back with
 * raw SQL and checks each column.
 */
package de.rendavia.mticket.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.report.ErrorReport;
import de.rendavia.mticket.model.report.ErrorReportEntry;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportStoreTest {

    @Test
    public void failedRequestIsKeptForTheLogUpload() throws Exception {
        DatabaseProvider provider = TestDatabase.open();
        ErrorReport report = new ErrorReportEntry(ErrorReportEntry.Level.LEVEL_ERROR, "StatusCode 500 for sync returned",
                RuntimeEnvironment.getApplication());
        report.setDetails("HTTP 500 from /sync");
        new ErrorReportStore(RuntimeEnvironment.getApplication(), provider).save(report);

        // Columns are read by index in the order of this SELECT, so changing the list means
        // changing the indexes below.
        Cursor cursor = provider.getWritableDatabase().rawQuery(
                "SELECT backend_key, message_code, message, date, params, errorcount FROM log_messages", null);
        try {
            assertTrue(cursor.moveToFirst());
            // No backend is set here, so the key stored is the one the test configuration yields.
            assertEquals("gvh-live", cursor.getString(0));
            // LEVEL_ERROR is stored as the message code text error.
            assertEquals("error", cursor.getString(1));
            assertEquals("StatusCode 500 for sync returned", cursor.getString(2));
            assertEquals(report.getDate(), cursor.getString(3));
            // The details end up inside the JSON params column as a value field.
            assertTrue(cursor.getString(4).contains("\"value\":\"HTTP 500 from /sync\""));
            // A freshly saved report has an errorcount of 0.
            assertEquals(0, cursor.getInt(5));
        } finally {
            cursor.close();
        }
    }
}
