package de.rendavia.mticket.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * @return the member's text, or null if it is missing or JSON null
     */
    public static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
