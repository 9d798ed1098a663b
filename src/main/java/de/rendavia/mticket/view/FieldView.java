package de.rendavia.mticket.view;

import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.view.field.BaseField;

/**
 * A field of a form as a form's handler sees it: its model and its input.
 */
public interface FieldView {

    FieldModel getModel();

    BaseField getViewType();

    /**
     * Hears every change of a field of the form.
     */
    interface OnFieldChangedListener {
        void onFieldChanged(FieldView src);
    }
}
