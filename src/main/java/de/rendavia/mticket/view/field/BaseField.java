package de.rendavia.mticket.view.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.field.FieldDefinition;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.requirement.FieldRequirement;
import de.rendavia.mticket.view.holder.FieldViewBuilder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.validation.DateRule;
import de.rendavia.mticket.view.validation.ExcludedRule;
import de.rendavia.mticket.view.validation.FieldEqualsRule;
import de.rendavia.mticket.view.validation.FieldPatternRule;
import de.rendavia.mticket.view.validation.MaxLengthRule;
import de.rendavia.mticket.view.validation.MaxValueRule;
import de.rendavia.mticket.view.validation.MinLengthRule;
import de.rendavia.mticket.view.validation.MinValueRule;
import de.rendavia.mticket.view.validation.PatternRule;
import de.rendavia.mticket.view.validation.RuleList;
import de.rendavia.mticket.view.validation.SwitchRule;
import de.rendavia.mticket.view.validation.ValidationRule;
import de.rentero.mobile.android.R;

import java.text.ParseException;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The input of one form field, shown inside its {@link LayoutFieldView}: a row with label and
 * value that the user taps to edit. The field keeps its value, writes it into a form's JSON (under
 * the group of its definition, if any) and checks it against its requirement and its rules.
 * <p>
 * The rules come from the "validators" attribute of the field's definition, a list of objects
 * whose "type" names the rule and whose value sits under that same name: "pattern", "min_length",
 * "max_length", "min_value", "max_value", "min_date", "max_date" (yyyy-MM-dd), "equals" (the name
 * of the field whose value must be the same), "field_pattern" (with "field": the pattern that
 * field may not contain while this one is empty), "excluded" and "switch"; each has a "message".
 */
public class BaseField {

    private static final int STATUS_NONE = 0;
    private static final int STATUS_ERROR = 2;

    /**
     * False while the form is loading; the row is shown disabled and cannot be edited.
     */
    protected boolean enabled = true;

    private final LayoutFieldView fieldView;
    private final boolean clickable;
    private final RuleList rules;
    private final FieldRequirement requirement;
    private FieldViewHolder holder;
    private String value;
    private JsonElement jsonValue;
    private String errorMessage;
    private CharSequence infoText;
    private boolean awaitingResult;

    public BaseField(LayoutFieldView fieldView) {
        this(fieldView, true);
    }

    /**
     * @param clickable whether tapping the row edits the field
     */
    public BaseField(LayoutFieldView fieldView, boolean clickable) {
        this.fieldView = fieldView;
        this.clickable = clickable;
        this.value = fieldView.getModel().getValue();
        this.rules = createValidators();
        this.requirement = createValidator();
    }

    // ---------------------------------------------------------------------------------------
    // Where the field lives
    // ---------------------------------------------------------------------------------------

    /**
     * @return the view that holds this field in its block
     */
    public final LayoutFieldView getFieldType() {
        return fieldView;
    }

    /**
     * @return the row container of this field, the same as {@link #getFieldType()}
     */
    public final LayoutFieldView getBlock() {
        return fieldView;
    }

    public final FieldModel getFieldModel() {
        return fieldView.getModel();
    }

    /**
     * @return the model of this field, the same as {@link #getFieldModel()}
     */
    public final FieldModel getSession() {
        return fieldView.getModel();
    }

    /**
     * @return what the field stands for (its group and name), or null
     */
    public final FieldDefinition getDefinition() {
        return fieldView.getModel().getDefinition();
    }

    /**
     * @return the screen that shows the form, or null for a form without one (widgets)
     */
    public final BaseFragment getFieldHost() {
        return fieldView.getSession();
    }

    /**
     * @return the screen that shows the form, the same as {@link #getFieldHost()}
     */
    public final BaseFragment getModel() {
        return fieldView.getSession();
    }

    public final Context getContext() {
        return fieldView.getContext();
    }

    public final Context getAppContext() {
        return getContext().getApplicationContext();
    }

    public final Activity getActivity() {
        return getFieldHost() != null ? getFieldHost().getActivity() : null;
    }

    /**
     * @return "origin", "destination" or "via" for location fields, else ""
     */
    public final String getFieldOrientation() {
        String orientation = getFieldModel().getOrientation();
        return orientation != null ? orientation : "";
    }

    // ---------------------------------------------------------------------------------------
    // Value
    // ---------------------------------------------------------------------------------------

    public String getValue() {
        return value;
    }

    /**
     * @param isRawInput true for what the user entered, false for the value that is sent; the
     *                   same for fields that do not process their input
     */
    public String getValue(boolean isRawInput) {
        return getValue();
    }

    /**
     * @return the value last set or confirmed, whatever an editor holds at the moment
     */
    public final String getInitialValue() {
        return value;
    }

    public boolean hasValue(boolean isRawInput) {
        String v = getValue(isRawInput);
        return v != null && v.length() > 0;
    }

    /**
     * Sets the value, shows it and tells the field's listeners.
     */
    public void setValue(String value) {
        this.value = value;
        refresh();
        fieldView.notifyListeners();
    }

    /**
     * Sets the text that a field shows for what it holds (its stops, its zones) as its value,
     * whatever the field's own setValue makes of a value, shows it and tells the field's listeners.
     */
    public void setDisplayValue(String displayValue) {
        this.value = displayValue;
        refresh();
        fieldView.notifyListeners();
    }

    /**
     * @return the text the row shows for the value, null to show the default text
     */
    protected String getDisplayValue() {
        return getValue();
    }

    /**
     * @return the text the row shows while there is no value
     */
    protected String getDefaultText() {
        return getFieldModel().getHint();
    }

    /**
     * @return a text with the field's parameters shown under its label, or null
     */
    protected String getParameterText() {
        return null;
    }

    /**
     * Shows a hint under the value, as long as there is no error.
     */
    public final void setInfoText(CharSequence text) {
        infoText = text;
        refresh();
    }

    /**
     * @return the JSON element this field's value was last applied from, or null
     */
    public final JsonElement getJsonValue() {
        return jsonValue;
    }

    /**
     * Sets the value from the element found for this field in a form's JSON; objects and arrays
     * are kept as JSON text and written back as they came.
     */
    public void setValueFromJson(JsonElement element) {
        jsonValue = element;
        setValue(element.isJsonPrimitive() ? element.getAsString() : element.toString());
    }

    /**
     * Applies this field's value from a form's JSON, if it holds one.
     */
    public final void applyJson(JsonObject tree) {
        JsonObject parent = findParent(tree, false);
        JsonElement element = parent != null ? parent.get(getFieldModel().getFieldName()) : null;
        if (!GsonHolder.isNull(element)) {
            setValueFromJson(element);
        }
    }

    /**
     * @param json a form's JSON object as text
     */
    public final void applyJson(String json) {
        applyJson(new JsonParser().parse(json).getAsJsonObject());
    }

    /**
     * Writes the value into a form's JSON.
     *
     * @param all         true to write the value even of a hidden or invalid field, e.g. to keep it
     * @param forFavorite true when the values are stored as a favourite rather than sent
     */
    public void writeValue(JsonObject params, boolean all, boolean forFavorite) {
        String v = getValue();
        if (v == null || v.length() == 0) {
            return;
        }
        if (jsonValue != null && !jsonValue.isJsonPrimitive() && v.equals(jsonValue.toString())) {
            putValue(params, jsonValue);
        } else {
            putValue(params, v);
        }
    }

    /**
     * Puts the value under the field's name, inside the object of its group if it has one. A
     * null value writes nothing.
     */
    public final void putValue(JsonObject params, String value) {
        if (value != null) {
            putValue(params, new JsonPrimitive(value));
        }
    }

    public final void putValue(JsonObject params, JsonElement value) {
        findParent(params, true).add(getFieldModel().getFieldName(), value);
    }

    private JsonObject findParent(JsonObject tree, boolean create) {
        FieldDefinition definition = getFieldModel().getDefinition();
        String group = definition != null ? definition.getGroup() : null;
        if (group == null || group.length() == 0) {
            return tree;
        }
        JsonElement child = tree.get(group);
        if (child instanceof JsonObject) {
            return (JsonObject) child;
        }
        if (!create) {
            return null;
        }
        JsonObject object = new JsonObject();
        tree.add(group, object);
        return object;
    }

    // ---------------------------------------------------------------------------------------
    // Validation
    // ---------------------------------------------------------------------------------------

    public final RuleList getRules() {
        return rules;
    }

    public final RuleList getValidationRules() {
        return rules;
    }

    /**
     * Builds the rules named by the field's "validators" attribute.
     */
    protected RuleList createValidators() {
        RuleList list = new RuleList();
        JsonElement validators = getFieldModel().getAttributes().get("validators");
        if (validators == null || !validators.isJsonArray()) {
            return list;
        }
        for (JsonElement element : validators.getAsJsonArray()) {
            if (element.isJsonObject()) {
                ValidationRule rule = createRule(element.getAsJsonObject());
                if (rule != null) {
                    list.add(rule);
                }
            }
        }
        return list;
    }

    private ValidationRule createRule(JsonObject spec) {
        String type = GsonHolder.isNull(spec.get("type")) ? "" : spec.get("type").getAsString();
        String message = GsonHolder.isNull(spec.get("message")) ? null : spec.get("message").getAsString();
        JsonElement arg = spec.get(type);
        if ("excluded".equals(type)) {
            return new ExcludedRule(this, message);
        } else if ("switch".equals(type)) {
            return new SwitchRule(this, message);
        } else if (GsonHolder.isNull(arg)) {
            return null;
        } else if ("pattern".equals(type)) {
            return new PatternRule(this, message, Pattern.compile(arg.getAsString()));
        } else if ("field_pattern".equals(type)) {
            return new FieldPatternRule(this, message, Pattern.compile(arg.getAsString()),
                    spec.get("field").getAsString());
        } else if ("equals".equals(type)) {
            return new FieldEqualsRule(this, message, arg.getAsString());
        } else if ("min_length".equals(type)) {
            return new MinLengthRule(this, message, arg.getAsInt());
        } else if ("max_length".equals(type)) {
            return new MaxLengthRule(this, message, arg.getAsInt());
        } else if ("min_value".equals(type)) {
            return new MinValueRule(this, message, arg.getAsInt());
        } else if ("max_value".equals(type)) {
            return new MaxValueRule(this, message, arg.getAsInt());
        } else if ("min_date".equals(type) || "max_date".equals(type)) {
            try {
                return createDateRule(message, DateRule.dateFormat.parse(arg.getAsString()),
                        "min_date".equals(type));
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A minimum date is checked when the form is submitted, a maximum already on input.
     */
    protected final DateRule createDateRule(String message, Date date, final boolean minimum) {
        return new DateRule(this, message, date) {
            @Override
            public boolean isEnforcedOnSubmit() {
                return minimum;
            }

            @Override
            public boolean isEnforcedOnInput() {
                return !minimum;
            }

            @Override
            protected boolean validateDate(Date value) {
                return minimum ? !value.before(getDate()) : !value.after(getDate());
            }
        };
    }

    /**
     * @return what decides whether the field needs a value
     */
    protected FieldRequirement createValidator() {
        return new FieldRequirement(this);
    }

    /**
     * Checks the requirement, then the rules in order. Unless silently, the first failure is shown
     * on the field and a pass clears a shown error.
     *
     * @return true if the field's value is acceptable
     */
    public boolean isValid(boolean silently) {
        String message = null;
        if (fieldView.getVisibility() == View.VISIBLE && requirement.isRequired() && !hasValue(false)) {
            message = getContext().getString(R.string.field_required);
        } else if (!rules.validate(this, false)) {
            message = rules.formatMessage(this);
        }
        if (!silently) {
            if (message != null) {
                setError(message);
            } else {
                clearError();
            }
        }
        return message == null;
    }

    /**
     * Forgets the outcome of earlier checks and hides their error.
     */
    public final void resetValidation() {
        rules.reset();
        clearError();
    }

    public void setError(String errorMessage) {
        this.errorMessage = errorMessage;
        refresh();
    }

    public void clearError() {
        if (errorMessage != null) {
            errorMessage = null;
            refresh();
        }
    }

    public final boolean hasError() {
        return errorMessage != null;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the field back to its model's value, without an error.
     */
    public void reset() {
        resetValidation();
        jsonValue = null;
        setValue(getFieldModel().getValue());
    }

    /**
     * The user confirmed a value: it is set and checked at once.
     */
    public void submitResult(String result) {
        setValue(result);
        isValid(false);
    }

    /**
     * Called when the field's dialog was closed with a value.
     */
    protected void onDismissed() {
    }

    // ---------------------------------------------------------------------------------------
    // View
    // ---------------------------------------------------------------------------------------

    /**
     * @return the row of the field, created on first use; null for a field without a row
     */
    public View getView() {
        if (holder == null) {
            holder = createView(LayoutInflater.from(getContext()), getFieldModel());
            if (holder == null) {
                return null;
            }
            holder.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickable && enabled && fieldView.getSession() != null) {
                        bindView(holder);
                    }
                }
            });
            // A long press on the row is one on the field's view, where fields listen for it.
            holder.getView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return fieldView.performLongClick();
                }
            });
            refresh();
        }
        return holder.getView();
    }

    /**
     * Inflates the row; the default is a label and value row.
     */
    protected FieldViewHolder createView(LayoutInflater inflater, FieldModel model) {
        ViewGroup group = (ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_default, fieldView, false);
        FieldViewBuilder builder = new FieldViewBuilder(group);
        builder.setLabel(model.getLabel());
        return builder;
    }

    /**
     * @return the holder of the row, or null before the row exists
     */
    protected final FieldViewHolder getLabelView() {
        return holder;
    }

    /**
     * The user tapped the row: fields that edit their value open their editor here.
     */
    protected void bindView(FieldViewHolder viewHolder) {
    }

    /**
     * Shows the value text in the row.
     *
     * @param editable 1 for a field the user can edit, 0 for a read-only one
     */
    protected void bindValue(FieldViewHolder viewHolder, String value, int editable) {
        viewHolder.setText(value);
    }

    /**
     * Shows the message under the value: as an error for status 2, none for 0.
     */
    protected void applyStatus(FieldViewHolder viewHolder, String message, int validationType) {
        if (validationType == STATUS_ERROR) {
            viewHolder.setErrorColor(ViewUtils.getThemeColor(getContext(), R.attr.rentero_text_color_error));
            viewHolder.setErrorText(message);
            viewHolder.setErrorVisibility(View.VISIBLE);
        } else {
            viewHolder.setErrorVisibility(View.GONE);
        }
        viewHolder.getView().setEnabled(enabled);
    }

    /**
     * Called after the row was bound; offset 1 stands for a complete bind.
     */
    protected void onItemEvent(FieldViewHolder holder, String event, int offset) {
    }

    /**
     * Shows the current value, error and hint in the row, if it exists.
     */
    public void refresh() {
        if (holder == null) {
            return;
        }
        String parameterText = getParameterText();
        if (parameterText != null) {
            holder.setLabel(getFieldModel().getLabel() + "\n" + parameterText);
        }
        String text = getDisplayValue();
        if (text == null) {
            text = getDefaultText();
        }
        bindValue(holder, text != null ? text : "", isReadOnly() ? 0 : 1);
        applyStatus(holder, errorMessage, errorMessage != null ? STATUS_ERROR : STATUS_NONE);
        if (errorMessage == null && infoText != null) {
            holder.setErrorColor(ViewUtils.getThemeColor(getContext(), R.attr.rentero_text_color_description));
            holder.setErrorText(infoText);
            holder.setErrorVisibility(View.VISIBLE);
        }
        onItemEvent(holder, "bind", 1);
    }

    /**
     * Shows the value again after it changed.
     */
    public final void notifyValueChanged() {
        refresh();
    }

    /**
     * @return false for a field that is not shown in its block at all
     */
    public boolean isVisible() {
        return !"always".equals(getFieldModel().getHideCondition());
    }

    /**
     * @return true for a field of the hidden form type, which saved payments do not show
     */
    public final boolean isHidden() {
        return "hidden".equals(getFieldModel().getFormType());
    }

    public final boolean isFilled() {
        return hasValue(false);
    }

    public final boolean isViewAttached() {
        return fieldView.isViewAttached();
    }

    public final boolean isReadOnly() {
        return !enabled;
    }

    public void setEditable(boolean editable) {
        this.enabled = editable;
        refresh();
    }

    // ---------------------------------------------------------------------------------------
    // Screen events, other screens and activities
    // ---------------------------------------------------------------------------------------

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDetach() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Whether this field opened a screen or activity whose result has not come back yet.
     */
    public final boolean takeAwaitingResult() {
        boolean awaiting = awaitingResult;
        awaitingResult = false;
        return awaiting;
    }

    /**
     * Starts the activity from the form's screen; its result comes back to this field.
     */
    public final void startActivityForResult(Intent intent, int requestCode) {
        awaitingResult = true;
        getFieldHost().startActivityForResult(intent, requestCode);
    }

    /**
     * Shows a screen of this field (e.g. its location picker) on top of the form, tagged
     * "field:<field id>/<field name>/<orientation>/<type>" so that the field finds it again; a
     * result it delivers to the form's screen comes back to this field.
     */
    public final void showFragment(Fragment fragment, String type) {
        FieldModel model = getFieldModel();
        openFragment(fragment, "field:" + model.getId() + "/" + model.getName() + "/" + model.getOrientation() + "/" + type);
    }

    /**
     * Shows the screen on top of the form under the given tag; a result it delivers to the form's
     * screen comes back to this field.
     */
    public final void openFragment(Fragment fragment, String tag) {
        awaitingResult = true;
        getFieldHost().getEosFragmentManager().showFragment(fragment, tag);
    }

    public void saveState(Bundle outState) {
        outState.putString(bundleKey(BaseField.class, "VALUE"), value);
        outState.putBoolean(bundleKey(BaseField.class, "AWAITING"), awaitingResult);
    }

    public void restoreState(Bundle savedInstanceState) {
        String key = bundleKey(BaseField.class, "VALUE");
        if (savedInstanceState.containsKey(key)) {
            awaitingResult = savedInstanceState.getBoolean(bundleKey(BaseField.class, "AWAITING"));
            String saved = savedInstanceState.getString(key);
            if (saved == null ? value != null : !saved.equals(value)) {
                setValue(saved);
            }
        }
    }

    /**
     * @return a key of the saved state that is unique to this field of its form
     */
    protected final String bundleKey(Class<?> owner, String name) {
        FieldModel model = getFieldModel();
        FieldDefinition definition = model.getDefinition();
        return owner.getName() + ":" + (definition != null ? definition.getGroup() : "") + "/"
                + model.getFieldName() + "/" + getFieldOrientation() + "/" + name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getFieldModel().getName() + "=" + value + "}";
    }
}
