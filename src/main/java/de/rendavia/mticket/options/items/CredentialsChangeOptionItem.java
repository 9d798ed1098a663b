/*
 * Adds an option row, titled from a string resource, that opens PasswordChangeFragment through the
 * option fragment on tap; the row is shown only for the USER_PASSWORD and AUTHORIZATION auth
 * types.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.mticket.fragment.passwordchange.PasswordChangeFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rentero.mobile.android.R;

/**
 * Option opening the change of user name and password. Only an account with credentials has them.
 */
public class CredentialsChangeOptionItem extends BaseOptionItem {

    public CredentialsChangeOptionItem(Context context) {
        super(context, context.getString(R.string.headline_passwordchange), null);
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        // Any other auth type hides the row, and so does a null one, because both comparisons are
        // plain reference checks against the constants.
        return MobileShopAuthType.USER_PASSWORD == authType || MobileShopAuthType.AUTHORIZATION == authType;
    }

    @Override
    public void onAction(BaseOptionFragment baseOptionFragment) {
        baseOptionFragment.startFragment(new PasswordChangeFragment(), PasswordChangeFragment.TAG);
    }
}
