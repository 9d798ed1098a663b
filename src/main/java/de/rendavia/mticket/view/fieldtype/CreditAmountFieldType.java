package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.TextField;

/**
 * The amount of credit the customer buys, entered as a number.
 */
public class CreditAmountFieldType extends FieldType {

    public CreditAmountFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public BaseField createFieldView() {
        return new TextField(getFieldView());
    }
}
