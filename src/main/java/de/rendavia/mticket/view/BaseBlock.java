package de.rendavia.mticket.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.Description;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.model.field.FieldDefinition;
import de.rendavia.mticket.model.field.FieldIdentifier;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.form.FormField;
import de.rendavia.mticket.model.product.summary.SummaryBuilder;
import de.rendavia.mticket.model.product.summary.SummaryEntry;
import de.rendavia.mticket.view.field.BaseField;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of one form, from one or more {@link LayoutBlock}s or given one by one. It applies
 * values to the fields and writes theirs into one JSON object (see
 * {@link BaseField#writeValue(JsonObject, boolean, boolean)}), checks them, shows the errors the
 * server found, and passes screen events, results and state on to them.
 */
public class BaseBlock {

    protected final Context context;
    private final List<LayoutFieldView> fieldViews = new ArrayList<>();
    private final Map<String, LayoutFieldView> fieldMap = new LinkedHashMap<>();
    private final Map<String, LayoutFieldView> fieldIndex = new LinkedHashMap<>();
    private final List<SummaryBuilder> summaryBuilders = new ArrayList<>();
    private JsonObject appliedValues;

    /**
     * @param blocks     the blocks whose fields form the form, or null
     * @param fieldViews further fields of the form, or null
     */
    public BaseBlock(Context context, List<? extends LayoutBlock> blocks, List<LayoutFieldView> fieldViews) {
        this.context = context;
        if (blocks != null) {
            for (LayoutBlock block : blocks) {
                this.fieldViews.addAll(block.getFieldViews());
            }
        }
        if (fieldViews != null) {
            this.fieldViews.addAll(fieldViews);
        }
        for (LayoutFieldView fieldView : this.fieldViews) {
            FieldModel model = fieldView.getModel();
            FieldDefinition definition = model.getDefinition();
            String group = definition != null && definition.getGroup() != null ? definition.getGroup() + "/" : "";
            fieldMap.put(group + model.getFieldName(), fieldView);
            String name = model.getName() != null ? model.getName() : model.getFieldName();
            if (name != null && !fieldIndex.containsKey(name)) {
                fieldIndex.put(name, fieldView);
            }
        }
    }

    /**
     * @return the fields by their group and name, as "group/name" or "name"
     */
    protected final Map<String, LayoutFieldView> getFieldMap() {
        return fieldMap;
    }

    /**
     * @return the fields by the name of their model (else the name they are sent under); the first
     *         field of a name wins
     */
    protected final Map<String, LayoutFieldView> getFieldIndex() {
        return fieldIndex;
    }

    public final List<LayoutFieldView> getFieldViews() {
        return fieldViews;
    }

    /**
     * Shows every field with its current value, once the form is complete.
     */
    protected void build() {
        for (LayoutFieldView fieldView : fieldViews) {
            fieldView.getViewType().refresh();
        }
    }

    /**
     * The listener hears every change of every field of the form.
     */
    public final void addListener(LayoutFieldView.FieldChangeListener listener) {
        for (LayoutFieldView fieldView : fieldViews) {
            fieldView.addListener(listener);
        }
    }

    /**
     * @return the product the form configures, 0 for a form not bound to a product
     */
    public int getProductId() {
        return 0;
    }

    /**
     * @return true if the form's fields belong to the product of {@link #getProductId()}
     */
    public boolean isProductScoped() {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Finding fields
    // ---------------------------------------------------------------------------------------

    /**
     * Finds the field of the given group and name. A {@link FieldItem} must also name this form's
     * product if the form is bound to one.
     */
    public final LayoutFieldView getField(FieldIdentifier identifier) {
        if (identifier instanceof FieldItem && isProductScoped()
                && ((FieldItem) identifier).getId() != getProductId()) {
            return null;
        }
        for (LayoutFieldView fieldView : fieldViews) {
            if (matches(fieldView.getModel(), identifier.getGroup(), identifier.getName())) {
                return fieldView;
            }
        }
        return null;
    }

    public final LayoutFieldView findFieldView(FieldItem item) {
        return getField(item);
    }

    private static boolean matches(FieldModel model, String group, String name) {
        FieldDefinition definition = model.getDefinition();
        String fieldGroup = definition != null ? definition.getGroup() : null;
        if (group != null ? !group.equals(fieldGroup) : fieldGroup != null) {
            return false;
        }
        return name != null && (name.equals(model.getFieldName()) || name.equals(model.getName()));
    }

    private LayoutFieldView findByName(String name) {
        if (name == null) {
            return null;
        }
        if (fieldMap.containsKey(name)) {
            return fieldMap.get(name);
        }
        for (Map.Entry<String, LayoutFieldView> entry : fieldMap.entrySet()) {
            if (entry.getKey().replace('/', '.').equals(name) || name.equals(entry.getValue().getModel().getName())
                    || name.equals(entry.getValue().getModel().getFieldName())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * @return the inputs of the given type, in form order
     */
    public final <T> List<T> getFieldViewsOfType(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (LayoutFieldView fieldView : fieldViews) {
            if (type.isInstance(fieldView.getViewType())) {
                result.add(type.cast(fieldView.getViewType()));
            }
        }
        return result;
    }

    public final <T> List<T> findFields(Class<T> type) {
        return getFieldViewsOfType(type);
    }

    public final LayoutFieldView getFieldAt(int index) {
        return fieldViews.get(index);
    }

    public final int indexOfField(LayoutFieldView fieldView) {
        return fieldViews.indexOf(fieldView);
    }

    /**
     * @return the first field that shows an error, or null
     */
    public final LayoutFieldView getFirstErrorField() {
        for (LayoutFieldView fieldView : fieldViews) {
            if (fieldView.getViewType().hasError()) {
                return fieldView;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Values
    // ---------------------------------------------------------------------------------------

    /**
     * Writes the values of the form's fields into the tree.
     *
     * @param all         true to write every field, also the hidden ones, e.g. to keep them
     * @param forFavorite true when the values are stored as a favourite rather than sent
     */
    public void writeJson(JsonObject tree, boolean all, boolean forFavorite) {
        for (LayoutFieldView fieldView : fieldViews) {
            if (all || fieldView.getVisibility() != View.GONE) {
                fieldView.getViewType().writeValue(tree, all, forFavorite);
            }
        }
    }

    public final void writeValues(JsonObject tree, boolean all, boolean forFavorite) {
        writeJson(tree, all, forFavorite);
    }

    public final void applyToJson(JsonObject tree, boolean all, boolean forFavorite) {
        writeJson(tree, all, forFavorite);
    }

    public final void collectValues(JsonObject tree, boolean all, boolean forFavorite) {
        writeJson(tree, all, forFavorite);
    }

    public final void fillJson(JsonObject tree, boolean all, boolean forFavorite) {
        writeJson(tree, all, forFavorite);
    }

    public final void readValues(JsonObject tree, boolean all, boolean forFavorite) {
        writeJson(tree, all, forFavorite);
    }

    /**
     * Sets each field that the tree holds a value for.
     */
    public void applyJson(JsonObject tree) {
        for (LayoutFieldView fieldView : fieldViews) {
            fieldView.getViewType().applyJson(tree);
        }
    }

    /**
     * Applies the values and remembers them for {@link #hasFavoriteChanges()}.
     */
    public final void applyValues(JsonObject tree) {
        appliedValues = tree;
        applyJson(tree);
    }

    public final void setValues(JsonObject tree) {
        applyValues(tree);
    }

    public final void fillFields(JsonObject tree) {
        applyValues(tree);
    }

    /**
     * @return true if the form would write other values than the ones last applied, e.g. because
     *         a stored favourite names fields the product no longer has
     */
    public final boolean hasFavoriteChanges() {
        if (appliedValues == null) {
            return false;
        }
        JsonObject current = new JsonObject();
        writeJson(current, true, true);
        for (Map.Entry<String, JsonElement> entry : current.entrySet()) {
            JsonElement applied = appliedValues.get(entry.getKey());
            if (!sameValue(entry.getValue(), applied)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameValue(JsonElement a, JsonElement b) {
        if (a != null && b != null && a.isJsonPrimitive() && b.isJsonPrimitive()) {
            return a.getAsString().equals(b.getAsString());
        }
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Sets the fields the server changed, given as field name and new value.
     */
    public final void applyFieldUpdates(JsonObject updates) {
        for (Map.Entry<String, JsonElement> entry : updates.entrySet()) {
            LayoutFieldView fieldView = findByName(entry.getKey());
            if (fieldView != null) {
                fieldView.getViewType().setValueFromJson(entry.getValue());
            }
        }
    }

    /**
     * Fills the fields of the group (of any group for null) that are named like the contact's
     * data, e.g. "first_name" or "email".
     */
    public final void applyContactJson(JsonObject contact, String group) {
        for (LayoutFieldView fieldView : fieldViews) {
            FieldModel model = fieldView.getModel();
            FieldDefinition definition = model.getDefinition();
            String fieldGroup = definition != null ? definition.getGroup() : null;
            JsonElement value = contact.get(model.getFieldName());
            if ((group == null || group.equals(fieldGroup)) && value != null && value.isJsonPrimitive()) {
                fieldView.getViewType().setValue(value.getAsString());
            }
        }
    }

    public final void applyContactData(JsonObject contact) {
        applyContactJson(contact, null);
    }

    public final void setPrefilledValues(JsonObject values, String group) {
        applyContactJson(values, group);
    }

    /**
     * @return a summary of the values: one line "label: value" per field with a value, and the
     *         name of the form's product
     */
    public final Description getDescription(boolean hierarchy) {
        return buildSummaryResult(hierarchy);
    }

    protected Description buildSummaryResult(boolean hierarchy) {
        StringBuilder text = new StringBuilder();
        for (SummaryEntry entry : getSummaryEntries()) {
            if (text.length() > 0) {
                text.append("\n");
            }
            if (entry.getLabel() != null && entry.getLabel().length() > 0) {
                text.append(entry.getLabel()).append(": ");
            }
            text.append(entry.getValue());
        }
        Description description = new Description();
        description.setText(text.toString());
        return description;
    }

    /**
     * @return one entry per shown field with a value: its label and the value it shows
     */
    protected final List<SummaryEntry> getSummaryEntries() {
        List<SummaryEntry> entries = new ArrayList<>();
        for (LayoutFieldView fieldView : fieldViews) {
            BaseField field = fieldView.getViewType();
            if (fieldView.isViewAttached() && fieldView.getVisibility() != View.GONE
                    && field.hasValue(false)) {
                entries.add(new SummaryEntry(fieldView.getModel().getLabel(), field.getValue()));
            }
        }
        return entries;
    }

    /**
     * @return the builders that receive the form's summary entries as well; none unless added
     */
    protected final List<SummaryBuilder> getSummaryBuilders() {
        return summaryBuilders;
    }

    // ---------------------------------------------------------------------------------------
    // Checks and errors
    // ---------------------------------------------------------------------------------------

    /**
     * Checks every shown field; fields without a row of their own are not checked.
     *
     * @param showErrors true to show each field's error (or clear it), false to check silently
     * @return true if a field is not acceptable
     */
    public final boolean hasErrors(boolean showErrors) {
        boolean errors = false;
        for (LayoutFieldView fieldView : fieldViews) {
            if (fieldView.getVisibility() == View.GONE || !fieldView.isViewAttached()) {
                continue;
            }
            if (!fieldView.getViewType().isValid(!showErrors)) {
                errors = true;
            }
        }
        return errors;
    }

    public final boolean validate(boolean showErrors) {
        return hasErrors(showErrors);
    }

    public final boolean hasInvalidFields(boolean showErrors) {
        return hasErrors(showErrors);
    }

    /**
     * Marks the fields the server requires as required and shows which of them are empty.
     */
    public final void setRequiredFields(List<FormField> fields) {
        for (FormField field : fields) {
            LayoutFieldView fieldView = findByName(field.getFieldName());
            if (fieldView != null) {
                fieldView.markRequired();
                fieldView.getViewType().isValid(false);
            }
        }
    }

    /**
     * Shows each error at its field ("name" or "group.name"); errors of no shown field are listed
     * in a dialog.
     */
    public final void showErrors(List<FieldError> errors) {
        List<ErrorEntry> unplaced = new ArrayList<>();
        for (FieldError error : errors) {
            if (!error.hasMessage()) {
                continue;
            }
            LayoutFieldView fieldView = findByName(error.getField());
            if (fieldView != null && error.isVisible() && fieldView.isViewAttached()
                    && fieldView.getVisibility() != View.GONE) {
                fieldView.getViewType().setError(error.getMessage());
            } else {
                unplaced.add(new ErrorEntry(fieldView != null ? fieldView.getViewType() : null, error));
            }
        }
        if (!unplaced.isEmpty()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(ErrorEntry.buildErrorMessage(unplaced))
                    .setPositiveButton(R.string.dialog_set, null)
                    .show();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Screen events, results and state
    // ---------------------------------------------------------------------------------------

    public final void onResume() {
        for (LayoutFieldView fieldView : fieldViews) {
            fieldView.getViewType().onResume();
        }
    }

    public final void resume() {
        onResume();
    }

    public final void onPause() {
        for (LayoutFieldView fieldView : fieldViews) {
            fieldView.getViewType().onPause();
        }
    }

    public final void onDestroy() {
        for (LayoutFieldView fieldView : fieldViews) {
            fieldView.getViewType().onDetach();
        }
    }

    /**
     * The result goes to the fields that opened a screen or activity; if none did, to every field.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Collection<BaseField> receivers = new ArrayList<>();
        for (LayoutFieldView fieldView : fieldViews) {
            if (fieldView.getViewType().takeAwaitingResult()) {
                receivers.add(fieldView.getViewType());
            }
        }
        if (receivers.isEmpty()) {
            for (LayoutFieldView fieldView : fieldViews) {
                receivers.add(fieldView.getViewType());
            }
        }
        for (BaseField field : receivers) {
            field.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void onFieldActivityResult(FieldItem item, int requestCode, int resultCode, Intent data) {
        LayoutFieldView fieldView = getField(item);
        if (fieldView != null) {
            fieldView.getViewType().onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void saveState(Bundle outState) {
        for (LayoutFieldView fieldView : fieldViews) {
            fieldView.getViewType().saveState(outState);
        }
    }

    public final void restoreState(Bundle savedInstanceState) {
        for (LayoutFieldView fieldView : fieldViews) {
            fieldView.getViewType().restoreState(savedInstanceState);
        }
    }
}
