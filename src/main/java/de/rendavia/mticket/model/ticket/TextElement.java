package de.rendavia.mticket.model.ticket;

/**
 * A header element showing one line of text in the given style.
 */
public class TextElement extends HeaderElement {

    private String text;
    private String color;
    private float textSize;
    private boolean bold;
    private boolean italic;
    /** "left", "center" or "right". */
    private String alignment;

    public final String getText() {
        return text;
    }

    public final String getColor() {
        return color;
    }

    public final float getTextSize() {
        return textSize;
    }

    public final boolean isBold() {
        return bold;
    }

    public final boolean isItalic() {
        return italic;
    }

    public final String getAlignment() {
        return alignment;
    }
}
