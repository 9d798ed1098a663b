/*
 * Wraps one field model in a vertical row. The constructor checks its arguments, derives the
 * required and empty-value flags from the model's content, picks a FieldType from the model's type
 * string, and lets that type create the BaseField whose view is attached here. The owning block
 * supplies the personalization field that isPersonalizationIncomplete consults. Change listeners
 * are kept here and, for listenable view types, also passed to their nested block, so changes
 * inside that block reach them too.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.field.Product;
import de.rendavia.mticket.view.authorization.AuthorizationListener;
import de.rendavia.mticket.view.fieldtype.CreditAmountFieldType;
import de.rendavia.mticket.view.fieldtype.CreditFieldType;
import de.rendavia.mticket.view.fieldtype.CustomerFieldType;
import de.rendavia.mticket.view.fieldtype.DefaultFieldType;
import de.rendavia.mticket.view.fieldtype.DisplayFieldType;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.fieldtype.FixedFieldType;
import de.rendavia.mticket.view.fieldtype.OriginFieldType;
import de.rendavia.mticket.view.fieldtype.PaymentFieldType;
import de.rendavia.mticket.view.fieldtype.ProductFieldType;
import de.rendavia.mticket.view.fieldtype.SubproductFieldType;
import de.rendavia.mticket.view.fieldtype.VoucherFieldType;
import de.rendavia.mticket.view.field.AuthorizableFieldView;
import de.rendavia.mticket.view.field.BaseField;
import de.rendavia.mticket.view.field.ListenableFieldView;
import de.rendavia.mticket.view.field.PersonalizationView;
import de.rentero.mobile.android.R;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * View of a single layout field. The field type and its view are chosen
 * by the type of the field model.
 */
public class LayoutFieldView extends LinearLayout implements FieldView {

    public static final String TAG = LayoutFieldView.class.getSimpleName();
    private final BaseFragment session;
    private FieldModel model;
    private FieldType fieldType;
    /**
     * The owning block. It is never null after construction and is asked for its personalization
     * field.
     */
    private LayoutBlock block;
    private BaseField viewType;
    /**
     * False when the field type created no BaseField or its view was null;
     * LayoutBlock.hasFilledField skips such fields.
     */
    private boolean viewAttached;
    /**
     * Being a set, adding the same listener twice keeps one copy. Copy-on-write lets a listener
     * change the set while notifyListeners iterates over it.
     */
    private CopyOnWriteArraySet<FieldChangeListener> listeners = new CopyOnWriteArraySet<>();
    private boolean required;
    /**
     * Read once from the content's "empty_value" entry and exposed inverted by isNotEmptyValue.
     */
    private boolean emptyValue;

    public LayoutFieldView(Context context, BaseFragment session, FieldModel model, LayoutBlock block) {
        super(context);

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        if (model == null) {
            throw new NullPointerException("model == null");
        }

        if (block == null) {
            throw new NullPointerException("block == null");
        }

        this.session = session;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        setOrientation(LinearLayout.VERTICAL);
        this.model = model;

        LogCat.v(TAG, "------------");
        LogCat.v(TAG, "Name: " + this.model.getName() + "  Label: " + this.model.getLabel() + "  Type: " + this.model.getType() + "  Content: " + this.model.getContent().toString());

        // Runs before any field type exists, so required depends on the model alone.
        updateRequired();

        JsonElement emptyValue = this.model.getContent().get("empty_value");
        if (emptyValue != null) {
            // Boolean.valueOf ignores case and returns true only for the text true. A JSON boolean
            // true prints as true; any other text gives false.
            this.emptyValue = Boolean.valueOf(emptyValue.toString());
        } else {
            this.emptyValue = false;
        }

        this.block = block;

        // A null type and an unknown type both fall back to DefaultFieldType. The five customer
        // and connect types and "customer" all share CustomerFieldType.
        String type = this.model.getType();
        if (type == null) {

            LogCat.w(TAG, "setupTypes: type is null");
            fieldType = new DefaultFieldType(this);

        } else if (type.equals("fixed")) {

            fieldType = new FixedFieldType(this);

        } else if (type.equals("subproduct")) {

            fieldType = new SubproductFieldType(this);

        } else if (type.equals("personalization_property")
                || type.equals("customer_consent")
                || type.equals("account_field")
                || type.equals("rentero_connect_client")
                || type.equals("rentero_connect_client_authorized")) {

            fieldType = new CustomerFieldType(this);

        } else if (type.equals("payment_property")) {

            fieldType = new PaymentFieldType(this);

        } else if (type.equals("display")) {

            fieldType = new DisplayFieldType(this);

        } else if (type.equals("customer_credit")) {

            fieldType = new CreditFieldType(this);

        } else if (type.equals("origin")) {

            fieldType = new OriginFieldType(this);

        } else if (type.equals("product")) {

            fieldType = new ProductFieldType(this);

        } else if (type.equals("voucher")) {

            fieldType = new VoucherFieldType(this);

        } else if (type.equals("credit_amount")) {

            fieldType = new CreditAmountFieldType(this);

        } else if (type.equals("customer")) {

            fieldType = new CustomerFieldType(this);

        } else {

            LogCat.w(TAG, "setupTypes: no FieldType found for type: " + type);
            fieldType = new DefaultFieldType(this);
        }

        // The chosen field type builds the BaseField. A null result leaves viewAttached false and
        // the row empty.
        viewType = fieldType.createFieldView();

        if (viewType instanceof AuthorizableFieldView) {
            // Only the authorized connect type gets an authorization listener, although it shares
            // CustomerFieldType with the other customer types.
            if ("rentero_connect_client_authorized".equals(type)) {
                ((AuthorizableFieldView) viewType).setAuthorizationListener(new AuthorizationListener());
            }
        }

        if (viewType != null) {

            View view = viewType.getView();

            if (view != null) {

                viewAttached = true;
                addView(view);
                View divider = view.findViewById(R.id.rentero_layout_field_divider);
                //maybe not existing
                if (divider != null) {
                    // Every attached field starts with its divider shown; LayoutBlock later hides
                    // the divider of its last relevant field.
                    divider.setVisibility(View.VISIBLE);
                }

            } else {
                viewAttached = false;
            }
        }

        LogCat.v(TAG, "LayoutFieldView: fieldType=" + fieldType + " viewType=" + viewType);
    }

    /**
     * An explicit "required" entry wins: "false" or "no", in any case, gives false, and any other
     * text, even "", gives true. For example, {"required":"No"} gives false, while a fixed field
     * named "zone" with no entry gives true.
     */
    private void updateRequired() {

        // from model
        if (model.getContent().has("required")) {

            String requiredString = model.getContent().get("required").getAsString().toLowerCase(Locale.ENGLISH);

            if (requiredString.equals("false") || requiredString.equals("no")) {
                this.required = false;
            } else {
                this.required = true;
            }

        } else if (model.getType() != null && (model.getType().equals("fixed") && !model.getName().equals("product") || model.getType().equals("payment_property"))) {

            // Reached for fixed fields not named "product" and for every payment property. Because
            // && binds tighter than ||, the name check applies only to fixed fields.
            this.required = true;

        } else if (model.getContent().has("error_code") && model.getContent().get("error_code").getAsString().equals("required")) {
            this.required = true;

        } else {
            this.required = false;
        }
    }

    public final void addListener(FieldChangeListener l) {

        listeners.add(l);

        // pass listener on to the block of the field view
        if (viewType instanceof ListenableFieldView) {

            // A listenable view type owns a nested block, and registering the listener there too
            // lets changes inside it reach the same listener. A null block is ignored.
            ListenableFieldView lfv = (ListenableFieldView) viewType;
            BaseBlock block = lfv.getListenerBlock();

            if (block != null) {
                block.addListener(l);
            }
        }
    }

    // listeners of this field
    public final Collection<FieldChangeListener> getListeners() {
        return listeners;
    }

    // notify all listeners that this field changed
    public final void notifyListeners() {

        if (listeners == null) {
            return;
        }

        // Each listener receives this row, in the order the listeners were added.
        for (FieldChangeListener l : listeners) {
            l.onFieldChanged(this);
        }
    }

    /**
     * Gives false for any field outside the "personalization" category and when the block has no
     * personalization field; otherwise it is that field's isComplete, inverted. LayoutBlock uses
     * this to skip such fields when choosing whose divider to hide.
     */
    public final boolean isPersonalizationIncomplete() {

        if (!"personalization".equals(model.getCategory())) {
            return false;
        }

        PersonalizationView personalizationView = block.getPersonalizationField();

        if (personalizationView == null) {
            return false;
        }

        return !personalizationView.isComplete();
    }

    public final boolean isRequired() {
        return required;
    }

    /**
     * Forces required to true until reloadRequired recomputes it from the model, which can turn it
     * back to false.
     */
    public final void markRequired() {
        required = true;
    }

    public final void reloadRequired(){
        updateRequired();
    }

    /**
     * True when the content's empty_value entry was absent or not the text true.
     */
    public final boolean isNotEmptyValue() {

        return !emptyValue;
    }

    public final boolean isViewAttached() {
        return viewAttached;
    }

    @Override
    public final FieldModel getModel() {
        return this.model;
    }

    public final FieldModel getField() {
        return this.model;
    }

    /**
     * Takes the field out of the form's layout, e.g. after its cart item was removed.
     */
    public final void hide() {
        // GONE removes the row from layout measurement, not only from drawing.
        setVisibility(View.GONE);
    }

    public final LayoutBlock getBlock() {
        return block;
    }

    public final FieldType getFieldType() {
        return fieldType;
    }

    @Override
    public final BaseField getViewType() {
        return viewType;
    }

    public final BaseFragment getSession() {
        return session;
    }

    @Override
    public String toString() {

        return getClass().getSimpleName() + "{" + "viewType=" + viewType + " fieldType=" + fieldType + "}";
    }

    // field value listener to inform about new values
    public interface ValueListener {

        void onValueSelected(Product product);
    }

    // field change listener to inform about any change of a field view
    public interface FieldChangeListener {
        void onFieldChanged(LayoutFieldView fieldView);
    }
}
