package de.rendavia.mticket.fragment.navigation;

/**
 * How a screen comes in when it is shown on top of the current one.
 */
public enum FragmentAnimation {
    /**
     * The new screen slides in from the right, the current one out to the left.
     */
    DEFAULT
}
