/*
 * Draws the drawable once in each cell of a grid of rows by columns, all cells square and
 * separated by the spacing. The cell side comes from the size in dp, or, without one, from the
 * view's height, so that the rows and their gaps fill it. The grid as a whole is centred
 * vertically and placed horizontally by the alignment.
 */
package de.rendavia.mticket.view.dots;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.rendavia.mticket.common.DimensionUtils;
import de.rendavia.mticket.model.ticket.IconLayout;

/**
 * Draws an icon of the given size in dp, vertically centred and aligned "left", "center" or
 * "right" as its layout says. Without a layout or size the icon fills the view's height.
 */
public class IconView extends View {
    private Drawable drawable;
    private String alignment;
    private int sizeDp;
    /**
     * Package-private so a subclass in this package can set the grid before calling setLayout; a
     * plain icon is a 1 by 1 grid.
     */
    int rows = 1;
    int columns = 1;
    int spacingDp;

    public IconView(Context context) {
        super(context);
    }

    /**
     * A null layout keeps the earlier size and alignment but still redraws.
     */
    public void setLayout(IconLayout layout) {
        if (layout != null) {
            sizeDp = layout.getSize();
            alignment = layout.getAlignment();
        }
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without a drawable or with an empty grid.
        if (drawable == null || rows <= 0 || columns <= 0) {
            return;
        }
        int spacing = DimensionUtils.dpToPx(spacingDp, getContext());
        // Example: height 100 px, 3 rows, spacing 5 px give a side of (100 - 2 * 5) / 3 = 30 px.
        int size = sizeDp > 0 ? DimensionUtils.dpToPx(sizeDp, getContext())
                : (getHeight() - (rows - 1) * spacing) / rows;
        int width = columns * size + (columns - 1) * spacing;
        int height = rows * size + (rows - 1) * spacing;

        int left;
        if ("right".equalsIgnoreCase(alignment)) {
            left = getWidth() - width;
        } else if ("left".equalsIgnoreCase(alignment)) {
            left = 0;
        } else {
            // Any other alignment, null included, centres the grid; a grid wider than the view
            // then overflows equally on both sides.
            left = (getWidth() - width) / 2;
        }
        int top = (getHeight() - height) / 2;

        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int x = left + column * (size + spacing);
                int y = top + row * (size + spacing);
                // The one drawable is moved to each cell in turn before it is drawn.
                drawable.setBounds(x, y, x + size, y + size);
                drawable.draw(canvas);
            }
        }
    }
}
