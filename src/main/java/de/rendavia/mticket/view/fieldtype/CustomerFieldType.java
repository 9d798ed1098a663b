/*
 * Chooses the input for a customer field by its model's type. A consent gets a
 * CustomerConsentFieldView, either connected-client type gets an AuthorizableFieldView, and every
 * other type falls back to the form-type choice in FieldType.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.AuthorizableFieldView;
import de.rendavia.mticket.view.field.CustomerConsentFieldView;

/**
 * A field about the customer: personal data, a consent, an account or a connected identity.
 */
public class CustomerFieldType extends FieldType {

    public CustomerFieldType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public BaseField createFieldView() {
        String type = getFieldView().getModel().getType();
        if ("customer_consent".equals(type)) {
            return new CustomerConsentFieldView(getFieldView());
        } else if ("rentero_connect_client".equals(type) || "rentero_connect_client_authorized".equals(type)) {
            return new AuthorizableFieldView(getFieldView());
        }
        // A null or unknown model type matches neither branch, because equals is called on the
        // literal, and is edited as its form type says.
        return createForFormType();
    }
}
