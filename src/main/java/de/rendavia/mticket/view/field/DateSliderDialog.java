/*
 * Picker field whose dialog comes from a DateSlider. createSliderView makes a new slider,
 * configures it through initSlider and registers this field as its date-set listener. createDialog
 * then builds the dialog from the slider returned by getDateSlider.
 */
package de.rendavia.mticket.view.field;

import android.app.Dialog;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.DateSlider;

/**
 * FormField representing a {@link DateSlider} with a date-dialog inside
 */
public final class DateSliderDialog extends PickerDialogField {

    public DateSliderDialog(LayoutFieldView field) {
        super(field, (byte) 0);
    }

    @Override
    public final Dialog createDialog() {
        return getDateSlider().createDialog(getContext());
    }

    @Override
    protected final DateSlider createSliderView() {
        DateSlider dateSlider = DateSlider.newInstance();

        initSlider(dateSlider);

        // The cast needs this field to implement DateSetListener; otherwise it throws
        // ClassCastException at runtime.
        dateSlider.setListener((DateSlider.DateSetListener) this);
        return dateSlider;
    }
}
