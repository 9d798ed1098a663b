package de.rendavia.mticket.view.holder;

import android.view.ViewGroup;

/**
 * Holder of a field row that shows an image instead of a value text.
 */
public class ImageViewHolder extends FieldViewHolder {

    public ImageViewHolder(ViewGroup view) {
        super(view);
    }
}
