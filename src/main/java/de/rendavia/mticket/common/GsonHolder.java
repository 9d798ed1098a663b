package de.rendavia.mticket.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

import de.rendavia.mticket.json.adapter.DateTypeAdapter;

/**
 * The one Gson instance of the library. Dates go through {@link DateTypeAdapter}, the format in
 * which stored ticket metas are written.
 */
public final class GsonHolder {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .create();

    private GsonHolder() {
    }

    public static Gson getGson() {
        return GSON;
    }

    public static Gson get() {
        return GSON;
    }

    /**
     * @return true for null and JSON null
     */
    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    /**
     * @return true for null or an object without members
     */
    public static boolean isEmpty(JsonObject object) {
        return object == null || object.size() == 0;
    }

    /**
     * @return true for null, JSON null and an empty string
     */
    public static boolean isNullOrEmpty(JsonElement element) {
        return isNull(element)
                || (element.isJsonPrimitive() && element.getAsString().isEmpty());
    }

    /**
     * Field values are a JSON object of field keys and values; anything else gives none.
     */
    public static JsonObject toFieldValues(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }
}
