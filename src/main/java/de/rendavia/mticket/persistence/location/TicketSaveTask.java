/*
 * Stores the locations of bought tickets in the "location" table through the TablePeer base, under
 * the current backend key. toContentValues and fromCursor map a LocationItem to and from the same
 * nine columns, keyed by id. saveTickets walks each bought product as a JSON tree and collects
 * every object that looks like a location. It then stamps all of them with one time and the
 * backend, and inserts them together.
 */
package de.rendavia.mticket.persistence.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.TablePeer;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.location.LocationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The locations of bought tickets ("location"), which the location picker offers first. Rows
 * belong to the current backend; time is when the location was last bought with.
 */
public class TicketSaveTask extends TablePeer<LocationItem> {

    public TicketSaveTask(Context context, DatabaseProvider provider) {
        super(context, provider, BackendConfig.getInstance().getBackendKey());
    }

    @Override
    protected final String getTableName() {
        return "location";
    }

    @Override
    protected final String getKeyColumn() {
        return "id";
    }

    @Override
    protected final String getBackendColumn() {
        return "backend";
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, LocationItem location) {
        values.put("id", location.getId());
        values.put("type", location.getType());
        values.put("name", location.getName());
        values.put("region", location.getRegion());
        values.put("complete_name", location.getCompleteName());
        values.put("lat", location.getLatitude());
        values.put("lon", location.getLongitude());
        values.put("time", location.getTime());
        // A location without a backend of its own is filed under this table's backend field.
        values.put("backend", location.getBackend() != null ? location.getBackend() : backend);
        return values;
    }

    @Override
    protected final LocationItem fromCursor(Cursor cursor) {
        LocationItem location = new LocationItem();
        location.setIdentifier(cursor.getString(cursor.getColumnIndex("id")));
        location.setType(cursor.getInt(cursor.getColumnIndex("type")));
        location.setName(cursor.getString(cursor.getColumnIndex("name")));
        location.setRegion(cursor.getString(cursor.getColumnIndex("region")));
        location.setCompleteName(cursor.getString(cursor.getColumnIndex("complete_name")));
        // Coordinates are read back with getFloat, so they return with float precision whatever
        // was stored.
        location.setLatitude(cursor.getFloat(cursor.getColumnIndex("lat")));
        location.setLongitude(cursor.getFloat(cursor.getColumnIndex("lon")));
        location.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        location.setBackend(cursor.getString(cursor.getColumnIndex("backend")));
        return location;
    }

    /**
     * Remembers every location in the bought cart's field values, stamped with the current time.
     */
    public void saveTickets(BuyRequestBody body) {
        List<LocationItem> locations = new ArrayList<>();
        // Each product becomes a Gson JSON tree, so locations are found wherever they sit in its
        // fields without knowing the product's structure.
        for (CartItemInfo item : body.getProducts()) {
            collectLocations(GsonHolder.getGson().toJsonTree(item), locations);
        }
        // One timestamp covers the whole purchase: all of its locations get the same time,
        // replacing any time they carried.
        long now = System.currentTimeMillis();
        for (LocationItem location : locations) {
            location.setTime(now);
            // The backend is set here as well, so all rows of this purchase go under this table's
            // backend, whatever the JSON held.
            location.setBackend(backend);
        }
        insertAll(locations);
    }

    /**
     * A location is an object with an id and coordinates; locations may lie in arrays (via
     * fields) and nested objects.
     */
    private static void collectLocations(JsonElement element, List<LocationItem> locations) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectLocations(child, locations);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // An object with id, lat and lon counts as a location and is not searched further, so
            // a location nested inside another is skipped. For example, an object whose fields
            // "from" and "to" each hold an object with id, lat and lon yields two items.
            if (object.has("id") && object.has("lat") && object.has("lon")) {
                locations.add(GsonHolder.getGson().fromJson(object, LocationItem.class));
            } else {
                // Other objects are searched field by field; primitives and JSON null match
                // neither branch and are ignored.
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    collectLocations(entry.getValue(), locations);
                }
            }
        }
    }
}
