package de.rendavia.mticket.view;

import android.content.Context;

import java.util.List;

/**
 * The form of the summary screen: its sections' fields, each of whose changes the screen hears.
 */
public class DefaultFieldHandler extends FieldHandler {

    public DefaultFieldHandler(Context context, List<BlockView> sections,
                               final FieldView.OnFieldChangedListener listener) {
        super(context, sections);
        if (listener != null) {
            addListener(new LayoutFieldView.FieldChangeListener() {
                @Override
                public void onFieldChanged(LayoutFieldView fieldView) {
                    listener.onFieldChanged(fieldView);
                }
            });
        }
    }
}
