package de.rendavia.mticket.fragment.debug.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson that writes objects into the event log. Nulls are kept, so a log shows every field.
 * Fields of the platform's own classes (e.g. the android.location.Location of a product's start
 * location) are left out: the log shows the app's objects, not the platform's internals.
 */
public final class DebugGson {
    private static final Gson GSON = new GsonBuilder().serializeNulls().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            String name = f.getDeclaringClass().getName();
            return name.startsWith("android.") || name.startsWith("java.");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private DebugGson() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
