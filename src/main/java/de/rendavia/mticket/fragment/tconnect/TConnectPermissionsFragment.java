/*
 * Shows the T-Connect user name kept in the session, or a not-connected hint when none is kept.
 * The screen is a single padded text view built in code, without a layout file.
 */
package de.rendavia.mticket.fragment.tconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.android.R;

/**
 * The T-Connect account that the session may use: its user name, or the hint to log in with
 * T-Connect while none is connected.
 */
public class TConnectPermissionsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TextView view = new TextView(getActivity());
        // Turns 16 dp into pixels with the screen density. For example, at a density of 3.0 the
        // padding is 48 px on each side.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // The name is read each time the view is built, so a change shows up once the view is
        // created again.
        final String username = MobileShopSession.getTConnectUsername(getContext());
        if (username != null) {
            view.setText(username);
        } else {
            view.setText(R.string.rentero_tconnect_not_connected);
        }
        return view;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(getString(R.string.rentero_option_tconnect_permissions));
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Tells the base fragment that this screen needs an authenticated session.
        return true;
    }
}
