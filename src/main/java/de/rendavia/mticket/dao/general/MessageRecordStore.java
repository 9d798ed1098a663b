package de.rendavia.mticket.dao.general;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.message.MessageRecord;

import java.util.Date;

/**
 * What the device did with each message ("message_history"). Showing and cancelling each write
 * only their own columns, so a record saved for one keeps what the other stored.
 */
public class MessageRecordStore {

    public enum MessageRecordColumn {
        ID("id"),
        LAST_SHOWN_DATE("last_shown_date"),
        LAST_SHOWN_SESSION_ID("last_shown_session_id"),
        LAST_CANCEL_DATE("last_cancel_date"),
        LAST_CANCEL_SESSION_ID("last_cancel_session_id"),
        NEVER_SHOW_AGAIN("never_show_again");

        public String columnName;

        MessageRecordColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    private final SQLiteDatabase database;

    public MessageRecordStore(Context context, DatabaseProvider provider) {
        this.database = provider.getWritableDatabase();
    }

    /**
     * Stores when and in which session the message was shown, and whether it is never to be
     * shown again.
     */
    public void save(MessageRecord record) {
        ContentValues values = new ContentValues();
        values.put(MessageRecordColumn.LAST_SHOWN_DATE.columnName, toMillis(record.getShownDate()));
        values.put(MessageRecordColumn.LAST_SHOWN_SESSION_ID.columnName, record.getShownSessionId());
        values.put(MessageRecordColumn.NEVER_SHOW_AGAIN.columnName, record.isNeverShowAgain() ? 1 : 0);
        write(record.getMessageId(), values);
    }

    /**
     * Stores when and in which session the message was cancelled.
     */
    public void saveCancelled(MessageRecord record) {
        ContentValues values = new ContentValues();
        values.put(MessageRecordColumn.LAST_CANCEL_DATE.columnName, toMillis(record.getCancelledDate()));
        values.put(MessageRecordColumn.LAST_CANCEL_SESSION_ID.columnName, record.getSessionId());
        write(record.getMessageId(), values);
    }

    public void clearAll() {
        database.delete("message_history", null, null);
    }

    private void write(String messageId, ContentValues values) {
        String[] args = {messageId};
        if (database.update("message_history", values, MessageRecordColumn.ID.columnName + " = ?", args) == 0) {
            values.put(MessageRecordColumn.ID.columnName, messageId);
            database.insert("message_history", null, values);
        }
    }

    private static Long toMillis(Date date) {
        return date != null ? date.getTime() : null;
    }
}
