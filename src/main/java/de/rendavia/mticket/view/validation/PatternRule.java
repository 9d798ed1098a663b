/*
 * Checks a non-empty value against a regular expression; null and empty values pass.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.BaseField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternRule extends ValidationRule {
    private Pattern pattern;

    public PatternRule(final BaseField field, final String message, final Pattern pattern) {
        super(field, message);
        this.pattern = pattern;
    }

    @Override
    public final boolean validate(final BaseField field, final boolean isRawInput) {
        final String value = field.getValue(isRawInput);

        if (value != null && value.length() != 0) {
            final Matcher matcher = pattern.matcher(value);

            // matches() needs the whole value to fit the pattern, so \d+ rejects "12a" even though
            // the digits occur in it.
            return matcher.matches();
        }

        return true;
    }

}
