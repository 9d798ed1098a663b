package de.rendavia.mticket.services.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.EntityDao;
import de.rendavia.mticket.model.widget.WidgetData;

/**
 * The placed home-screen widgets ("appwidget"): id, size and type of each. The columns have no
 * type, so the id is stored as text, as the key is compared with text arguments.
 */
public class AppWidgetPeer extends EntityDao<WidgetData> {

    public AppWidgetPeer(Context context) {
        super(context, DatabaseProvider.getInstance(context));
    }

    @Override
    protected final String getTableName() {
        return "appwidget";
    }

    @Override
    protected final String getKeyColumn() {
        return "widget_id";
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, WidgetData widget) {
        values.put("widget_id", String.valueOf(widget.getId()));
        values.put("width", widget.getWidth());
        values.put("height", widget.getHeight());
        values.put("type", widget.getType());
        return values;
    }

    /**
     * Returns the widget with this id, or null when none is stored.
     */
    public WidgetData queryById(int widgetId) {
        Cursor cursor = database.query(getTableName(), null, "widget_id = ?", new String[]{String.valueOf(widgetId)},
                null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new WidgetData(cursor.getInt(cursor.getColumnIndex("widget_id")),
                    cursor.getInt(cursor.getColumnIndex("width")),
                    cursor.getInt(cursor.getColumnIndex("height")),
                    cursor.getInt(cursor.getColumnIndex("type")));
        } finally {
            cursor.close();
        }
    }
}
