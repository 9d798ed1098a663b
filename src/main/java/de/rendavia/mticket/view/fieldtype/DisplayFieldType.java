package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.SummaryField;

/**
 * A text the form only shows, e.g. a price line of the cart.
 */
public class DisplayFieldType extends FieldType {

    public DisplayFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public BaseField createFieldView() {
        return new SummaryField(getFieldView());
    }
}
