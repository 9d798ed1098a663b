package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

/**
 * The switch that makes a ticket personal: a tap turns it on ("true") or off ("false"). While it
 * is on, the fields of category "personalization" in its block must be filled; fields with a
 * {@link de.rendavia.mticket.view.validation.SwitchRule} must then stay empty.
 */
public class PersonalizationView extends BaseField {

    public PersonalizationView(LayoutFieldView field) {
        super(field, true);
    }

    @Override
    protected void bindView(FieldViewHolder viewHolder) {
        setValue(String.valueOf(!a_4()));
    }

    /**
     * @return true while the switch is on
     */
    public final boolean a_4() {
        return Boolean.parseBoolean(getValue());
    }

    /**
     * @return true when the switch is off, or on with every personalization field of its block
     *         filled
     */
    public final boolean isComplete() {
        if (!a_4()) {
            return true;
        }
        for (LayoutFieldView field : getFieldType().getBlock().getFieldViews()) {
            if ("personalization".equals(field.getModel().getCategory()) && field.getViewType() != this
                    && !field.getViewType().hasValue(false)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getDisplayValue() {
        return getContext().getString(a_4() ? R.string.rentero_field_switch_on : R.string.rentero_field_switch_off);
    }
}
