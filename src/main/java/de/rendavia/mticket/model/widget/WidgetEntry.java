package de.rendavia.mticket.model.widget;

/**
 * An entry of the product widget as the overview opens it: type 1 is a product, any other a
 * product with stored values.
 */
public interface WidgetEntry {
    int getType();

    long getProductId();

    /**
     * The stored cart item, as JSON.
     */
    String getFavoriteId();
}
