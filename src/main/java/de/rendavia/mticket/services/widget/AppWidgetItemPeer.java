/*
 * Maps widget items to and from rows of the "widgetitem" table by overriding the base peer's table
 * name, key column and two row conversions; each column written in toContentValues is read back by
 * name in fromCursor.
 */
package de.rendavia.mticket.services.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TablePeer;
import de.rendavia.mticket.model.widget.AppWidgetItem;

/**
 * The rows of the product widget ("widgetitem"). A new item, id -1, is stored under its
 * position, so storing it again after its price or location changed replaces its row.
 */
public class AppWidgetItemPeer extends TablePeer<AppWidgetItem> {

    public AppWidgetItemPeer(Context context) {
        super(context, DatabaseProvider.getInstance(context), null);
    }

    @Override
    protected final String getTableName() {
        return "widgetitem";
    }

    @Override
    protected final String getKeyColumn() {
        return "_ID";
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, AppWidgetItem item) {
        // Any negative id falls back to the position, not only -1: an item with id -5 at position
        // 3 gets _ID 3, so two new items at one position share a key.
        values.put("_ID", item.getId() >= 0 ? item.getId() : item.getPosition());
        values.put("position", item.getPosition());
        values.put("type", item.getType());
        // The flags go to the "state" column, which fromCursor passes back as the third
        // constructor argument.
        values.put("state", item.getFlags());
        values.put("title", item.getTitle());
        values.put("subtitle", item.getDescription());
        values.put("object_id", item.getObjectId());
        values.put("price", item.getPrice());
        values.put("locname", item.getLocationJson());
        values.put("data", item.getData());
        return values;
    }

    @Override
    protected final AppWidgetItem fromCursor(Cursor cursor) {
        // Columns are looked up by name, so their order in the table does not matter; the
        // constructor takes _ID, position, state, type, object_id, price, title, subtitle and
        // locname in that order.
        AppWidgetItem item = new AppWidgetItem(cursor.getLong(cursor.getColumnIndex("_ID")),
                cursor.getInt(cursor.getColumnIndex("position")),
                cursor.getInt(cursor.getColumnIndex("state")),
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getLong(cursor.getColumnIndex("object_id")),
                cursor.getString(cursor.getColumnIndex("price")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("subtitle")),
                cursor.getString(cursor.getColumnIndex("locname")));
        // The "data" column is not a constructor argument; it is written from getData and read
        // back through setCartProductJson.
        item.setCartProductJson(cursor.getString(cursor.getColumnIndex("data")));
        return item;
    }
}
