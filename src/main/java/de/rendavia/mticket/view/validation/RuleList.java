/*
 * An ordered list of validation rules. validate runs the rules in list order, stops at the first
 * failure and keeps that rule's message, and formatMessage then fills in the field's raw value.
 * Helper methods pick rules by class. filterAndSort selects date rules for either input checks or
 * submit checks and orders them with DateRuleComparator.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.BaseField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Class RuleList.
 *
 */
public class RuleList extends ArrayList<ValidationRule> {
    private static final String TAG = "p";
    /**
     * The message of the last failing rule; a failing validate sets it and only reset clears it.
     */
    private String errorMessage;

    public final String formatMessage(final BaseField field) {
        if (errorMessage != null && errorMessage.contains("%value%")) {
            String value = field.getValue(true);
            if (value == null) {
                value = "";
            }
            // The replacement is written back into the stored message. Later calls return the
            // already filled text even if the field has changed, until the next failing validate
            // stores a new message.
            errorMessage = errorMessage.replace("%value%", value);
        }
        return errorMessage;
    }

    /**
     * Check if the rule has been done.
     *
     * @param isRawInput
     *            the use raw input
     * @return true, if successful
     */
    public final boolean validate(final BaseField field, final boolean isRawInput) {

        for (int i = 0; i < size(); i++) {
            final ValidationRule r = get(i);
            // check also sets each rule's failed flag. Rules after the first failure are not run
            // and keep their previous flag.
            if (!r.check(field, isRawInput)) {
                errorMessage = r.getMessage();
                return false;
            }
        }

        return true;
    }

    public final void reset() {
        this.errorMessage = null;
        for (int i = 0; i < this.size(); i++) {
            final ValidationRule r = get(i);
            r.reset();
        }

    }

    public final <T extends ValidationRule> List<T> filterByType(final Class<T> dateRuleClass) {
        List<T> newlist = new ArrayList<T>();
        for (int i = 0; i < this.size(); i++) {
            final ValidationRule r = get(i);
            final Class<? extends ValidationRule> valiClass = r.getClass();
            LogCat.v(TAG, "valiClass =" + valiClass);
            // isAssignableFrom also accepts subclasses, so asking for DateRule returns every
            // concrete date rule in the list.
            if (dateRuleClass.isAssignableFrom(valiClass)) {
                newlist.add((T) r);
                LogCat.i(TAG, "isInstance = true");
            }

        }

        return newlist;

    }

    public final int indexOfType(final Class<? extends ValidationRule> ruleClass) {
        for (int i = 0; i < this.size(); i++) {
            // Unlike filterByType, this needs the exact class, so a subclass does not match; -1
            // means no match.
            final ValidationRule r = get(i);

            // search for equal classes
            if (r.getClass().equals(ruleClass)) {
                return i;
            }
        }
        return -1;
    }

    public static List<DateRule> filterAndSort(List<DateRule> list, boolean tryToSubmit) {
        List<DateRule> newlist = new ArrayList<DateRule>(list.size());

        for (DateRule item : list) {
            // A rule is kept if it applies to the chosen mode: rules enforced on submit when
            // tryToSubmit is true, and rules enforced on input otherwise.
            if (tryToSubmit && item.isEnforcedOnSubmit()) {
                newlist.add(item);
            }
            if (!tryToSubmit && item.isEnforcedOnInput()) {
                newlist.add(item);
            }
        }

        Collections.sort(newlist, new DateRuleComparator());
        return newlist;
    }

}
