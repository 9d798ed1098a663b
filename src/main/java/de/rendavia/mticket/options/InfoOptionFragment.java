/*
 * Information screen that builds its option structure in code from the backend's capabilities and
 * then appends any groups read from the backend's option file. An account group with the login
 * item comes first, then a management group, a geolocation group when the backend supports it, and
 * a fingerprint group when the platform, permission, backend and device allow it. The structure is
 * rebuilt on each refresh through getOptionStructure. The fragment also sets its title, removes
 * the info entry from the options menu, and stores a username returned for request code 1.
 */
package de.rendavia.mticket.options;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.options.items.CredentialsChangeOptionItem;
import de.rendavia.mticket.options.items.CustomerDataOptionItem;
import de.rendavia.mticket.options.items.FingerprintOptionItem;
import de.rendavia.mticket.options.items.GeolocationOptionItem;
import de.rendavia.mticket.options.items.LinkExternalEntitlementOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rendavia.mticket.options.items.PaymentOptionItem;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rentero.mobile.android.R;

public class InfoOptionFragment extends BaseOptionFragment {

    public static final String TAG = InfoOptionFragment.class.getSimpleName();

    /**
     * Passed to readOptionFile as the fallback name alongside the backend's own option file name.
     */
    private static final String FALLBACK_FILE_NAME = "info_options";

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setTitle((CharSequence) mActivity.getResources().getString(R.string.headline_information));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Remove menu options because we are already in info
        menu.removeItem(R.id.rentero_main_menu_info);
    }

    @Override
    protected OptionStructure getOptionStructure() {
        // A new structure is built on each call, so group contents follow the current backend,
        // permission and device state.
        final OptionStructure optionStructure = new OptionStructure();

        final Backend backend = BackendConfig.getBackend();

        final OptionGroup accountOptionGroup =
                new OptionGroup(getString(R.string.rentero_option_group_account));
        accountOptionGroup.addItem(new LoginOptionItem(getContext(), this));
        optionStructure.addOptionGroup(accountOptionGroup);

        // The management capability checks below run between Backend.prepareEnvironment and
        // Backend.resetState.
        Backend.prepareEnvironment();

        final OptionGroup userdataGroup = new OptionGroup(
                getString(R.string.rentero_option_group_managment));
        if (backend.supportsPayment()) {
            userdataGroup.addItem(new PaymentOptionItem(getContext()));
        }
        if (backend.supportsCustomerData()) {
            userdataGroup.addItem(new CustomerDataOptionItem(getContext()));
        }
        if (backend.supportsCredentialsChange()) {
            userdataGroup.addItem(new CredentialsChangeOptionItem(getContext()));
        }
        // Added unconditionally, so the management group is never empty and the size check below
        // always passes.
        userdataGroup.addItem(new LinkExternalEntitlementOptionItem(getContext()));
        Backend.resetState();

        if (userdataGroup.getItems().size() > 0) {
            optionStructure.addOptionGroup(userdataGroup);
        }

        // Geolocation support is switched on first when the backend needs setup, before
        // supportsGeolocation is checked.
        if (backend.requiresGeolocationSetup()) {
            Backend.enableGeolocationSupport();
        }
        if (backend.supportsGeolocation()) {
            final OptionGroup gpsLocationOptionGroup =
                    new OptionGroup(getString(R.string.rentero_option_group_gps_location));
            gpsLocationOptionGroup.addItem(new GeolocationOptionItem(getContext(), this));
            optionStructure.addOptionGroup(gpsLocationOptionGroup);
        }

        // On API levels below 23, or without the USE_FINGERPRINT permission, the fingerprint
        // manager is not queried and no fingerprint group is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat
                .checkSelfPermission(getContext(),
                        Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintManagerCompat fingerprintManager =
                    FingerprintManagerCompat.from(getContext());
            if (backend.supportsFingerprint() && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                final OptionGroup gpsLocationOptionGroup =
                        new OptionGroup(getString(R.string.rentero_option_group_fingerprint));
                gpsLocationOptionGroup.addItem(new FingerprintOptionItem(getContext(), this));
                optionStructure.addOptionGroup(gpsLocationOptionGroup);
            }
        }

        // With no option file name the screen shows only the groups built in code; file groups are
        // appended after them and appear below.
        final String optionFileName = BackendConfig.getBackend().getOptionFileName();

        if (optionFileName != null) {
            OptionStructure structureFromFile = readOptionFile(optionFileName, FALLBACK_FILE_NAME);
            optionStructure.addAllOptionGroups(structureFromFile.getOptionGroups());
        }

        return optionStructure;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (1):
                if (resultCode == Activity.RESULT_OK) {
                    // Expects a result intent whenever the result is OK; missing, empty or blank
                    // usernames leave the session untouched.
                    String customerUserName = data.getStringExtra("customerUsername");
                    if (customerUserName != null && TextUtils.isGraphic(customerUserName)){
                        MobileShopSession.setUsername(getActivity(), customerUserName);
                    }
                    break;
                }
                // other results are handled by the parent
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The screen opens without a login, since its account group itself offers the login.
        return false;
    }
}
