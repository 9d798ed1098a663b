package de.rendavia.mticket.model.ticket;

/**
 * The settings of an animated row of dots. Sizes and spacing are in dp, the interval in seconds.
 */
public interface DotConfig {

    int getDotCount();

    int getDotSpacing();

    int getDotSize();

    int getSelectedDotSize();

    String getColor();

    String getSelectedColor();

    double getInterval();

    boolean isReversed();
}
