package de.rendavia.mticket.view;

import android.content.Context;

import java.util.List;

/**
 * The form of a screen made of section views, whose fields are found by {@link FieldKey}.
 */
public abstract class FieldHandler extends BaseBlock {

    protected FieldHandler(Context context, List<? extends LayoutBlock> sections) {
        super(context, sections, null);
    }

    public final FieldView findField(FieldKey key) {
        return getField(key);
    }
}
