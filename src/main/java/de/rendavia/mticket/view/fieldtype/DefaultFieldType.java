package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;

/**
 * A field of a product or customer form; its input follows its form type.
 */
public class DefaultFieldType extends FieldType {

    public DefaultFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }
}
