package de.rendavia.mticket.view;

/**
 * A view whose content changes with time (e.g. a dynamic icon) and is redrawn on request.
 */
public interface Refreshable {

    void refreshChildren();
}
