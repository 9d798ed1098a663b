/*
 * Options-menu entry for payment methods, visible only for user/password or authorization logins.
 * When tapped, it replaces the current screen with a PaymentListFragment built around the
 * RenteroActivity's context fragment.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rentero.mobile.android.R;

public class PaymentOptionItem extends BaseOptionItem {

    public PaymentOptionItem(Context context) {

        super(context, context.getString(R.string.rentero_option_payment_methods), null);
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {

        // Same visibility rule as the other account-bound entries; null or any other auth type
        // hides it.
        return MobileShopAuthType.USER_PASSWORD == authType || MobileShopAuthType.AUTHORIZATION == authType;
    }

    @Override
    public void onAction(BaseOptionFragment baseOptionFragment) {

        // Both the context fragment and the fragment manager come from RenteroActivity, so any
        // other host throws IllegalStateException.
        if (!(baseOptionFragment.getActivity() instanceof RenteroActivity)) {

            throw new IllegalStateException("couldn't perform action without RenteroActivity!");
        }

        // The list is created with the activity's current context fragment and the flag true, then
        // replaces the current fragment under PaymentListFragment.TAG.
        PaymentListFragment fragment = new PaymentListFragment(((RenteroActivity) baseOptionFragment.getActivity()).getContextFragment(),true);
        ((RenteroActivity) baseOptionFragment.getActivity()).getEosFragmentManager().replaceFragment(fragment, PaymentListFragment.TAG);
    }
}
