/*
 * Names the two product pager tabs with fixed integer ids that are saved in preferences; fromId
 * maps an id back to its tab and returns null for any id not listed.
 */
package de.rendavia.mticket.buyticket.list;

public enum ProductTab {

    PRODUCTS(0),
    FAVORITES(1);

    private final int id;

    ProductTab(final int id) {
        this.id = id;
    }

    public final int getId() {
        return this.id;
    }

    public static ProductTab fromId(final int targetId) {
        for (final ProductTab tab : values()) {
            if (tab.id == targetId) {
                return tab;
            }
        }
        return null;
    }

}
