package de.rendavia.mticket.fragment.debug.payload;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.fragment.debug.json.DebugGson;

/**
 * Builds the input and output of event log entries.
 */
public final class EventPayloads {

    private EventPayloads() {
    }

    public static Gson gson() {
        return DebugGson.getGson();
    }

    /**
     * The input of a call, starting with the class of the calling context.
     */
    public static JsonObject contextJson(Context context) {
        JsonObject json = new JsonObject();
        json.addProperty("context", context != null ? context.getClass().getName() : null);
        return json;
    }

    /**
     * The output of a call: {"result": result}.
     */
    public static JsonObject resultJson(Object result) {
        JsonObject json = new JsonObject();
        json.add("result", toJson(result));
        return json;
    }

    public static JsonElement toJson(Object object) {
        return gson().toJsonTree(object);
    }
}
