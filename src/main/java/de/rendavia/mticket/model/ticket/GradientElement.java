package de.rendavia.mticket.model.ticket;

import java.util.List;

/**
 * A header element filled with a gradient of one to three colors.
 */
public class GradientElement extends HeaderElement {

    /** "horizontal" or "vertical". */
    private String orientation;
    private List<String> colors;

    public final String getOrientation() {
        return orientation;
    }

    public final List<String> getColors() {
        return colors;
    }
}
