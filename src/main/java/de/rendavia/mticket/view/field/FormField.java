package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.gson.JsonElement;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.validation.DateRule;
import de.rendavia.mticket.view.validation.RuleList;
import de.rentero.mobile.android.R;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * A date field edited in an {@link AlertDialog} that the subclass fills in
 * {@link #buildDialog(AlertDialog.Builder)}. The dialog keeps its date between the earliest and
 * the latest date of the field's date rules; a field without such rules gets them from its "min"
 * and "max" properties (yyyy-MM-dd), else from {@link #DEFAULT_MIN} and {@link #DEFAULT_MAX}.
 */
public abstract class FormField extends BaseField implements DialogInterface.OnClickListener {

    public static final String DEFAULT_MIN = "1900-01-01";
    public static final String DEFAULT_MAX = "2099-12-31";

    private Dialog dialog;

    public FormField(LayoutFieldView field) {
        super(field, true);
        List<DateRule> dateRules = getRules().filterByType(DateRule.class);
        if (RuleList.filterAndSort(dateRules, true).isEmpty()) {
            getRules().add(createDateRule(getContext().getString(R.string.rentero_validator_date_min),
                    propertyDate("min", DEFAULT_MIN), true));
        }
        if (RuleList.filterAndSort(dateRules, false).isEmpty()) {
            getRules().add(createDateRule(getContext().getString(R.string.rentero_validator_date_max),
                    propertyDate("max", DEFAULT_MAX), false));
        }
    }

    private Date propertyDate(String name, String fallback) {
        JsonElement element = getFieldModel().getProperties().get(name);
        try {
            return DateRule.dateFormat.parse(GsonHolder.isNull(element) ? fallback : element.getAsString());
        } catch (ParseException e) {
            try {
                return DateRule.dateFormat.parse(fallback);
            } catch (ParseException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * Adds the dialog's content and buttons.
     */
    public abstract AlertDialog.Builder buildDialog(AlertDialog.Builder builder);

    /**
     * @return the value the dialog produced last
     */
    public abstract String getResult();

    /**
     * The dialog is built once, titled with the field's label.
     */
    public Dialog getDialog() {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getFieldModel().getLabel());
            dialog = buildDialog(builder).create();
        }
        return dialog;
    }

    public void showDialog() {
        getDialog().show();
    }

    @Override
    protected void bindView(FieldViewHolder viewHolder) {
        showDialog();
    }

    /**
     * Any button but the positive one closes the dialog without a value.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
