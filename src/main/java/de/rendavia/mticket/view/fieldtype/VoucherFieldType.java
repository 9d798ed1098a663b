package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.CodeField;
import de.rendavia.mticket.view.field.VoucherField;

/**
 * A voucher: with form type "code" the entry of a voucher code, else a voucher in the cart.
 */
public class VoucherFieldType extends FieldType {

    public VoucherFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public BaseField createFieldView() {
        if ("code".equals(getFieldView().getModel().getFormType())) {
            return new CodeField(getFieldView());
        }
        return new VoucherField(getFieldView());
    }
}
