/*
 * Stores the credit tickets of the backend this repository was built for, writing each ticket's
 * id, title, right text and description into the "credit" table and reading them back in the same
 * order.
 */
package de.rendavia.mticket.dao.credit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TablePeer;
import de.rendavia.mticket.model.credit.CreditTicket;

/**
 * The credit tickets of one backend ("credit"), as the last ticket sync or purchase sent them.
 */
public class CreditTicketRepository extends TablePeer<CreditTicket> {

    public CreditTicketRepository(Context context, DatabaseProvider provider, String backend) {
        super(context, provider, backend);
    }

    @Override
    protected final String getTableName() {
        return "credit";
    }

    @Override
    protected final String getKeyColumn() {
        return "_ID";
    }

    @Override
    protected final String getBackendColumn() {
        return "backend";
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, CreditTicket ticket) {
        // The backend comes from the superclass field, so rows of several backends share one
        // table.
        values.put("backend", backend);
        // The ticket id is stored as product_id, and fromCursor reads it back from that column.
        values.put("product_id", ticket.getId());
        values.put("name", ticket.getTitle());
        values.put("credit_text", ticket.getRightText());
        values.put("desc", ticket.getDescription());
        return values;
    }

    @Override
    protected final CreditTicket fromCursor(Cursor cursor) {
        // The constructor takes id, title, right text and description, the same order in which
        // toContentValues writes name, credit_text and desc.
        return new CreditTicket(cursor.getInt(cursor.getColumnIndex("product_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("credit_text")),
                cursor.getString(cursor.getColumnIndex("desc")));
    }
}
