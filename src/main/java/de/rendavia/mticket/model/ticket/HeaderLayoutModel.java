package de.rendavia.mticket.model.ticket;

/**
 * The elements of the five header areas. Any of them may be null.
 */
public class HeaderLayoutModel {

    private HeaderElement background;
    private HeaderElement left;
    private HeaderElement right;
    private HeaderElement top;
    private HeaderElement bottom;

    public final HeaderElement getBackground() {
        return background;
    }

    public final HeaderElement getLeft() {
        return left;
    }

    public final HeaderElement getRight() {
        return right;
    }

    public final HeaderElement getTop() {
        return top;
    }

    public final HeaderElement getBottom() {
        return bottom;
    }
}
