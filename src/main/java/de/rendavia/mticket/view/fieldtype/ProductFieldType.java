package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.CartItemField;
import de.rendavia.mticket.view.field.ProductFieldView;

/**
 * A product: in the cart's summary a cart item (tap to change, long press to remove); with form
 * type "subproduct" a sub product added to the product of the form.
 */
public class ProductFieldType extends FieldType {

    public ProductFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public BaseField createFieldView() {
        if ("subproduct".equals(getFieldView().getModel().getFormType())) {
            return new ProductFieldView(getFieldView());
        }
        return new CartItemField(getFieldView());
    }
}
