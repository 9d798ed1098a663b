/*
 * Fails when the field's value, read as an int, is below the minimum. A null value passes, while
 * an empty or non-numeric string fails because parsing throws.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.BaseField;

public final class MinValueRule extends ValidationRule {

    private final int minValue;

    public MinValueRule(final BaseField field, final String message, final int minValue) {
        super(field, message);
        this.minValue = minValue;
    }

    @Override
    public final boolean validate(final BaseField field, final boolean isRawInput) {

        final String value = field.getValue(isRawInput);

        if (value == null) {
            return true;
        }

        try {
            // With a minimum of 18, "17" fails, "18" passes and "-5" fails.
            final int val = Integer.valueOf(value);
            if (val < minValue) {
                return false;
            }
        } catch (final NumberFormatException e) {
            return false;
        }

        return true;
    }

}
