package de.rendavia.mticket.model.field;

import com.google.gson.JsonObject;

/**
 * What a form field stands for: its group, its name in the group, and free attributes such as
 * "geo_url" or "autocomplete_url".
 */
public class FieldDefinition implements FieldIdentifier {

    private String group;
    private String name;
    private JsonObject attributes;

    public FieldDefinition() {
    }

    public FieldDefinition(String group, String name) {
        this.group = group;
        this.name = name;
    }

    @Override
    public final String getGroup() {
        return group;
    }

    @Override
    public final String getName() {
        return name;
    }

    /** The attributes, empty when there are none. */
    public final JsonObject getAttributes() {
        return attributes != null ? attributes : new JsonObject();
    }
}
