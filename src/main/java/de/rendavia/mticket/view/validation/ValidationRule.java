package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.BaseField;

/**
 * The Class ValidationRule.
 *
 */
public abstract class ValidationRule {

    /**
     * The message.
     */
    private String message;

    /**
     * The field to check.
     */
    private final BaseField field;

    /**
     * name of this rule
     */
    private final String name;

    /**
     * The failed flag.
     */
    private boolean failed = false;

    /**
     * Instantiates a new validation rule.
     *
     * @param name    the name of the rule. It might be any string or <code>null</code>.
     * @param field   the field
     * @param message the message
     */
    public ValidationRule(final String name, final BaseField field, final String message) {
        this.name = name;
        this.field = field;
        this.message = message;
    }

    /**
     * Rules built this way have a null name.
     */
    public ValidationRule(final BaseField field, final String message) {
        this(null, field, message);
    }

    /**
     * Gets the field to check.
     *
     * @return the field
     */
    public final BaseField getField() {
        return field;
    }

    /**
     * Returns true when the field passes. check() and RuleList hand the field through as an
     * argument; SwitchRule reads getField() instead.
     */
    public abstract boolean validate(BaseField field, boolean isRawInput);

    /**
     * Check if the rule has been done.
     *
     * @param isRawInput whether the data from the Input field should be used
     *                   or the processed values
     * @return true, if successful
     */
    public final boolean check(final BaseField field, final boolean isRawInput) {

        // failed is cleared on every call so it reflects only the latest check.
        failed = false; // default state

        if (!validate(field, isRawInput)) {
            failed = true;
            return false;
        }

        return true;
    }

    /**
     * Gets the message.
     *
     * @return the message
     */
    public final String getMessage() {
        return message;
    }

    /**
     * The message can be replaced after construction; RuleList reads it when a check fails.
     */
    public final void setMessage(String message) {
        this.message = message;
    }

    /**
     * Checks if is failed.
     *
     * @return true, if is failed
     */
    public final boolean isFailed() {
        return failed;
    }

    /**
     * Resets this rule to the default state, aka failed=false
     */
    public final void reset() {
        failed = false; // default state
    }

}
