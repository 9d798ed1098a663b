/*
 * Each tap on the row flips the stored text between "true" and "false" and checks it at once
 * through submitResult; since hasValue follows the consent, a required consent fails until it is
 * given.
 */
package de.rendavia.mticket.view.field;

import com.google.gson.JsonObject;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

/**
 * A consent the customer gives with a tap ("true") or withdraws ("false"). The value is sent with
 * the cart's csrf token, under "csrf_token" beside it.
 */
public class CustomerConsentFieldView extends BaseField {

    private String csrfToken;

    public CustomerConsentFieldView(LayoutFieldView field) {
        super(field, true);
    }

    public final void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    /**
     * Null or any text other than "true" (case ignored) reads as withdrawn.
     */
    private boolean isGiven() {
        return Boolean.parseBoolean(getValue());
    }

    @Override
    protected void bindView(FieldViewHolder viewHolder) {
        submitResult(String.valueOf(!isGiven()));
    }

    @Override
    public boolean hasValue(boolean isRawInput) {
        return isGiven();
    }

    @Override
    public void writeValue(JsonObject params, boolean all, boolean forFavorite) {
        // Written even when withdrawn, so "false" is sent rather than left out.
        putValue(params, String.valueOf(isGiven()));
        if (csrfToken != null) {
            // Added at the top level of params, outside the field's group.
            params.addProperty("csrf_token", csrfToken);
        }
    }

    @Override
    protected String getDisplayValue() {
        return getContext().getString(isGiven() ? R.string.rentero_field_switch_on : R.string.rentero_field_switch_off);
    }
}
