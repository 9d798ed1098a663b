/*
 * Wraps a single-line EditText that fills the width, and gives its text to the FieldChangeListener
 * methods. Input type and editor actions are passed straight on to it, so keyboard and done-key
 * handling are set through this view.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.rendavia.mticket.view.field.FieldChangeListener;

/**
 * The one-line text editor of a text field's dialog.
 */
public class TextEditor extends FrameLayout implements FieldChangeListener {

    private final EditText editText;

    public TextEditor(Context context) {
        super(context);
        editText = new EditText(context);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public String getText() {
        return editText.getText().toString();
    }

    @Override
    public void setText(String text) {
        editText.setText(text);
        // Puts the cursor after the last character, so typing continues the text set here.
        editText.setSelection(editText.getText().length());
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }
}
