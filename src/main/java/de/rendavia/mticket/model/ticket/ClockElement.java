package de.rendavia.mticket.model.ticket;

/**
 * A header element showing a running clock in the given color.
 */
public class ClockElement extends HeaderElement {

    private String color;

    public final String getColor() {
        return color;
    }
}
