package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.DateSlider;
import de.rendavia.mticket.view.validation.DateRule;
import de.rendavia.mticket.view.validation.RuleList;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A field whose date and time are picked with a {@link DateSlider}. The slider starts at the
 * field's value (or now) and keeps within the field's date rules; the picked moment becomes the
 * value as "yyyy-MM-dd HH:mm:ss" when the dialog's positive button is pressed.
 */
public abstract class PickerDialogField extends BaseDialog implements DateSlider.DateSetListener {

    private DateSlider dateSlider;
    private String result;

    public PickerDialogField(LayoutFieldView field, byte digitsOnly) {
        super(field, digitsOnly);
    }

    protected abstract DateSlider createSliderView();

    public final DateSlider getDateSlider() {
        if (dateSlider == null) {
            dateSlider = createSliderView();
        }
        return dateSlider;
    }

    /**
     * Sets the slider's first moment and its limits from the value and the date rules.
     */
    protected final void initSlider(DateSlider slider) {
        long time = System.currentTimeMillis();
        if (getValue() != null) {
            try {
                time = DateRule.dateTimeFormat.parse(getValue()).getTime();
            } catch (ParseException e) {
                // not a date: start at now
            }
        }
        slider.setTime(time);

        List<DateRule> rules = getRules().filterByType(DateRule.class);
        List<DateRule> minRules = RuleList.filterAndSort(rules, true);
        List<DateRule> maxRules = RuleList.filterAndSort(rules, false);
        slider.setLimits(minRules.isEmpty() ? Long.MIN_VALUE : minRules.get(minRules.size() - 1).getDate().getTime(),
                maxRules.isEmpty() ? Long.MAX_VALUE : maxRules.get(0).getDate().getTime());
    }

    /**
     * Keeps the moment the slider shows; the dialog's positive button submits it.
     */
    @Override
    public void onDateSet(DateSlider slider, Calendar selected) {
        result = DateRule.dateTimeFormat.format(new Date(selected.getTimeInMillis()));
    }

    @Override
    public String getResult() {
        return result;
    }
}
