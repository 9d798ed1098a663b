/*
 * Options-menu entry that appears only for user/password or authorization logins and, when tapped,
 * swaps the current screen for an ExternalEntitlementFragment through the host RenteroActivity's
 * fragment manager. It has a title but no description.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.externalentitlement.ExternalEntitlementFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rentero.mobile.android.R;

public class LinkExternalEntitlementOptionItem extends BaseOptionItem {

    public LinkExternalEntitlementOptionItem(Context context) {

        super(context, context.getString(R.string.rentero_option_external_entitlement), null);
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {

        // Every other auth type, including null, hides the entry.
        return MobileShopAuthType.USER_PASSWORD == authType || MobileShopAuthType.AUTHORIZATION == authType;
    }

    @Override
    public void onAction(BaseOptionFragment baseOptionFragment) {

        // Navigation needs RenteroActivity's fragment manager. Any other host activity fails fast
        // here instead of silently doing nothing.
        if (!(baseOptionFragment.getActivity() instanceof RenteroActivity)) {

            throw new IllegalStateException("couldn't perform action without RenteroActivity!");
        }

        // Replaces rather than adds the fragment, registering it under
        // ExternalEntitlementFragment.TAG so it can be found by that tag later.
        ExternalEntitlementFragment fragment = new ExternalEntitlementFragment();
        ((RenteroActivity) baseOptionFragment.getActivity()).getEosFragmentManager().replaceFragment(fragment, ExternalEntitlementFragment.TAG);
    }
}
