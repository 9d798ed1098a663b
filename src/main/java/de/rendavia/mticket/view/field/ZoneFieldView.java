package de.rendavia.mticket.view.field;

import de.rendavia.mticket.model.field.Product;
import de.rendavia.mticket.view.LayoutFieldView;

/**
 * Shows the tariff product of a product form, whose parameters say how many zones the customer
 * enters. The zone field that takes the zones listens to it and is set up for its product.
 */
public class ZoneFieldView extends BaseField {

    public ZoneFieldView(LayoutFieldView field) {
        super(field, false);
    }

    /**
     * The listener hears the field's product at once.
     */
    public final void setValueListener(LayoutFieldView.ValueListener listener) {
        listener.onValueSelected(getFieldModel().getModel());
    }

    @Override
    protected String getDisplayValue() {
        Product product = getFieldModel().getModel();
        if (getValue() != null || product == null) {
            return getValue();
        }
        return product.getZone().getName() != null ? product.getZone().getName() : product.getName();
    }
}
