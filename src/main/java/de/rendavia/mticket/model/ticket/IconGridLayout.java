package de.rendavia.mticket.model.ticket;

/**
 * Repeats the icon in a grid of rows and columns, spaced by the given dp.
 */
public class IconGridLayout extends IconLayout {

    private int rows;
    private int columns;
    private int spacing;

    public final int getRows() {
        return rows;
    }

    public final int getColumns() {
        return columns;
    }

    public final int getSpacing() {
        return spacing;
    }
}
