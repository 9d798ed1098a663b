package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.authorization.AuthorizationListener;
import de.rendavia.mticket.view.holder.FieldViewHolder;

/**
 * A field that names the customer's account with a connected identity provider. With an
 * {@link AuthorizationListener} it takes that account from the session, at once and on a tap.
 */
public class AuthorizableFieldView extends BaseField {

    private AuthorizationListener authorizationListener;

    public AuthorizableFieldView(LayoutFieldView field) {
        super(field, true);
    }

    public final void setAuthorizationListener(AuthorizationListener listener) {
        this.authorizationListener = listener;
        listener.onAuthorize(this);
    }

    @Override
    protected void bindView(FieldViewHolder viewHolder) {
        if (authorizationListener != null) {
            authorizationListener.onAuthorize(this);
        }
    }
}
