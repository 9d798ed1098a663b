package de.rendavia.mticket.options;

import android.view.Menu;
import android.view.MenuInflater;

import de.rendavia.mticket.backend.BackendConfig;
import de.rentero.mobile.android.R;

/**
 * Service screen: the groups of the backend's option file alone (help pages, contact), without
 * the account groups of the information screen.
 */
public class ServiceOptionFragment extends BaseOptionFragment {

    public static final String TAG = ServiceOptionFragment.class.getSimpleName();

    private static final String FALLBACK_FILE_NAME = "info_options";

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setTitle(getString(R.string.headline_services));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Remove menu options because we are already in services
        menu.removeItem(R.id.rentero_main_menu_services);
    }

    @Override
    protected OptionStructure getOptionStructure() {
        return readOptionFile(BackendConfig.getBackend().getOptionFileName(), FALLBACK_FILE_NAME);
    }
}
