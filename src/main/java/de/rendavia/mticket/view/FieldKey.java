package de.rendavia.mticket.view;

/**
 * Names a field of a section form by its group and name (the id is 0 for a form without a
 * product).
 */
public class FieldKey extends FieldItem {

    public FieldKey(int id, String group, String name) {
        super(id, group, name);
    }
}
