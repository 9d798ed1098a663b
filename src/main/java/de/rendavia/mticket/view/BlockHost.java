package de.rendavia.mticket.view;

/**
 * What hosts a product form.
 */
public interface BlockHost {

    /**
     * Hears the changes of the form's fields.
     */
    interface Callback extends LayoutFieldView.FieldChangeListener {
    }
}
