package de.rendavia.mticket.model.widget;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.model.location.LocationItem;

/**
 * A row of the product widget, as in the "widgetitem" table: type 1 is a product, 2 a favourite,
 * 3 a personal top seller; the object id is the product's or favourite's id. The price is null
 * until it was asked for. State flag 2 marks an item that shows a location.
 */
public class AppWidgetItem implements WidgetEntry {
    private static final int FLAG_LOCATION = 2;

    private final long id;
    private final int position;
    private int state;
    private final int type;
    private final long objectId;
    private String price;
    private final String title;
    private final String description;
    private String locationJson;
    private String data;

    public AppWidgetItem(long id, int position, int state, int type, long objectId, String price, String title,
                         String description, String locationJson) {
        this.id = id;
        this.position = position;
        this.state = state;
        this.type = type;
        this.objectId = objectId;
        this.price = price;
        this.title = title;
        this.description = description;
        this.locationJson = locationJson;
    }

    public long getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public int getFlags() {
        return state;
    }

    @Override
    public int getType() {
        return type;
    }

    public int getItemType() {
        return type;
    }

    public long getObjectId() {
        return objectId;
    }

    @Override
    public long getProductId() {
        return objectId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * The status text is the formatted price; null while it is being asked for.
     */
    public String getStatus() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The item's cart item as JSON.
     */
    public String getData() {
        return data;
    }

    public void setCartProductJson(String json) {
        this.data = json;
    }

    @Override
    public String getFavoriteId() {
        return data;
    }

    public String getLocationJson() {
        return locationJson;
    }

    public LocationItem getLocation() {
        try {
            return locationJson != null ? new Gson().fromJson(locationJson, LocationItem.class) : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public void setLocation(LocationItem location) {
        this.locationJson = location != null ? new Gson().toJson(location) : null;
    }

    public boolean isLocationPending() {
        return (state & FLAG_LOCATION) != 0;
    }

    public void setLocationPending() {
        state |= FLAG_LOCATION;
    }

    public void clearLocationPending() {
        state &= ~FLAG_LOCATION;
    }
}
