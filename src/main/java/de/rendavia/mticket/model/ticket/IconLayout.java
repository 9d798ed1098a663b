package de.rendavia.mticket.model.ticket;

import com.google.gson.annotations.JsonAdapter;

/**
 * Places one icon: its size in dp and its alignment ("left", "center" or "right").
 */
@JsonAdapter(HeaderElement.TypeFactory.class)
public class IconLayout {

    private String type;
    private int size;
    private String alignment;

    public final String getType() {
        return type;
    }

    public final int getSize() {
        return size;
    }

    public final String getAlignment() {
        return alignment;
    }
}
