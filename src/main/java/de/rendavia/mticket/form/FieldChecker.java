package de.rendavia.mticket.form;

import de.rendavia.mticket.model.field.FieldModel;

/**
 * Tells the fields the customer must fill from those the app or the server fill.
 */
public final class FieldChecker {

    private FieldChecker() {
    }

    /**
     * @return false for fixed, shown-only and hidden fields and for fields that have a value
     */
    public static boolean requiresInput(FieldModel field) {
        if ("fixed".equals(field.getType()) || "display".equals(field.getType())
                || "hidden".equals(field.getFormType())) {
            return false;
        }
        return field.getValue() == null || field.getValue().length() == 0;
    }
}
