package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.LocationField;

/**
 * A stop where the journey starts, ends or passes by.
 */
public class OriginFieldType extends FieldType {

    public OriginFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public BaseField createFieldView() {
        return new LocationField(getFieldView());
    }
}
