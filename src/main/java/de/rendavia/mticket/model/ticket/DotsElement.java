/*
 * Holds the settings of a dots header element as Gson reads them from the template's header JSON,
 * and exposes them through the DotConfig getters.
 */
package de.rendavia.mticket.model.ticket;

/**
 * A header element showing an animated row of dots, one of them highlighted in turn.
 */
public class DotsElement extends HeaderElement implements DotConfig {

    /**
     * Fields missing from the JSON keep Java defaults: zero counts and sizes, null colors, not
     * reversed.
     */
    private int dotCount;
    private int dotSpacing;
    private int dotSize;
    private int selectedDotSize;
    private String color;
    private String selectedColor;
    /**
     * Seconds between highlight steps, as DotConfig states; fractions are allowed.
     */
    private double interval;
    private boolean reversed;

    @Override
    public final int getDotCount() {
        return dotCount;
    }

    @Override
    public final int getDotSpacing() {
        return dotSpacing;
    }

    @Override
    public final int getDotSize() {
        return dotSize;
    }

    @Override
    public final int getSelectedDotSize() {
        return selectedDotSize;
    }

    @Override
    public final String getColor() {
        return color;
    }

    @Override
    public final String getSelectedColor() {
        return selectedColor;
    }

    @Override
    public final double getInterval() {
        return interval;
    }

    @Override
    public final boolean isReversed() {
        return reversed;
    }
}
