/*
 * Gives a credit line a SummaryField, whatever the model's form type, so the credit is shown and
 * never chosen through createForFormType.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.SummaryField;

/**
 * A line of the customer's credit, shown only.
 */
public class CreditFieldType extends FieldType {

    public CreditFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public BaseField createFieldView() {
        return new SummaryField(getFieldView());
    }
}
