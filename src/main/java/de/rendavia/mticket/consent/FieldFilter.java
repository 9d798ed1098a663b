package de.rendavia.mticket.consent;

import de.rendavia.mticket.model.product.CheckoutField;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks checkout fields by their type.
 */
public final class FieldFilter {

    private FieldFilter() {
    }

    /**
     * @return the fields of the type, in order; a null list gives none
     */
    public static List<CheckoutField> filterByType(List<CheckoutField> fields, String type) {
        List<CheckoutField> result = new ArrayList<>();
        if (fields != null) {
            for (CheckoutField field : fields) {
                if (field != null && type.equals(field.getType())) {
                    result.add(field);
                }
            }
        }
        return result;
    }
}
