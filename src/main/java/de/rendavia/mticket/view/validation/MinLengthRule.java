/*
 * Fails when a non-empty value is shorter than the minimum; null and empty values pass, so this
 * rule never rejects an empty field.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.BaseField;

public class MinLengthRule extends ValidationRule {
    private static final String TAG = "h";
    private final int minLength;

    public MinLengthRule(final BaseField field, final String message, final int minLength) {
        super(field, message);
        this.minLength = minLength;
    }

    @Override
    public final boolean validate(final BaseField field, final boolean isRawInput) {
        // A negative minimum turns the rule off with a logged error; a minimum of 0 is allowed and
        // never fails.
        if (minLength < 0) {
            LogCat.e(TAG, TAG + " has a invalid min length \"" + minLength + "\". The value should be 0 or greater.");
            return true;
        }

        final String value = field.getValue(isRawInput);

        if (value != null && value.length() != 0) {
            if (minLength > value.length()) {
                return false;
            }
        }

        return true;
    }

}
