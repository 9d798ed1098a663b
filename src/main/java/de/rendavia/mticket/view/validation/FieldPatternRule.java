/*
 * The rule applies only while this field has no value: any non-null value passes, even an empty
 * one. With no value, it reads another field in the same block and fails if the pattern occurs in
 * that field's value.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FieldPatternRule extends ValidationRule {

    private final String otherFieldName;
    Pattern pattern;

    public FieldPatternRule(final BaseField field, final String message,
                            final Pattern pattern, final String fieldName) {
        super(field, message);
        this.pattern = pattern;
        this.otherFieldName = fieldName;
    }

    @Override
    public final boolean validate(final BaseField field,
                                  final boolean isRawInput) {

        final String fieldValue = field.getValue(isRawInput);

        if (fieldValue != null) {

            return true;

        } else {
            final LayoutFieldView otherField = field.getFieldType().getBlock().findFieldView(otherFieldName);

            if (otherField != null) {
                String otherFieldValue = otherField.getViewType().getValue(isRawInput);
                if (otherFieldValue == null) {
                    otherFieldValue = "";
                }

                // find() matches anywhere in the text, so the pattern a against "cab" counts as a
                // hit and fails the rule. A null value in the other field is searched as an empty
                // string.
                final Matcher matcher = pattern.matcher(otherFieldValue);

                return !matcher.find();
            } else {
                return false;
            }
        }
    }

}
