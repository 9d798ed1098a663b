package de.rendavia.mticket.view.field;

import com.google.gson.JsonElement;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

/**
 * A sub product that the customer adds to a product or leaves out, e.g. a bicycle ticket: a tap
 * switches it between "1" and "0". The sub product is named by the field's "product_id" parameter,
 * else by the product of its model.
 */
public class ProductFieldView extends BaseField {

    public ProductFieldView(LayoutFieldView field) {
        super(field, true);
    }

    public final int getProductId() {
        JsonElement id = getFieldModel().getParameters().get("product_id");
        if (!GsonHolder.isNull(id)) {
            return id.getAsInt();
        }
        return getFieldModel().getModel() != null ? getFieldModel().getModel().getId() : 0;
    }

    @Override
    protected void bindView(FieldViewHolder viewHolder) {
        setValue(isSelected() ? "0" : "1");
    }

    private boolean isSelected() {
        return "1".equals(getValue()) || "true".equals(getValue());
    }

    @Override
    protected String getDisplayValue() {
        return getContext().getString(isSelected() ? R.string.rentero_field_switch_on : R.string.rentero_field_switch_off);
    }
}
