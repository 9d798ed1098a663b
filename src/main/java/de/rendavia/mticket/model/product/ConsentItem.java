package de.rendavia.mticket.model.product;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * A text the customer consents to: plain text, or a label that links to the "url" attribute.
 */
public class ConsentItem {
    private String label;
    private String text;
    @SerializedName("plain_text")
    private boolean plainText;
    private JsonObject attributes;

    public String getLabel() {
        return label;
    }

    public String getText() {
        return text;
    }

    public boolean isPlainText() {
        return plainText;
    }

    public JsonObject getAttributes() {
        return attributes != null ? attributes : new JsonObject();
    }
}
