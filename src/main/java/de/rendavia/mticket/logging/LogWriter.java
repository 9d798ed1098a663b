package de.rendavia.mticket.logging;

import android.content.Context;

import de.rendavia.mticket.dao.LogMessageTable;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.LogEntry;

/**
 * Writes log entries to the log table, from where they are sent to the backend's log.
 */
public class LogWriter extends LogMessageTable {

    public LogWriter(Context context, DatabaseProvider provider) {
        super(context, provider);
    }

    public void write(LogEntry entry) {
        insert(entry);
    }
}
