package de.rendavia.mticket.model.ticket;

/**
 * A header element filled with one color.
 */
public class ColorElement extends HeaderElement {

    private String color;

    public final String getColor() {
        return color;
    }
}
