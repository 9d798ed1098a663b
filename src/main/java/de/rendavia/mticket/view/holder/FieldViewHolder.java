package de.rendavia.mticket.view.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rentero.mobile.android.R;

/**
 * Holds the views of one form field row: its label, its value and the line below them that shows
 * an error or a hint. A row may lack any of them.
 */
public class FieldViewHolder {

    private final ViewGroup view;
    private final TextView labelView;
    private final TextView valueView;
    private final TextView errorView;

    public FieldViewHolder(ViewGroup view) {
        this.view = view;
        this.labelView = (TextView) view.findViewById(R.id.rentero_layoutfield_label);
        this.valueView = (TextView) view.findViewById(R.id.rentero_layoutfield_value);
        this.errorView = (TextView) view.findViewById(R.id.rentero_layoutfield_error);
    }

    public final ViewGroup getView() {
        return view;
    }

    /**
     * A null or empty label hides the label view.
     */
    public final void setLabel(CharSequence label) {
        if (labelView != null) {
            labelView.setText(label);
            labelView.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public final void setText(CharSequence text) {
        if (valueView != null) {
            valueView.setText(text);
        }
    }

    public final void setTextColor(int color) {
        if (valueView != null) {
            valueView.setTextColor(color);
        }
    }

    public final void setErrorText(CharSequence text) {
        if (errorView != null) {
            errorView.setText(text);
        }
    }

    public final void setErrorColor(int color) {
        if (errorView != null) {
            errorView.setTextColor(color);
        }
    }

    public final void setErrorVisibility(int visibility) {
        if (errorView != null) {
            errorView.setVisibility(visibility);
        }
    }
}
