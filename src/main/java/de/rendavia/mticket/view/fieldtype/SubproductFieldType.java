package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.ListenableFieldView;

/**
 * A sub product that comes with the product of the form, shown by name.
 */
public class SubproductFieldType extends FieldType {

    public SubproductFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public BaseField createFieldView() {
        return new ListenableFieldView(getFieldView(), null);
    }
}
