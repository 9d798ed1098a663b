/*
 * Date-entry field that collects day, month and year in three numeric text boxes inside an alert
 * dialog and keeps the chosen date in a Calendar. buildDialog inflates the keypad layout and works
 * out the allowed range from the field's DateRule minimum and maximum rules. It also wires
 * watchers that pad, range-check and auto-advance each box while copying the typed numbers into
 * day, month and year. A positive press rebuilds a Calendar from those numbers. Impossible dates
 * and dates outside the range are rejected with a separate error alert; otherwise the date is
 * submitted and the dialog dismissed. The stored calendar also drives the display text and the
 * JSON value written with the form.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.validation.DateRule;
import de.rendavia.mticket.view.validation.RuleList;
import de.rentero.mobile.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class DateDialog extends FormField {

    private static final String TAG = "n";

    /**
     * timestamp for minimum date in milliseconds since the epoch (@link{System#currentTimeMillis()}
     */
    private long minTime;
    /**
     * timestamp for maximum date in milliseconds since the epoch (@link{System#currentTimeMillis()}
     */
    private long maxTime = Long.MAX_VALUE;

    /**
     * message to display, if min-value fails
     */
    private String minMessage;
    /**
     * message to display, if max-value fails
     */
    private String maxMessage;

    /**
     * Display pattern of this instance, taken from the model's format parameter in createView.
     */
    private String format;

    /**
     * The confirmed or loaded date. It is null until setValue gets a non-null value or a date is
     * confirmed. It pre-fills the boxes and seeds the starting point for the range check.
     */
    private Calendar calendar;
    /**
     * Set in buildDialog and used by setError to show messages inside the dialog.
     */
    private TextView errorView;
    /**
     * The last submitted string. It stays null until a date is confirmed.
     */
    private String result;

    TextInputEditText dayField;
    TextInputEditText monthField;
    TextInputEditText yearField;

    /**
     * Numbers last parsed from the boxes. Day and year are 0 when their box is empty. Month is
     * zero-based, so an empty month box gives -1.
     */
    int year;
    int month;
    int day;

    public DateDialog(LayoutFieldView field) {
        super(field);
    }

    @Override
    protected final FieldViewHolder createView(LayoutInflater inflater, FieldModel model) {
        // Each instance keeps its own pattern.
        format = model.getParameters().get("format").getAsString();
        // The pattern is stored before delegating so that formatDisplayDate can use it when values
        // are bound.
        return super.createView(inflater, model);
    }

    @Override
    public final void showDialog() {
        // Re-parses the current value into the calendar before showing, so the calendar matches
        // getValue().
        parseDate(calendar, getValue());
        super.showDialog();
    }

    @Override
    public final AlertDialog.Builder buildDialog(AlertDialog.Builder builder) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.rentero_dialog_date_numberpad, null, false);

        errorView = (TextView) view.findViewById(R.id.rentero_text_error);

        dayField = (TextInputEditText) view.findViewById(R.id.editText_day);
        monthField = (TextInputEditText) view.findViewById(R.id.editText_month);
        yearField = (TextInputEditText) view.findViewById(R.id.editText_year);

        // do some validation
        long now;
        if (calendar != null) {
            now = calendar.getTimeInMillis();
        } else {
            now = System.currentTimeMillis();
        }
        List<DateRule> rules = getRules().filterByType(DateRule.class);
        List<DateRule> minRules = RuleList.filterAndSort(rules, true);
        List<DateRule> maxRules = RuleList.filterAndSort(rules, false);

        if (minRules.size() > 0) {
            // Uses the last minimum rule and the first maximum rule in the order returned by
            // RuleList.filterAndSort. With no rules, minTime stays 0 and maxTime stays
            // Long.MAX_VALUE. Example: if the minimum rule's time lies after now, now moves up to
            // minTime.
            minTime = minRules.get(minRules.size() - 1).getDate().getTime();
            minMessage = minRules.get(minRules.size() - 1).getMessage();
            if (minTime > now) {
                now = minTime;
            }
        }
        if (maxRules.size() > 0) {
            maxTime = maxRules.get(0).getDate().getTime();
            maxMessage = maxRules.get(0).getMessage();
            if (maxTime < now) {
                now = maxTime;
            }
        }

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(now);

        // Pressing Done on the year keyboard clicks the positive button, which runs the same check
        // as a tap. Returning false lets the default editor action run as well.
        yearField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Dialog dialog = getDialog();
                    Button button = null;
                    if (dialog != null) {
                        button = (Button) dialog.findViewById(android.R.id.button1);
                    }
                    button.performClick();
                }
                return false;
            }
        });

        /**
         * textchange will be called when text is added OR removed.
         * we need to place text listeners first instead of focus changed listeners, to support
         * the behavior that numbers are added in the beginning.
         *
         * e.g. type 4 as day, then we have "04" and not "40".
         *
         * if we only do this on focus changed, we have to type both numbers and won't have this
         * behavior.
         */
        dayField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text also passes isDigitsOnly, and parseIntOr then turns it into day 0.
                if (TextUtils.isDigitsOnly(s.toString())) {
                    // Example: typing 4 gives "04" and moves focus to the month box. Typing 0 to 3
                    // waits for a second digit, since 10 to 31 are possible. The insert re-enters
                    // this watcher with two digits, which then runs the range check.
                    if (s.length() == 1 && parseIntOr(s, 0) >= 4) {
                        s.insert(0, "0");
                        if (dayField.isFocused()) {
                            View next = dayField.focusSearch(View.FOCUS_RIGHT);
                            if (next != null) {
                                next.requestFocus();
                            }
                        }
                    } else if (s.length() == 2) {
                        // "00" and values above 31 are cleared. The length of the month is not
                        // checked here; a day like 31 in a 30-day month is caught on submit.
                        if (parseIntOr(dayField.getEditableText(), 0) == 0 || parseIntOr(dayField.getEditableText(), 0) > 31) {
                            s.delete(0, s.length());
                            dayField.setText("");
                        } else {
                            if (dayField.isFocused()) {
                                View next = dayField.focusSearch(View.FOCUS_RIGHT);
                                if (next != null) {
                                    next.requestFocus();
                                }
                            }
                        }
                    } else if (s.length() > 2) {
                        // A third digit is removed, so the first two digits are kept.
                        s.delete(s.length() - 1, s.length());
                        if (dayField.isFocused()) {
                            View next = dayField.focusSearch(View.FOCUS_RIGHT);
                            if (next != null) {
                                next.requestFocus();
                            }
                        }
                    }

                    day = parseIntOr(s, 0);
                }
            }

        });

        monthField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isDigitsOnly(s.toString())) {
                    // Only 2 to 9 are padded at once, because 0 and 1 can still start a valid
                    // month such as 10 to 12.
                    if (s.length() == 1 && parseIntOr(s, 0) >= 2) {
                        s.insert(0, "0");
                        if (monthField.isFocused()) {
                            View next = monthField.focusSearch(View.FOCUS_RIGHT);
                            if (next != null) {
                                next.requestFocus();
                            }
                        }
                    } else if (s.length() == 2) {
                        // "00" and values above 12 are cleared, so an empty box leaves month at
                        // -1.
                        if (parseIntOr(s, 0) == 0 || parseIntOr(s, 0) > 12) {
                            s.delete(0, s.length());
                            monthField.setText("");
                        } else {
                            if (monthField.isFocused()) {
                                View next = monthField.focusSearch(View.FOCUS_RIGHT);
                                if (next != null) {
                                    next.requestFocus();
                                }
                            }
                        }
                    } else if (s.length() > 2) {
                        s.delete(s.length() - 1, s.length());
                        if (monthField.isFocused()) {
                            View next = monthField.focusSearch(View.FOCUS_RIGHT);
                            if (next != null) {
                                next.requestFocus();
                            }
                        }
                    }

                    if (parseIntOr(s, 0) > 12) {
                        s.delete(0, s.length());
                    }

                    // month is 0 based
                    month = parseIntOr(s, 0) - 1;
                }
            }

        });

        yearField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isDigitsOnly(s.toString())) {
                    // Empty text gives 0 here. The year field is re-read below, after any prefix
                    // has been inserted.
                    int year = parseIntOr(s, 0);

                    int currentYear = new GregorianCalendar().get(Calendar.YEAR);

                    if (s.length() == 2) {
                        // 19 and 20 are left alone because they may be the start of a four-digit
                        // year. Any other two digits yy become 20yy, unless 20yy lies after the
                        // current year, in which case they become 19yy. The insert re-enters this
                        // watcher with four digits.
                        if (year != 19 && year != 20) {
                            // two-digit years after the current one belong to the 1900s
                            if (year + 2000 > currentYear) {
                                s.insert(0, "19");
                            } else {
                                s.insert(0, "20");
                            }

                            if (yearField.isFocused()) {
                                View next = yearField.focusSearch(View.FOCUS_RIGHT);
                                if (next != null) {
                                    next.requestFocus();
                                }
                            }
                        }
                    } else if (s.length() == 4) {
                        // Focus moves on only for a year strictly within the hundred years before
                        // the current year. Other four-digit years stay in the box, so they can be
                        // corrected.
                        if (year < currentYear && year > currentYear - 100) {
                            if (yearField.isFocused()) {
                                View next = yearField.focusSearch(View.FOCUS_RIGHT);
                                if (next != null) {
                                    next.requestFocus();
                                }
                            }
                        }
                    } else if (s.length() > 4) {
                        // A fifth digit is removed, keeping the first four.
                        s.delete(s.length() - 1, s.length());
                        if (yearField.isFocused()) {
                            View next = yearField.focusSearch(View.FOCUS_RIGHT);
                            if (next != null) {
                                next.requestFocus();
                            }
                        }
                    }

                    DateDialog.this.year = parseIntOr(yearField.getEditableText(), 0);
                }
            }

        });

        monthField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On delete, month is re-read from the box, and an empty box sends focus back to
                // the day box. Returning false lets the delete itself go ahead.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    month = parseIntOr(monthField.getEditableText(), 0) - 1;
                    if (monthField.getText().length() == 0) {
                        if (v.isFocused()) {
                            View next = v.focusSearch(View.FOCUS_LEFT);
                            if (next != null) {
                                next.requestFocus();
                            }
                        }
                    }
                }
                return false;
            }
        });

        yearField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Same as for the month: on delete, year is re-read, and an empty box sends
                    // focus left to the month box.
                    year = parseIntOr(yearField.getEditableText(), 0);
                    if (yearField.getText().length() == 0) {
                        if (v.isFocused()) {
                            View next = v.focusSearch(View.FOCUS_LEFT);
                            if (next != null) {
                                next.requestFocus();
                            }
                        }
                    }
                }
                return false;
            }
        });

        dayField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Editable inputText = dayField.getEditableText();
                // Entering a box clears it, so a value is always typed again from scratch. Leaving
                // a box with a single digit from 1 to 9 pads it with a leading zero, which runs
                // the text watcher again.
                if (hasFocus) {
                    inputText.clear();
                    return;
                }
                if (inputText.length() == 1) {
                    int i = parseIntOr(inputText, -1);
                    if (i > 0 && i <= 9) {
                        inputText.insert(0, "0");
                    }
                }
            }
        });

        monthField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Editable inputText = monthField.getEditableText();
                // The month box follows the same clear-on-enter, pad-on-leave rule as the day box.
                if (hasFocus) {
                    inputText.clear();
                    return;
                }
                if (inputText.length() == 1) {
                    int i = parseIntOr(inputText, -1);
                    if (i > 0 && i <= 9) {
                        inputText.insert(0, "0");
                    }
                }
            }
        });

        yearField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Editable inputText = yearField.getEditableText();
                if (hasFocus) {
                    inputText.clear();
                    return;
                }
                // On leaving, a four-character value below 1000 is turned into a full year.
                // Example: "0015" gives 15, which is below 20, so it becomes 2015. "0087" becomes
                // 1987. parseIntOr gives -1 for text that is not a number, which the range check
                // skips.
                int enteredYear = parseIntOr(inputText, -1);
                if (inputText.length() == 4 && enteredYear < 1000 && enteredYear >= 0) {
                    if (enteredYear < 20) {
                        enteredYear += 2000;

                    } else {
                        enteredYear += 1900;
                    }
                    inputText.clear();
                    inputText.insert(0, String.valueOf(enteredYear));
                }
            }
        });

        // setText runs the watchers, so day, month and year are filled in and short values padded.
        // Example: day 5 is set as "5", which the day watcher turns into "05". Day 1 stays "1".
        if (calendar != null && dayField != null) {
            dayField.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            monthField.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
            yearField.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        }

        // Both buttons report to this field's onClick, which checks the date before closing.
        builder.setNegativeButton(R.string.dialog_cancel, this);
        builder.setPositiveButton(R.string.dialog_set, this);

        builder.setView(view);

        return builder;
    }

    /**
     * parses the value and sets the calendar
     *
     * @param calendar calendar instance to set the date
     * @param value    date value to parse
     * @return false, if an error occurred
     */
    private static boolean parseDate(Calendar calendar, String value) {
        if (value == null) {
            return false;
        }

        SimpleDateFormat sdf;
        if (value.contains(".")) {
            if (value.contains(":")) {
                sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
            } else {
                sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            }
        } else if (value.contains("-")) {
            if (value.contains(":")) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            } else {
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            }
        } else {
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        }

        try {
            Date date = sdf.parse(value);
            calendar.setTime(date);
            return true;
        } catch (ParseException e) {
            LogCat.stackTrace(TAG, value, e);
            return false;
        }
    }

    @Override
    protected final void bindValue(FieldViewHolder viewHolder, String value, int editable) {
        // Only when editable is 1 is the value reformatted for display; otherwise the raw string
        // is bound.
        if (editable == 1) {
            value = formatDisplayDate(value);
        }
        super.bindValue(viewHolder, value, editable);
    }

    /**
     * An unparseable date is returned unchanged. An empty pattern or an invalid one falls back to
     * the default locale's medium date style.
     */
    private String formatDisplayDate(String date) {
        Calendar mCal = Calendar.getInstance();

        if (parseDate(mCal, date)) {
            if (format == null || format.isEmpty()) {
                return SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(mCal.getTime());
            }

            DateFormat sdf = null;

            try {
                sdf = new SimpleDateFormat(format, Locale.ENGLISH);
            } catch (IllegalArgumentException e) {
                LogCat.w(TAG, "getReadableDateString() IllegalArgumentException mFormat=" + format);
                // invalid pattern, fall back to the default formatter
                sdf = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            }
            return sdf.format(mCal.getTime());

        }
        return date;
    }

    @Override
    public final Dialog getDialog() {
        final Dialog dialog = super.getDialog();

        // A new show listener is set on every call and replaces the previous one. Requesting focus
        // runs that box's focus listener, which clears its text.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // With a date present, focus goes to the first empty box (day 0, month -1, year
                // 0), or to the year box if all are filled. Without a date, it goes to the day
                // box.
                if (calendar != null) {
                    // request focus and show keyboard
                    TextInputEditText focusEdit = yearField;

                    // Focus goes to the first empty field, otherwise to the year.
                    if (day == 0) {
                        focusEdit = dayField;
                    } else if (month < 0) {
                        focusEdit = monthField;
                    } else if (year == 0) {
                        focusEdit = yearField;
                    }

                    focusEdit.requestFocus();
                    focusEdit.setSelection(focusEdit.getText().length()); // set cursor at the end
                    InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.showSoftInput(focusEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // request focus and show keyboard
                    dayField.requestFocus();
                    InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.showSoftInput(dayField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -5: positive button without submit
        if (which != DialogInterface.BUTTON_POSITIVE && which != -5) {
            super.onClick(dialog, which);
            return;
        }

        boolean checked = false;

        Calendar calTmp = Calendar.getInstance();
        // Calendar is lenient by default, so out-of-range parts roll over, and comparing the
        // fields read back shows whether the date exists. Example: day 31 with month 3 (April)
        // rolls over to day 1 of May. 1 is not 31, so the invalid-date alert appears. Empty boxes
        // (day 0 or month -1) roll over in the same way.
        setCalendarDate(calTmp, day, month, year);

        if (calTmp.get(Calendar.DAY_OF_MONTH) == day && calTmp.get(Calendar.MONTH) == month && calTmp.get(Calendar.YEAR) == year) {
            // Both limits are compared in milliseconds against midnight of the entered day.
            if (calTmp.getTime().getTime() < minTime) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(getActivity().getString(R.string.error));
                alert.setMessage(minMessage);
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.create().show();
            } else if (calTmp.getTime().getTime() > maxTime) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(getActivity().getString(R.string.error));
                alert.setMessage(maxMessage);
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.create().show();
            } else {
                checked = true;
            }
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(getActivity().getString(R.string.error));
            alert.setMessage(getContext().getResources().getString(R.string.dialog_birthday_date_not_valid));
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alert.create().show();
            // Focus goes to the first empty field.
            if (day == 0) {
                dayField.requestFocus();
            } else if (month < 0) {
                monthField.requestFocus();
            } else if (year == 0) {
                yearField.requestFocus();
            }
        }

        // On any failure the date dialog stays open, and the message appears in a separate alert.
        if (!checked) {
            return;
        }

        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        setCalendarDate(calendar, day, month, year);

        // result string, without time at midnight
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // setCalendarDate always sets the time to midnight, so here the result takes the
        // yyyy-MM-dd form.
        if (calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.HOUR_OF_DAY) == 0) {
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        }
        result = sdf.format(calendar.getTime());

        submitResult(result);
        dialog.dismiss();
    }

    /**
     * set values in calendar in a consistent way
     *
     * @param day   day of month
     * @param month month as defined in {@link Calendar}. January = 0
     * @param year  e.g, year 2016 = 2016
     */
    private static void setCalendarDate(Calendar calendar, int day, int month, int year) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        // clear everything below day
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public final void setValue(String value) {
        // A calendar is created only for a non-null value. If parsing fails, a newly created
        // calendar keeps the current time, and an existing one keeps its previous date.
        if (value != null && calendar == null) {
            calendar = Calendar.getInstance();
        }

        parseDate(calendar, value);

        super.setValue(value);
    }

    @Override
    public final void setError(String errorMessage) {
        super.setError(errorMessage);
        // The error is mirrored into the dialog's error text only once buildDialog has created
        // that view.
        if (errorView != null) {
            if (errorMessage != null) {
                errorView.setText(errorMessage);
                errorView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public final void clearError() {
        super.clearError();
        // Passing null hides the dialog's error text as well.
        setError(null);
    }

    @Override
    protected final String getDisplayValue() {
        if (calendar != null) {
            // Always uses the fixed dd.MM.yyyy pattern, whatever format is set. Returns null while
            // there is no date.
            return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(calendar.getTime());
        } else {
            return null;
        }
    }

    @Override
    public final String getResult() {
        // Stays null until a date has been confirmed in onClick.
        return result;
    }

    @Override
    public final void writeValue(JsonObject formData, boolean hidden, boolean filterHidden) {
        if (calendar != null) {
            // Always writes the full date and time. Nothing is written while there is no date.
            putValue(formData, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(calendar.getTime()));
        }
    }

    /**
     * Returns num for empty text or anything that does not parse as an int. Example: "" with num 0
     * gives 0.
     */
    static int parseIntOr(Editable s, int num) {
        try {
            return Integer.parseInt(s.toString());
        } catch (NumberFormatException e) {
            return num;
        }
    }
}
