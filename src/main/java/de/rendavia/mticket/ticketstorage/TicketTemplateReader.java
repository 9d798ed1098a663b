/*
 * Turns the current row of a ticket template cursor into a TicketOptions. The id, purchase id and
 * backend key are copied as strings. The header, styles, images and pages columns hold JSON that
 * the shared Gson instance parses into a TicketHeader, two string-to-string maps and a list of
 * strings. The caller must position the cursor on a row, and the cursor is neither moved nor
 * closed here.
 */
package de.rendavia.mticket.ticketstorage;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketOptions;
import de.rendavia.mticket.model.ticket.TicketTemplateContent;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class TicketTemplateReader {
    /**
     * Anonymous TypeToken subclasses keep the generic type arguments for Gson; they are built once
     * and reused on every read.
     */
    private static final Type HASHMAP_TYPE = new TypeToken<HashMap<String, String>>() {
    }.getType();
    public static final String TICKET_TEMPLATE_ID_COLUMN = TemplateColumn.TICKET_TEMPLATE_ID.columnName;
    private static final String TAG = "d";
    private static final Type STRING_LIST_TYPE = new TypeToken<List<String>>() {
    }.getType();

    public enum TemplateColumn {
        TICKET_TEMPLATE_ID("ticket_template_id"),
        PURCHASE_ID("purchase_id"),
        BACKEND_KEY("backend_key"),
        /**
         * Still listed as a column but never read by readTicketTemplate.
         */
        @Deprecated
        TICKET("ticket"),
        HEADER("header"),
        IMAGES("images"),
        STYLES("styles"),
        PAGES("pages");
        
        public String columnName;

        TemplateColumn(String str) {
            this.columnName = str;
        }
    }

    private TicketTemplateReader() {
    }

    public static TicketOptions readTicketTemplate(Cursor cursor) {
        TicketOptions ticketOptions = new TicketOptions();
        ticketOptions.setTicketId(cursor.getString(cursor.getColumnIndex(TICKET_TEMPLATE_ID_COLUMN)));
        ticketOptions.setPurchaseId(cursor.getString(cursor.getColumnIndex(TemplateColumn.PURCHASE_ID.columnName)));
        ticketOptions.setBackendKey(cursor.getString(cursor.getColumnIndex(TemplateColumn.BACKEND_KEY.columnName)));
        TicketTemplateContent ticketTemplateContent = new TicketTemplateContent();
        Gson gson = GsonHolder.getGson();
        // Gson returns null for a null JSON string, so a NULL column leaves that part of the
        // content null; malformed JSON throws a JsonSyntaxException out of this method.
        ticketTemplateContent.setHeader((TicketHeader) gson.fromJson(cursor.getString(cursor.getColumnIndex(TemplateColumn.HEADER.columnName)), TicketHeader.class));
        ticketTemplateContent.setStyles((HashMap) gson.fromJson(cursor.getString(cursor.getColumnIndex(TemplateColumn.STYLES.columnName)), HASHMAP_TYPE));
        ticketTemplateContent.setImages((HashMap) gson.fromJson(cursor.getString(cursor.getColumnIndex(TemplateColumn.IMAGES.columnName)), HASHMAP_TYPE));
        ticketTemplateContent.setPages((List) gson.fromJson(cursor.getString(cursor.getColumnIndex(TemplateColumn.PAGES.columnName)), STRING_LIST_TYPE));
        ticketOptions.setContent(ticketTemplateContent);
        return ticketOptions;
    }
}
