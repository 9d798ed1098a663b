package de.rendavia.mticket.view.edittext.zone;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.view.field.FieldChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor of the tariff zones of a zone field: one input per zone. Its text is the entered zones
 * joined by ", ". The listener hides the field when the product has no zones and may confirm only
 * while at least the required number of zones is entered, each of an allowed length.
 */
public class ZoneEditor extends LinearLayout implements FieldChangeListener {

    /**
     * Told how the field and its confirm button must change with the editor's content.
     */
    public interface ZoneEditorListener {
        void hide();

        void show();

        void enableConfirm();

        void disableConfirm();

        void confirm();
    }

    private final List<EditText> inputs = new ArrayList<>();
    private ZoneEditorListener listener;
    private int numberRequired;
    private int minLength;

    public ZoneEditor(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setListener(ZoneEditorListener listener) {
        this.listener = listener;
    }

    /**
     * Creates one input per zone; the entered zones are dropped.
     *
     * @param window      the dialog's window, which then opens with the keyboard; may be null
     * @param contentType "numeric" for zones made of digits
     */
    public void initialize(Window window, int numberRequired, int zoneCount, int minLength, int maxLength,
                           String contentType) {
        this.numberRequired = numberRequired;
        this.minLength = minLength;
        removeAllViews();
        inputs.clear();
        for (int i = 0; i < zoneCount; i++) {
            final EditText input = new EditText(getContext());
            input.setSingleLine(true);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            input.setInputType("numeric".equals(contentType) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            final boolean last = i == zoneCount - 1;
            input.setImeOptions(last ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (last && actionId == EditorInfo.IME_ACTION_DONE && isComplete() && listener != null) {
                        listener.confirm();
                        return true;
                    }
                    return false;
                }
            });
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateConfirm();
                }
            });
            inputs.add(input);
            addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        if (listener != null) {
            if (zoneCount == 0) {
                listener.hide();
            } else {
                listener.show();
            }
        }
        updateConfirm();
    }

    /**
     * @return the entered zones, in input order, without blanks
     */
    public List<String> getZones() {
        List<String> zones = new ArrayList<>();
        for (EditText input : inputs) {
            String zone = input.getText().toString().trim();
            if (zone.length() > 0) {
                zones.add(zone);
            }
        }
        return zones;
    }

    /**
     * Fills the inputs in order; values beyond the inputs are dropped.
     *
     * @param check whether the confirm button is updated for the new content
     */
    public void setValues(List<String> values, boolean check) {
        for (int i = 0; i < inputs.size(); i++) {
            inputs.get(i).setText(i < values.size() ? values.get(i).trim() : "");
        }
        if (check) {
            updateConfirm();
        }
    }

    /**
     * Prepares the editor for the user: the first input takes the focus and the confirm button
     * follows the content.
     */
    public void reset() {
        if (!inputs.isEmpty()) {
            inputs.get(0).requestFocus();
        }
        updateConfirm();
    }

    @Override
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (String zone : getZones()) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(zone);
        }
        return text.toString();
    }

    @Override
    public void setText(String text) {
        List<String> values = new ArrayList<>();
        for (String zone : text.split(",")) {
            if (zone.trim().length() > 0) {
                values.add(zone.trim());
            }
        }
        setValues(values, true);
    }

    private boolean isComplete() {
        List<String> zones = getZones();
        if (zones.size() < numberRequired) {
            return false;
        }
        for (String zone : zones) {
            if (zone.length() < minLength) {
                return false;
            }
        }
        return true;
    }

    private void updateConfirm() {
        if (listener == null) {
            return;
        }
        if (isComplete()) {
            listener.enableConfirm();
        } else {
            listener.disableConfirm();
        }
    }
}
