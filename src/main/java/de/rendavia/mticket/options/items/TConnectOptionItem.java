/*
 * Options-menu entry for the TConnect permissions screen, shown only for user/password or
 * authorization logins. When tapped, it replaces the current fragment with a new
 * TConnectPermissionsFragment through the RenteroActivity's fragment manager.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.tconnect.TConnectPermissionsFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rentero.mobile.android.R;

public class TConnectOptionItem extends BaseOptionItem {

    public TConnectOptionItem(Context context) {

        super(context, context.getString(R.string.rentero_option_tconnect_permissions), null);
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {

        // Any other auth type, or null, keeps the entry hidden.
        return MobileShopAuthType.USER_PASSWORD == authType || MobileShopAuthType.AUTHORIZATION == authType;
    }

    @Override
    public void onAction(BaseOptionFragment baseOptionFragment) {

        // Navigation goes through RenteroActivity's fragment manager, so any other host throws
        // instead of doing nothing.
        if (!(baseOptionFragment.getActivity() instanceof RenteroActivity)) {

            throw new IllegalStateException("couldn't perform action without RenteroActivity");
        }

        // Registered with a null tag, so this fragment cannot be looked up by tag afterwards.
        TConnectPermissionsFragment fragment = new TConnectPermissionsFragment();
        ((RenteroActivity) baseOptionFragment.getActivity()).getEosFragmentManager().replaceFragment(fragment, null);
    }
}
