/*
 * Stores the backend's messages in "message" and returns those due now. query() joins each message
 * with its row in "message_history" and fills in the record if one exists. Replacing the list is
 * done with clearAll then insertAll, which leaves the history rows in place, so shown and
 * cancelled states outlive a refresh.
 */
package de.rendavia.mticket.dao.general;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.dao.general.MessageRecordStore.MessageRecordColumn;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.EntityDao;
import de.rendavia.mticket.model.message.InlineMessage;
import de.rendavia.mticket.model.message.MessageButton;
import de.rendavia.mticket.model.message.MessageRecord;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The backend's messages ("message"). A downloaded list replaces the stored one through
 * clearAll and insertAll; query returns the messages due now, each with its record from
 * "message_history".
 */
public class MessageQuery extends EntityDao<InlineMessage> {
    /**
     * A TypeToken keeps the element type, which erasure would lose, so Gson can rebuild the list
     * of MessageButton.
     */
    private static final Type BUTTON_LIST_TYPE = new TypeToken<List<MessageButton>>() {
    }.getType();

    /**
     * "from" and "to" need quoting in SQL, but the cursor reports them by their bare names, so
     * code uses quoted() in statements and columnName when reading.
     */
    public enum MessageColumn {
        ID("id"),
        FROM("from"),
        TO("to"),
        TYPE("type"),
        INTERVAL("interval"),
        TITLE("title"),
        CONTENT("content"),
        ACTIONS("actions");

        public String columnName;

        MessageColumn(String columnName) {
            this.columnName = columnName;
        }

        /** The name quoted, as "from" and "to" are SQL keywords. */
        String quoted() {
            return '"' + columnName + '"';
        }
    }

    public MessageQuery(Context context, DatabaseProvider provider) {
        super(context, provider);
    }

    @Override
    protected final String getTableName() {
        return "message";
    }

    @Override
    protected final String getKeyColumn() {
        return MessageColumn.ID.columnName;
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, InlineMessage message) {
        values.put(MessageColumn.ID.columnName, message.getId());
        // The keys are passed quoted so that the generated statement treats these keyword names as
        // columns.
        values.put(MessageColumn.FROM.quoted(), message.getFrom());
        values.put(MessageColumn.TO.quoted(), message.getTo());
        values.put(MessageColumn.TYPE.columnName, message.getDisplayLocation());
        values.put(MessageColumn.INTERVAL.columnName, message.getFrequency());
        values.put(MessageColumn.TITLE.columnName, message.getTitle());
        values.put(MessageColumn.CONTENT.columnName, message.getText());
        // Buttons are stored as JSON text and read back with BUTTON_LIST_TYPE.
        values.put(MessageColumn.ACTIONS.columnName, GsonHolder.getGson().toJson(message.getButtons()));
        return values;
    }

    /**
     * Returns the messages for this display location (all with null) whose time span holds the
     * server time, the earliest start first.
     */
    public List<InlineMessage> query(String typeFilter) {
        // The server time is used instead of the device clock and bound twice, once for each end
        // of the span.
        String now = String.valueOf(ServerTime.getServerTimeMillis(appContext));
        // Both tables have an "id" column, so the history id is aliased as record_id, and m.id
        // keeps the name "id" for the message.
        StringBuilder sql = new StringBuilder("SELECT m.*, h.").append(MessageRecordColumn.ID.columnName).append(" AS record_id");
        for (MessageRecordColumn column : MessageRecordColumn.values()) {
            if (column != MessageRecordColumn.ID) {
                sql.append(", h.").append(column.columnName);
            }
        }
        // A LEFT JOIN keeps messages without a history row; their h columns are NULL. Both bounds
        // are inclusive: with now = 1000, a message from 900 to 1000 is included.
        sql.append(" FROM message m LEFT JOIN message_history h ON m.").append(MessageColumn.ID.columnName)
                .append(" = h.").append(MessageRecordColumn.ID.columnName)
                .append(" WHERE m.").append(MessageColumn.FROM.quoted()).append(" <= ? AND m.")
                .append(MessageColumn.TO.quoted()).append(" >= ?");
        List<String> args = new ArrayList<>();
        args.add(now);
        args.add(now);
        // With no filter, every display location is returned.
        if (typeFilter != null) {
            sql.append(" AND m.").append(MessageColumn.TYPE.columnName).append(" = ?");
            args.add(typeFilter);
        }
        sql.append(" ORDER BY m.").append(MessageColumn.FROM.quoted());

        List<InlineMessage> messages = new ArrayList<>();
        Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        try {
            while (cursor.moveToNext()) {
                InlineMessage message = new InlineMessage();
                message.setId(getString(cursor, MessageColumn.ID.columnName));
                message.setFrom(cursor.getLong(cursor.getColumnIndex(MessageColumn.FROM.columnName)));
                message.setTo(cursor.getLong(cursor.getColumnIndex(MessageColumn.TO.columnName)));
                message.setDisplayLocation(getString(cursor, MessageColumn.TYPE.columnName));
                message.setFrequency(getString(cursor, MessageColumn.INTERVAL.columnName));
                message.setTitle(getString(cursor, MessageColumn.TITLE.columnName));
                message.setText(getString(cursor, MessageColumn.CONTENT.columnName));
                message.setButtons(GsonHolder.getGson().<List<MessageButton>>fromJson(
                        getString(cursor, MessageColumn.ACTIONS.columnName), BUTTON_LIST_TYPE));
                // A NULL record_id means no history row was joined, so the message keeps no
                // record.
                if (getString(cursor, "record_id") != null) {
                    message.setRecord(readRecord(cursor));
                }
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    private static MessageRecord readRecord(Cursor cursor) {
        MessageRecord record = new MessageRecord();
        record.setMessageId(getString(cursor, "record_id"));
        record.setShownDate(getDate(cursor, MessageRecordColumn.LAST_SHOWN_DATE.columnName));
        record.setShownSessionId(getString(cursor, MessageRecordColumn.LAST_SHOWN_SESSION_ID.columnName));
        record.setCancelledDate(getDate(cursor, MessageRecordColumn.LAST_CANCEL_DATE.columnName));
        record.setSessionId(getString(cursor, MessageRecordColumn.LAST_CANCEL_SESSION_ID.columnName));
        // Any non-zero value counts as never showing again.
        record.setNeverShowAgain(cursor.getInt(cursor.getColumnIndex(MessageRecordColumn.NEVER_SHOW_AGAIN.columnName)) != 0);
        return record;
    }

    /**
     * Returns null for NULL cells instead of the driver's conversion.
     */
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Dates are stored as epoch milliseconds; NULL gives a null date.
     */
    private static Date getDate(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    /**
     * Only the message table is cleared; message_history is kept.
     */
    public void clearAll() {
        clearTable();
    }
}
