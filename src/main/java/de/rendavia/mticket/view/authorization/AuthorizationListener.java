package de.rendavia.mticket.view.authorization;

import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.view.field.AuthorizableFieldView;

/**
 * Fills an authorized connect-client field with the account the customer signed in with at the
 * connected identity provider.
 */
public class AuthorizationListener {

    /**
     * Sets the field to the signed-in account; without one the field keeps its value.
     */
    public void onAuthorize(AuthorizableFieldView field) {
        String username = MobileShopSession.getTConnectUsername(field.getContext());
        if (username != null && !username.equals(field.getValue())) {
            field.setValue(username);
        }
    }
}
