package de.rendavia.mticket.model.field;

import com.google.gson.JsonObject;

/**
 * A product chosen in a product field, with the parameters of its zones ("number", "label", ...)
 * and the zone it belongs to.
 */
public class Product {
    private int id;
    private String name;
    private JsonObject parameters;
    private Zone zone;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JsonObject getParameters() {
        return parameters != null ? parameters : new JsonObject();
    }

    public Zone getZone() {
        return zone != null ? zone : new Zone();
    }

    /**
     * Fills in the parameters and zone of a product sent without them, so that every later read
     * sees the same objects.
     */
    public void load() {
        if (parameters == null) {
            parameters = new JsonObject();
        }
        if (zone == null) {
            zone = new Zone();
        }
    }

    /**
     * The tariff zone of a product.
     */
    public static class Zone {
        private String name;

        public String getName() {
            return name;
        }
    }
}
