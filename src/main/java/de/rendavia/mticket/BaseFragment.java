package de.rendavia.mticket;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.view.FieldItem;
import de.rendavia.mticket.view.NavigationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of every screen of {@link RenteroActivity}. It sets up the activity's navigation whenever
 * the screen comes on top, leaves screens that need a login once the session is gone, keeps
 * activity results that arrive too early, and asks for the permissions its form fields need.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Key of the bundle with which a screen hands the data of a pending step back to the screen
     * that opened it.
     */
    public static final String EXTRA_EXTRAS = BaseFragment.class.getName() + ".EXTRAS";

    private static final int REQUEST_FIELD_PERMISSIONS = 90;
    private static final int REQUEST_CONTACT = 91;
    private static final int REQUEST_CONTACT_PERMISSION = 92;

    protected RenteroActivity mActivity;

    private final List<DeferredResult> deferredResults = new ArrayList<>();
    private final Set<String> requiredPermissions = new LinkedHashSet<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RenteroActivity) {
            mActivity = (RenteroActivity) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before the subclass's own onStart, which may then enable what this disabled.
        refreshNavigation();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAuthChanged();
    }

    /**
     * A screen shown again after one that was added on top of it sets up the navigation again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshNavigation();
        }
    }

    /**
     * Clears what the screen before left in the navigation, then lets this screen set it up.
     */
    private void refreshNavigation() {
        NavigationController navigation = getNavigationController();
        if (navigation != null) {
            navigation.reset();
            setupNavigation();
        }
    }

    public FragmentNavigator getEosFragmentManager() {
        return mActivity.getEosFragmentManager();
    }

    /**
     * @return the navigation of the activity, or null before the screen is attached to one
     */
    public NavigationController getNavigationController() {
        return mActivity != null ? mActivity.getNavigationController() : null;
    }

    /**
     * Shows the fragment on top of this screen; going back returns here.
     */
    public void startFragment(Fragment fragment, String tag) {
        getEosFragmentManager().replaceWithBackStack(fragment, tag);
    }

    /**
     * @return the arguments of this fragment, created empty if it has none
     */
    public Bundle initArguments() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    /**
     * Sets title, buttons and progress of the activity's navigation for this screen; they start
     * cleared.
     */
    protected void setupNavigation() {
    }

    /**
     * @return true if the screen may only be shown while the user is logged in
     */
    public boolean isAuthenticationRequired() {
        return false;
    }

    /**
     * Leaves the screen when it needs a login and the session has ended.
     *
     * @return true if the screen was left
     */
    protected boolean checkAuthChanged() {
        if (isAuthenticationRequired() && !MobileShopSession.isLoggedIn(getContext())) {
            getEosFragmentManager().handleLogout();
            return true;
        }
        return false;
    }

    /**
     * Hands a result to the fragment that opened this one (its target fragment).
     */
    protected void deliverResult(int resultCode, Intent data) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }

    /**
     * Keeps a result that arrived while the screen could not handle it, for
     * {@link #replayDeferredActivityResults()}.
     */
    protected void deferActivityResult(int requestCode, int resultCode, Intent data) {
        deferredResults.add(new DeferredResult(requestCode, resultCode, data));
    }

    /**
     * Delivers the kept results to onActivityResult, in the order they came.
     */
    protected void replayDeferredActivityResults() {
        List<DeferredResult> results = new ArrayList<>(deferredResults);
        deferredResults.clear();
        for (DeferredResult result : results) {
            onActivityResult(result.requestCode, result.resultCode, result.data);
        }
    }

    protected void purgeDeferredActivityResults() {
        deferredResults.clear();
    }

    /**
     * A form field needs the permission; it is asked for with the next
     * {@link #requestRequiredPermissionsNow()}.
     */
    public void notifyFieldPermissionRequired(String permission) {
        requiredPermissions.add(permission);
    }

    /**
     * Asks the user at once for the permissions the fields need.
     */
    protected void requestRequiredPermissionsNow() {
        if (!requiredPermissions.isEmpty()) {
            String[] permissions = requiredPermissions.toArray(new String[0]);
            requiredPermissions.clear();
            requestPermissions(permissions, REQUEST_FIELD_PERMISSIONS);
        }
    }

    /**
     * The result of an activity that a form field started. Screens with fields pass it on to
     * them.
     */
    public void onFieldActivityResult(FieldItem field, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Lets the user pick a contact; its data comes to {@link #onContactDataReceived(HashMap)}.
     */
    protected void showContactPicker() {
        // ContactReader reads the picked contact's data rows, which needs the contacts permission.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACT_PERMISSION);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                    REQUEST_CONTACT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CONTACT_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContactPicker();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONTACT) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                onContactDataReceived(new ContactReader(data.getData(), getContext()).getContactData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @param contactData the picked contact's data, keyed as ContactReader reads them
     */
    protected void onContactDataReceived(HashMap<String, String> contactData) {
    }

    /**
     * Shows the screen's data again; screens whose data changes with time override it.
     */
    public void refresh() {
    }

    private static final class DeferredResult {
        final int requestCode;
        final int resultCode;
        final Intent data;

        DeferredResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
