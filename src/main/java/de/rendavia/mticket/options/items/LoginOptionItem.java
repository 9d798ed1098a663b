/*
 * Login/logout entry whose title, description and tap action all follow the current session state
 * in MobileShopSession. The description shows the logged-in username, taken from an
 * auth-type-specific source, above a fixed text. getName() and onAction() test the same condition,
 * so the shown label always matches what a tap does. The tap itself is delegated to a listener
 * supplied by the caller.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;
import android.text.SpannableStringBuilder;

import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.android.R;

public class LoginOptionItem extends BaseOptionItem {

    private LoginOptionItemListener mListener;

    /**
     * Builds the text fresh on every call, so it follows the session without an update step. For
     * example, username "anna" and description "Tap to log out" give "anna", a blank line, then
     * "Tap to log out".
     */
    @Override
    public CharSequence getDescription() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        final MobileShopAuthType authType = MobileShopSession.getAuthType(getContext());
        final String desc = getContext().getString(R.string.rentero_options_login_description);
        final String username;
        // A username is looked up only while logged in; TCONNECT sessions use their own getter,
        // and any other auth type shows no name.
        if (MobileShopSession.isLoggedIn(getContext())) {
            if (authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION) {
                username = MobileShopSession.peekUsername(getContext());
            } else if (authType == MobileShopAuthType.TCONNECT) {
                username = MobileShopSession.getTConnectUsername(getContext());
            } else {
                username = null;
            }
        } else {
            username = null;
        }

        if (username != null) {

            builder.append(username);
        }

        // An empty description string is skipped, and the blank-line separator is added only when
        // a username precedes it.
        if (desc.length() > 0) {

            if (builder.length() > 0) {

                builder.append("\n\n");
            }

            builder.append(desc);
        }

        return builder;
    }

    /**
     * Callback through which the hosting screen performs the actual login or logout.
     */
    public interface LoginOptionItemListener {

        void loginUser();

        void logoutUser();
    }

    public LoginOptionItem(Context context, LoginOptionItemListener listener) {

        super(context, context.getString(R.string.rentero_option_login), null);
        mListener = listener;
    }

    public void setLoginItemListener(LoginOptionItemListener listener) {

        mListener = listener;
    }

    @Override
    public String getName() {

        MobileShopAuthType authType = MobileShopSession.getAuthType(getContext());

        // Logout is offered only when credentials exist and the session is logged in; either one
        // alone still shows Login.
        if (MobileShopSession.hasCredentials(getContext()) && MobileShopSession.isLoggedIn(getContext())) {

            return getContext().getString(R.string.logout);

        } else {

            return getContext().getString(R.string.login);
        }
    }

    @Override
    public void onAction(BaseOptionFragment baseOptionFragment) {

        // Without a listener a tap does nothing, so callers must pass one or set it later.
        if (mListener != null) {

            if (MobileShopSession.hasCredentials(getContext()) && MobileShopSession.isLoggedIn(getContext())) {
                mListener.logoutUser();
            } else {
                mListener.loginUser();
            }
        }
    }
}
