package de.rendavia.mticket.view.field.requirement;

import de.rendavia.mticket.view.field.BaseField;

/**
 * Decides whether a field must have a value before its form is accepted. By default the field's
 * model decides (see {@link de.rendavia.mticket.view.LayoutFieldView#isRequired()}); fields with
 * their own condition override {@link #isRequired()}.
 */
public class FieldRequirement {

    private final BaseField field;

    public FieldRequirement(BaseField field) {
        this.field = field;
    }

    public final BaseField getField() {
        return field;
    }

    public boolean isRequired() {
        return field.getFieldType().isRequired();
    }
}
