/*
 * Fails a processed value only when the block's personalization view returns true from a_4() and
 * this rule's own field has a value. Raw input, a false result and a missing personalization view
 * all pass.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.PersonalizationView;

public class SwitchRule extends ValidationRule {
    public static final String TAG = "l";

    public SwitchRule(final BaseField field, final String message) {
        super(field, message);
    }

    @Override
    public final boolean validate(final BaseField field, final boolean isRawInput) {
        if (isRawInput) {
            return true;
        }

        // Reads the field stored in the rule, not the field passed as an argument.
        final PersonalizationView pView = getField().getFieldType().getBlock().getPersonalizationField();

        if (pView != null) {
            if (pView.a_4() == true) {
                final boolean fieldValue = getField().hasValue(isRawInput);

                if (fieldValue == true) {
                    return false;
                }
            }

        } else {
            LogCat.e(TAG, "could not find switch");
            return true;
        }

        return true;
    }

}
