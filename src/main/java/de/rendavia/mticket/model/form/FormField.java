package de.rendavia.mticket.model.form;

import de.rendavia.mticket.model.field.FieldModel;

/**
 * A field the backend requires to be filled before a cart item can be bought.
 */
public class FormField extends FieldModel {
}
