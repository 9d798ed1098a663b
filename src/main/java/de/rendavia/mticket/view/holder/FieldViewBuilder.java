package de.rendavia.mticket.view.holder;

import android.view.ViewGroup;

/**
 * Fills a freshly inflated field row: fields set its title (or label) and its first value while
 * they create their view.
 */
public class FieldViewBuilder extends FieldViewHolder {

    public FieldViewBuilder(ViewGroup view) {
        super(view);
    }

    public final void setTitle(String title) {
        setLabel(title);
    }

    public final void setValue(CharSequence value) {
        setText(value);
    }
}
