package de.rendavia.mticket.model.field;

/**
 * Names a form field by its group (the object its value belongs to, such as "customer") and its
 * name within that group.
 */
public interface FieldIdentifier {

    String getGroup();

    String getName();
}
