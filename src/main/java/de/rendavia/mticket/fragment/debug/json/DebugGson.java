package de.rendavia.mticket.fragment.debug.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson that writes objects into the event log. Nulls are kept, so a log shows every field.
 */
public final class DebugGson {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private DebugGson() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
