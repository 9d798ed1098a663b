package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.BaseField;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base for rules that compare a field's date with a fixed date. Subclasses decide whether the rule
 * applies on input or on submit, and how the dates compare.
 */
public abstract class DateRule extends ValidationRule {
    /**
     * Locale.US keeps the digits ASCII. SimpleDateFormat is not thread-safe, so these shared
     * instances must be used from one thread at a time.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);

    private final Date date;

    public DateRule(final BaseField field, final String message,
                    final Date date) {
        super(field, message);
        this.date = date;
    }

    /**
     * This method should return true if it should be enforced before
     * submitting a ticket
     *
     * @return boolean true if it is enforce before validation
     */
    public abstract boolean isEnforcedOnSubmit();

    /**
     * This method should return true if it should be enforced on the raw
     * input
     *
     * @return boolean true if it is enforce on the raw intput
     */
    public abstract boolean isEnforcedOnInput();

    /**
     *
     * @return date for the rule
     */
    public final Date getDate() {
        return date;
    }

    /**
     * This functions validates a date
     *
     * @param date
     *            Date to compare to date in the rule
     * @return true if the data is valid
     */
    protected abstract boolean validateDate(Date date);

    /*
     * Does the date extraction and calls the specific implementations of
     * the extended classes
     *
     * (non-Javadoc)
     *
     * @see
     * de.rendavia.mticket.view.validation.ValidationRule#validate(de.rendavia
     * .mticket.view.field.BaseField, boolean)
     */
    @Override
    public final boolean validate(final BaseField field, final boolean isRawInput) {
        Date fieldValueDate = null;
        final String fieldValueString = field.getValue(isRawInput);

        // Date-time is tried first because the date-only format would parse the leading date and
        // drop the time. Any exception, including one for a null value, is swallowed.
        try {
            fieldValueDate = dateTimeFormat.parse(fieldValueString);
        } catch (final Exception e) {
            // ignore
        }
        if (fieldValueDate == null) {
            try {
                fieldValueDate = dateFormat.parse(fieldValueString);
            } catch (final Exception e) {
                // ignore
            }
        }
        // A value matching neither pattern, or a null value, passes this rule.
        if (fieldValueDate == null) {
            return true;
        }
        return validateDate(fieldValueDate);
    }

}
