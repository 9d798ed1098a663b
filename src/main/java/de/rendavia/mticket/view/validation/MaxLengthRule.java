/*
 * Fails when the field's value is longer than the configured maximum; a null value passes.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.BaseField;

public class MaxLengthRule extends ValidationRule {

    private static final String TAG = "f";
    private final int maxLength;

    public MaxLengthRule(final BaseField field, final String message, final int maxLength) {
        super(field, message);
        this.maxLength = maxLength;
    }

    @Override
    public final boolean validate(final BaseField field, final boolean isRawInput) {
        // the rule is invalid if max length is below 1
        if (maxLength <= 0) {
            // A maximum of 0 or less turns the rule off: it logs an error and passes.
            LogCat.e(TAG, TAG + " has a invalid max length \"" + maxLength + "\". The value should be 1 or greater");
            return true;
        }

        final String value = field.getValue(isRawInput);

        if (value != null) {
            // Length counts UTF-16 chars, so with a maximum of 5 the value "abcdef" fails and
            // "abcde" passes.
            if (value.length() > maxLength) {
                return false;
            }
        }

        return true;
    }

}
