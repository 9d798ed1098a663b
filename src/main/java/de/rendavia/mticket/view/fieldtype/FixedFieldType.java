package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.view.field.VoucherField;

/**
 * A value the form sends as it is. With a label it is shown as a read-only row, a voucher as the
 * cart's voucher row; without a label it is not shown.
 */
public class FixedFieldType extends FieldType {

    public FixedFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public BaseField createFieldView() {
        FieldModel model = getFieldView().getModel();
        if ("voucher".equals(model.getFormType())) {
            return new VoucherField(getFieldView());
        }
        if (model.getLabel() == null || model.getLabel().length() == 0) {
            return createHiddenField();
        }
        return new BaseField(getFieldView(), false);
    }
}
