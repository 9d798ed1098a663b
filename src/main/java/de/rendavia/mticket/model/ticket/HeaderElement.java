/*
 * Models one ticket header element and supplies the Gson factory that picks the subclass named by
 * a JSON object's "type" member. Reading first buffers the object as a tree, looks the type up in
 * a fixed table, and falls back to the requested class when the name is unknown or not a subtype
 * of it. Writing uses the value's runtime class. The same factory is attached to IconLayout, so a
 * "grid" layout becomes an IconGridLayout.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One element of a ticket header, as the template's header JSON gives it. The "type" member names
 * the kind of element; an unknown type is read as a plain element, which shows nothing.
 */
@JsonAdapter(HeaderElement.TypeFactory.class)
public class HeaderElement {

    private String type;
    private String name;

    public final String getType() {
        return type;
    }

    public final String getName() {
        return name;
    }

    /**
     * Reads header elements and icon layouts as the subclass their "type" member names, and
     * writes each object as its own class.
     */
    static final class TypeFactory implements TypeAdapterFactory {

        /**
         * HeaderElement and IconLayout subclasses share this one table; the assignability check in
         * read keeps each base to its own kind.
         */
        private static final Map<String, Class<?>> TYPES = new HashMap<String, Class<?>>();

        static {
            TYPES.put("text", TextElement.class);
            TYPES.put("countdown", CountdownElement.class);
            TYPES.put("progressbar", ProgressBarElement.class);
            TYPES.put("color", ColorElement.class);
            TYPES.put("gradient", GradientElement.class);
            TYPES.put("clock", ClockElement.class);
            TYPES.put("picture", PictureElement.class);
            TYPES.put("icon", IconElement.class);
            TYPES.put("dynamic_icon", DynamicIconElement.class);
            TYPES.put("dots", DotsElement.class);
            TYPES.put("grid", IconGridLayout.class);
        }

        @Override
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken) {
            final Class<? super T> base = typeToken.getRawType();
            // Given to getDelegateAdapter so Gson skips this factory and returns its reflective
            // adapter, which keeps read and write from calling themselves endlessly.
            final TypeAdapterFactory skipPast = this;
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    // The runtime class, not the declared one, so subclass fields such as a
                    // TextElement's text are written too.
                    delegate(value.getClass()).write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement json = gson.getAdapter(JsonElement.class).read(in);
                    if (json == null || !json.isJsonObject()) {
                        return null;
                    }
                    JsonElement type = json.getAsJsonObject().get("type");
                    // Example: a header element with type "grid" finds IconGridLayout, which is
                    // not a HeaderElement, so it is read as a plain HeaderElement.
                    Class<?> cls = type != null && type.isJsonPrimitive() ? TYPES.get(type.getAsString()) : null;
                    if (cls == null || !base.isAssignableFrom(cls)) {
                        cls = base;
                    }
                    return (T) delegate(cls).fromJsonTree(json);
                }

                private TypeAdapter<Object> delegate(Class<?> cls) {
                    return (TypeAdapter<Object>) gson.getDelegateAdapter(skipPast, TypeToken.get(cls));
                }
            };
        }
    }
}
