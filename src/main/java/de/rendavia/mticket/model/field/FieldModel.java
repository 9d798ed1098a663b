package de.rendavia.mticket.model.field;

import com.google.gson.JsonObject;

/**
 * A field of a server-defined form. The type picks the field's view ("fixed", "product",
 * "customer", "display", ...). Content holds the input rules ("required", "error_code",
 * "empty_value"), properties the view's settings ("geo_url", "autocomplete_url", "min", "max"),
 * parameters the values a summary or date field shows ("price", "currency", "format", ...), and
 * options further links ("url").
 */
public class FieldModel {

    private String id;
    private String name;
    private String key;
    private String value;
    private String label;
    private String title;
    private String description;
    private String hint;
    private String type;
    private String formType;
    private String category;
    /** "origin", "destination" or "via" for location fields. */
    private String orientation;
    /** "never" for fields that are always shown. */
    private String hideCondition;
    private JsonObject content;
    private JsonObject properties;
    private JsonObject parameters;
    private JsonObject options;
    private FieldDefinition definition;
    private Product model;

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    public final String getLabel() {
        return label;
    }

    public final String getTitle() {
        return title;
    }

    public final boolean hasDescription() {
        return description != null && description.length() > 0;
    }

    public final String getDescription() {
        return description;
    }

    public final String getHint() {
        return hint;
    }

    public final String getType() {
        return type;
    }

    public final String getFormType() {
        return formType;
    }

    public final String getCategory() {
        return category;
    }

    public final String getOrientation() {
        return orientation;
    }

    public final String getHideCondition() {
        return hideCondition;
    }

    /** The content, empty when there is none. */
    public final JsonObject getContent() {
        return content != null ? content : new JsonObject();
    }

    /** The properties, empty when there are none. */
    public final JsonObject getProperties() {
        return properties != null ? properties : new JsonObject();
    }

    /** The parameters, empty when there are none. */
    public final JsonObject getParameters() {
        return parameters != null ? parameters : new JsonObject();
    }

    /** The options, empty when there are none. */
    public final JsonObject getOptions() {
        return options != null ? options : new JsonObject();
    }

    public final FieldDefinition getDefinition() {
        return definition;
    }

    /**
     * @return the name under which the field's value is sent (inside its group's object): the name
     *         of its definition, else its name, else its key
     */
    public final String getFieldName() {
        if (definition != null && definition.getName() != null) {
            return definition.getName();
        }
        return name != null ? name : key;
    }

    /** The attributes of the field's definition (e.g. "validators"), empty when there are none. */
    public final JsonObject getAttributes() {
        return definition != null ? definition.getAttributes() : new JsonObject();
    }

    /** The product a product or zone field offers, or null. */
    public final Product getModel() {
        return model;
    }
}
