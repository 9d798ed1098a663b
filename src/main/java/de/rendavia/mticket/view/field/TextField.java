/*
 * Edits free text in a dialog through a TextEditor whose keyboard comes from the keyboard_type
 * parameter. The editor is created with the initial value and rebound to it on each bind. The
 * initial value is also what gets written to the request. Editor actions for next and done are
 * handled here.
 */
package de.rendavia.mticket.view.field;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.edittext.TextEditor;

import java.util.HashMap;

public class TextField extends DialogField implements TextView.OnEditorActionListener {

	private final static String TAG = "am";

    @Override
	public FieldChangeListener createEditor() {
		return createEditText();
	}

	/**
	 * Maps keyboard_type names to input type flags; names not listed fall back to
	 * sentence-capitalised text.
	 */
	private static final HashMap<String, Integer> KEYBOARD_TYPES = new HashMap<String, Integer>();
	static {
		KEYBOARD_TYPES.put("text", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		KEYBOARD_TYPES.put("numbertext", InputType.TYPE_CLASS_TEXT);
		KEYBOARD_TYPES.put("number", InputType.TYPE_CLASS_NUMBER);
		KEYBOARD_TYPES.put("phone", InputType.TYPE_CLASS_PHONE);
		KEYBOARD_TYPES.put("email", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		KEYBOARD_TYPES.put("url", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_URI);

	}

	public TextField(LayoutFieldView blockItem) {
		super(blockItem);
	}

	@Override
	public final String getValue() {
		return getEditor().getText();
	}

	public TextEditor createEditText() {
		TextEditor editText = new TextEditor(getContext());
		if (getInitialValue() != null) {
			editText.setText(getInitialValue());
		}

		// A missing or unknown keyboard_type gets the same sentence-capitalised text input as the
		// text entry.
		if (getSession().getParameters().has("keyboard_type")) {
			final String keyboardType = getSession().getParameters().get("keyboard_type").getAsString();
			final Integer keyboardTypeId = KEYBOARD_TYPES.get(keyboardType);
			if (keyboardTypeId != null) {
				editText.setInputType(keyboardTypeId);
			} else {
				editText.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			}
		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		}
		
		editText.setOnEditorActionListener(this);

		return editText;
	}

	@Override
	public void bindView(FieldViewHolder viewHolder) {
		// Each bind resets the editor to the initial value before the parent binds, rather than
		// keeping leftover editor text.
		getEditor().setText(getInitialValue());
		super.bindView(viewHolder);
	}

	@Override
	public void writeValue(JsonObject params, boolean clear, boolean setDefaults) {
		putValue(params, getInitialValue());
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		LogCat.d(TAG, "onEditorAction actionId=" + actionId + " KeyEvent=" + event);

		// Next is passed to the dialog's click handler with the code -5, and done toggles the soft
		// keyboard. Both consume the action. Any other action returns false so default handling
		// runs.
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			LogCat.v(TAG, "onEditorAction NEXT");
			
			onClick(getDialog(), -5);
			return true;
		} else if (actionId == EditorInfo.IME_ACTION_DONE) {
			LogCat.v(TAG, "onEditorAction DONE");

			final InputMethodManager imm =
					(InputMethodManager) getBlock().getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			return true;
		}
		return false;
	}
}
