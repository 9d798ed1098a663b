package de.rendavia.mticket.view.field;

/**
 * The editor that a {@link DialogField} shows in its dialog: it holds the text being edited.
 */
public interface FieldChangeListener {

    String getText();

    void setText(String text);
}
