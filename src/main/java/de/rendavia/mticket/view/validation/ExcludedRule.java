package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.BaseField;

/**
 * This is a special rule for excluded fields.
 *
 */
public class ExcludedRule extends ValidationRule {

    public ExcludedRule(BaseField field, String message) {
        super(field, message);
    }


    @Override
    public final boolean validate(BaseField field, boolean isRawInput) {
        // Passes only while the field has no value, so an excluded field must stay empty.
        return !field.hasValue(isRawInput);
    }

}
