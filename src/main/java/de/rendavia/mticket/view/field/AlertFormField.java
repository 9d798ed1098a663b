package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.LayoutFieldView;

/**
 * Base of fields whose input is shown in an alert dialog together with the field's error.
 */
public abstract class AlertFormField extends BaseField {

    public AlertFormField(LayoutFieldView field) {
        super(field, true);
    }
}
