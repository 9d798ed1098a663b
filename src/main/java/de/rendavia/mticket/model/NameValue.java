package de.rendavia.mticket.model;

import com.google.gson.annotations.SerializedName;

/**
 * A named value, e.g. a parameter of an error report or a line of a summary. Either part may be
 * hidden from display.
 */
public class NameValue {
    private String name;
    private String value;
    @SerializedName("name_hidden")
    private boolean nameHidden;
    @SerializedName("value_hidden")
    private boolean valueHidden;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isNameHidden() {
        return nameHidden;
    }

    public boolean isValueHidden() {
        return valueHidden;
    }
}
