package de.rendavia.mticket.options;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.login.AbstractLoginFragment;
import de.rentero.mobile.android.R;

/**
 * Asks the logged-in user for the password once more, before purchases may be confirmed by
 * fingerprint. The user name is fixed; a successful login sends RESULT_OK to the target fragment.
 */
public class PasswordConfirmationFragment extends AbstractLoginFragment {

    public PasswordConfirmationFragment() {
    }

    public PasswordConfirmationFragment(CartContextProvider cartContextProvider) {
        super(cartContextProvider);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAllowNameChange(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        hideRegisterButtons();
        return view;
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setTitle(getString(R.string.rentero_password_confirmation_title));
    }

    /**
     * The anonymous purchase is never offered here; the form is only unlocked again.
     */
    @Override
    protected void doAnonymousPurchase() {
        onPostLogin();
    }

    @Override
    protected void onLoginSuccessfull(boolean stayLoggedIn) {
        getEosFragmentManager().goBack();
        deliverResult(Activity.RESULT_OK, null);
    }
}
