package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.BaseBlock;
import de.rendavia.mticket.view.LayoutFieldView;

/**
 * A field that stands for a group of further fields, e.g. a sub product. Listeners added to the
 * field also hear that group's fields.
 */
public class ListenableFieldView extends BaseField {

    private final BaseBlock listenerBlock;

    /**
     * @param listenerBlock the group's fields, or null for a field without a group
     */
    public ListenableFieldView(LayoutFieldView field, BaseBlock listenerBlock) {
        super(field, false);
        this.listenerBlock = listenerBlock;
    }

    public final BaseBlock getListenerBlock() {
        return listenerBlock;
    }
}
