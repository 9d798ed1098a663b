package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

/**
 * A field edited in a dialog: a tap on the row opens an {@link AlertDialog} with the field's
 * editor, and the positive button takes the editor's text as the field's value.
 */
public abstract class DialogField extends BaseField implements DialogInterface.OnClickListener {

    private FieldChangeListener editor;
    private AlertDialog dialog;

    public DialogField(LayoutFieldView field) {
        super(field, true);
    }

    /**
     * @return the editor shown in the dialog; it must be a {@link View}
     */
    public abstract FieldChangeListener createEditor();

    public FieldChangeListener getEditor() {
        if (editor == null) {
            editor = createEditor();
        }
        return editor;
    }

    /**
     * The dialog is built once, titled with the field's label.
     */
    public AlertDialog getDialog() {
        if (dialog == null) {
            View view = (View) getEditor();
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            dialog = new AlertDialog.Builder(getContext())
                    .setTitle(getFieldModel().getLabel())
                    .setView(view)
                    .setPositiveButton(R.string.dialog_set, this)
                    .setNegativeButton(R.string.dialog_cancel, this)
                    .create();
        }
        return dialog;
    }

    @Override
    protected void bindView(FieldViewHolder viewHolder) {
        getDialog().show();
    }

    /**
     * Keeps the editor's text in step with a value set from outside; the default text is a
     * placeholder and stays out of the editor.
     */
    @Override
    public void setValue(String value) {
        if (editor != null && value != null && !value.equals(editor.getText())
                && !value.equals(getDefaultText())) {
            editor.setText(value);
        }
        super.setValue(value);
    }

    /**
     * The positive button (or -5, the editor's own confirm) takes the editor's text; the dialog
     * stays open while that value has an error.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        boolean confirm = which == DialogInterface.BUTTON_POSITIVE || which == -5;
        if (confirm) {
            submitResult(getEditor().getText());
        }
        if (!confirm || !hasError()) {
            dialogInterface.dismiss();
        }
    }
}
