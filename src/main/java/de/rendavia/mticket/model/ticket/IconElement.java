package de.rendavia.mticket.model.ticket;

/**
 * A picture shown as an icon, placed by its layout. A layout of type "grid" is an
 * {@link IconGridLayout}.
 */
public class IconElement extends PictureElement {

    private IconLayout layout;

    public final IconLayout getLayout() {
        return layout;
    }
}
