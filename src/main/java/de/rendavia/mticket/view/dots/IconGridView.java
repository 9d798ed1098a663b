package de.rendavia.mticket.view.dots;

import android.content.Context;

import de.rendavia.mticket.model.ticket.IconGridLayout;

/**
 * Draws the icon repeated in a grid of rows and columns, spaced by the layout's spacing in dp, the
 * grid aligned as an {@link IconView} aligns its icon.
 */
public final class IconGridView extends IconView {

    public IconGridView(Context context) {
        super(context);
    }

    public void setLayout(IconGridLayout layout) {
        rows = layout.getRows();
        columns = layout.getColumns();
        spacingDp = layout.getSpacing();
        super.setLayout(layout);
    }
}
