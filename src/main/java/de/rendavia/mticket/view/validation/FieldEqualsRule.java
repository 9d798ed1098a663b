/*
 * Passes when this field's processed value equals the value of another field in the same block,
 * found by name; a null value on either side counts as an empty string.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;

public final class FieldEqualsRule extends ValidationRule {

    private final String fieldName;

    public FieldEqualsRule(final BaseField field, final String message,
                           final String fieldName) {
        super(field, message);
        this.fieldName = fieldName;
    }

    @Override
    public final boolean validate(final BaseField field,
                                  final boolean isRawInput) {
        // Raw input always passes, so the comparison runs only on processed values.
        if (isRawInput) {
            return true;
        }

        final LayoutFieldView otherField = field.getFieldType().getBlock().findFieldView(fieldName);

        if (otherField != null) {
            String fieldValue = field.getValue(isRawInput);
            if (fieldValue == null) {
                fieldValue = "";
            }
            String otherFieldValue = otherField.getViewType().getValue(isRawInput);
            if (otherFieldValue == null) {
                otherFieldValue = "";
            }
            if (!fieldValue.equals(otherFieldValue)) {
                return false;
            }

        } else {
            // If no field with that name exists in the block, the rule fails.
            return false;
        }
        return true;
    }

}
