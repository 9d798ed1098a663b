/*
 * Holds log events in memory and writes them to the invocation table in batches. insert only
 * queues an event; flush opens one transaction and turns each queued event into a row, with args
 * and result as JSON text and the error as its stack trace. Both methods lock on the logger, so an
 * insert made during a flush waits until the batch is written.
 */
package de.rendavia.mticket.eventlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.database.DatabaseProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The event log of the library's entry points ("invocation"). Inserted events are held until
 * flush writes them in one transaction.
 */
public class EventLogger {
    private final SQLiteDatabase database;
    private final List<LogEvent> pending = new ArrayList<>();

    public EventLogger(Context context, DatabaseProvider provider) {
        this.database = provider.getWritableDatabase();
    }

    public synchronized void insert(LogEvent event) {
        pending.add(event);
    }

    /**
     * Writes the held events. They are dropped only once written.
     */
    public synchronized void flush() {
        database.beginTransaction();
        try {
            for (LogEvent event : pending) {
                ContentValues values = new ContentValues();
                values.put("time", event.getTime());
                values.put("kind", event.getKind());
                values.put("method", event.getMethod());
                // JsonObject.toString gives compact JSON text; a missing input or result stays a
                // null column.
                values.put("args", event.getArgs() != null ? event.getArgs().toString() : null);
                values.put("result", event.getResult() != null ? event.getResult().toString() : null);
                values.put("exception", event.getException());
                database.insert("invocation", null, values);
            }
            database.setTransactionSuccessful();
            // The queue is cleared only after every insert ran without throwing. If one throws,
            // the queue is kept and the next flush sends all of those events again.
            pending.clear();
        } finally {
            database.endTransaction();
        }
    }
}
