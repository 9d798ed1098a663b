package de.rendavia.mticket.view.fieldtype;

import android.view.View;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.CodeField;
import de.rendavia.mticket.view.field.DateDialog;
import de.rendavia.mticket.view.field.DateSliderDialog;
import de.rendavia.mticket.view.field.LocationField;
import de.rendavia.mticket.view.field.PersonalizationView;
import de.rendavia.mticket.view.field.ProfileImageField;
import de.rendavia.mticket.view.field.SummaryField;
import de.rendavia.mticket.view.field.TextField;
import de.rendavia.mticket.view.field.ZoneField;
import de.rendavia.mticket.view.field.ZoneFieldView;

/**
 * What a field is for, chosen by its model's type; it creates the field's input. Inputs are
 * chosen by the model's form type: "date", "datetime", "zone" (the zones of a tariff), "tariff"
 * (the tariff product that sets the zones up), "location", "image", "code", "switch" and
 * "display"; any other form type is edited as text.
 */
public abstract class FieldType {

    private final LayoutFieldView fieldView;

    protected FieldType(LayoutFieldView fieldView) {
        this.fieldView = fieldView;
    }

    public final LayoutFieldView getFieldView() {
        return fieldView;
    }

    /**
     * @return the input of the field, never null
     */
    public BaseField createFieldView() {
        return createForFormType();
    }

    protected final BaseField createForFormType() {
        String formType = fieldView.getModel().getFormType();
        if ("date".equals(formType)) {
            return new DateDialog(fieldView);
        } else if ("datetime".equals(formType)) {
            return new DateSliderDialog(fieldView);
        } else if ("zone".equals(formType)) {
            return new ZoneField(fieldView);
        } else if ("tariff".equals(formType)) {
            return new ZoneFieldView(fieldView);
        } else if ("location".equals(formType)) {
            return new LocationField(fieldView);
        } else if ("image".equals(formType)) {
            return new ProfileImageField(fieldView);
        } else if ("code".equals(formType)) {
            return new CodeField(fieldView);
        } else if ("switch".equals(formType)) {
            return new PersonalizationView(fieldView);
        } else if ("display".equals(formType)) {
            return new SummaryField(fieldView);
        }
        return new TextField(fieldView);
    }

    /**
     * @return a field that keeps its model's value and sends it, without a row of its own
     */
    protected final BaseField createHiddenField() {
        return new BaseField(fieldView, false) {
            @Override
            public View getView() {
                return null;
            }
        };
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
