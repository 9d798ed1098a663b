package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;

/**
 * A property of a payment method, e.g. the card holder; its input follows its form type.
 */
public class PaymentFieldType extends FieldType {

    public PaymentFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }
}
