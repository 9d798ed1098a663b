/*
 * Fails when the field's value, read as an int, is above the maximum. A null value passes, but any
 * other text that is not an int fails.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.BaseField;

public final class MaxValueRule extends ValidationRule {

    private final int maxValue;

    public MaxValueRule(final BaseField field, final String message, final int maxValue) {
        super(field, message);
        this.maxValue = maxValue;
    }

    @Override
    public final boolean validate(final BaseField field, final boolean isRawInput) {
        final String value = field.getValue(isRawInput);

        if (value == null) {
            return true;
        }

        try {
            // Integer.valueOf accepts only an optional sign and decimal digits, so "12.5", " 7",
            // "" and numbers outside the int range all fail.
            final int val = Integer.valueOf(value);
            if (val > maxValue) {
                return false;
            }
        } catch (final NumberFormatException e) {
            return false;
        }

        return true;
    }

}
