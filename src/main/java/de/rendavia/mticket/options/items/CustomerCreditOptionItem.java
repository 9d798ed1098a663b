/*
 * Adds an option row that opens CustomerCreditFragment on tap and is shown only for the
 * USER_PASSWORD and AUTHORIZATION auth types, the same check the credentials row makes.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.mticket.fragment.credit.CustomerCreditFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rentero.mobile.android.R;

/**
 * Option opening the credit of the logged-in customer.
 */
public class CustomerCreditOptionItem extends BaseOptionItem {

    public CustomerCreditOptionItem(Context context) {
        super(context, context.getString(R.string.headline_customer_credit), null);
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        // A null auth type fails both comparisons, so the row stays hidden.
        return MobileShopAuthType.USER_PASSWORD == authType || MobileShopAuthType.AUTHORIZATION == authType;
    }

    @Override
    public void onAction(BaseOptionFragment baseOptionFragment) {
        baseOptionFragment.startFragment(new CustomerCreditFragment(), CustomerCreditFragment.TAG);
    }
}
