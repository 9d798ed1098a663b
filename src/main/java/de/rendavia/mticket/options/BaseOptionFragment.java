/*
 * Builds a settings-style screen as a vertical stack of grouped rows. Subclasses supply an
 * OptionStructure, and refreshList empties the container and, for each group visible for the
 * session's auth type, inflates a block layout (backend-specific if the backend has one, else a
 * default), an optional headline and one row per visible item. Each row shows the item's name,
 * description, icon and checkbox, and hands clicks to the item's onAction with this fragment, so
 * items can call back into loginUser, logoutUser, enableFingerprint or requestPermissions. The
 * list is rebuilt on resume and on login or logout events from LibraryManager, which the fragment
 * listens to only while attached, with refreshes from other threads posted to the UI thread.
 * Logout shows a wait dialog that the logged-out callback dismisses before it shows a
 * confirmation.
 */
package de.rendavia.mticket.options;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.rendavia.mticket.BaseAlertDialog;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.RenteroLibraryLoginEventListener;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.helpers.ResourceUtils;
import de.rendavia.mticket.helpers.TextGraphics;
import de.rendavia.mticket.helpers.VersionInfo;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.fragment.debug.DebugPagerFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rentero.mobile.android.R;

public abstract class BaseOptionFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, RenteroLibraryLoginEventListener,
        LoginOptionItem.LoginOptionItemListener {

    public static final String TAG = "BaseOptionFragment";

    /**
     * Request code set on the password confirmation fragment in enableFingerprint and matched in
     * onActivityResult; subclasses must use other codes for their own requests (InfoOptionFragment
     * uses 1).
     */
    private static final int REQUEST_FINGERPRINT_PASSWORD = 24;

    public static final int REQUEST_FIRST_SUB = 25;

    /**
     * Doubles as the toggle state for triggerProgressDialog: non-null means the logout wait dialog
     * was shown and not yet dismissed through the toggle.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Filled by onCreateView, so refreshList must not run before the view exists.
     */
    private ViewGroup mInfaltionContainer;

    /**
     * Default block and headline layout names, used when the backend has no layout of its own
     * under its layout prefix.
     */
    private static final String RENTERO_LAYOUTBLOCK_FILENAME = "rentero_layoutblock_default";

    private static final String RENTERO_LAYOUTBLOCK_HEADLINE_FILENAME = "rentero_layoutblock_default_headline";

    /**
     * May be null when the inflated layout has no footer view, which initFooter checks.
     */
    private TextView mFooterText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts this fragment into options menu callbacks, which subclasses such as
        // InfoOptionFragment use to edit the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_list_information, container, false);

        mInfaltionContainer = (ViewGroup) view.findViewById(R.id.eos_info_options_container);
        mFooterText = (TextView) view.findViewById(R.id.rentero_listview_footer);
        // The footer is set once per view creation; the option rows are filled later, on resume.
        initFooter();

        return view;
    }

    @Override
    public void onDestroy() {
        // A logout dialog still showing is dismissed here so it does not outlive the fragment.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    protected abstract OptionStructure getOptionStructure();

    public void refreshList() {
        // Clearing first makes each refresh a full rebuild, so repeated refreshes do not append
        // duplicate groups.
        mInfaltionContainer.removeAllViews();
        // getOptionStructure is called on every refresh, so subclasses rebuild their structure
        // each time and it reflects current backend and session state.
        for (OptionGroup optionGroup : getOptionStructure().getOptionGroups()) {
            if (optionGroup.isVisible(MobileShopSession.getAuthType(getContext()))) {
                inflateOptionGroup(mInfaltionContainer, optionGroup);
            }
        }
    }

    private void inflateOptionGroup(ViewGroup container, OptionGroup optionGroup) {
        // getResourceId returns 0 when no layout has that name, which selects the default block
        // layout instead.
        final String backendLayoutPrefix = BackendConfig.getBackend().getLayoutPrefix();
        int optionGroupId =
                ResourceUtils.getResourceId(getResources(), backendLayoutPrefix, "layout");
        if (optionGroupId == 0) {
            optionGroupId = ResourceUtils
                    .getResourceId(getResources(), RENTERO_LAYOUTBLOCK_FILENAME, "layout");
        }
        // When no view with that id is already in the container, a new block is inflated without a
        // parent and appended, so blocks appear in group order.
        ViewGroup optionGroupParent = (ViewGroup) container.findViewById(optionGroupId);
        if (optionGroupParent == null) {
            optionGroupParent =
                    (ViewGroup) LayoutInflater.from(getContext()).inflate(optionGroupId, null,
                            false);
            container.addView(optionGroupParent);
        }

        // Both ids must exist in whichever block layout was chosen, since the rows and the
        // headline are placed into them.
        ViewGroup optionParent =
                (ViewGroup) optionGroupParent.findViewById(R.id.rentero_layoutblock_inflation_area);
        ViewGroup headlineContainer =
                (ViewGroup) optionGroupParent.findViewById(R.id.rentero_layoutblock_headLine);

        // A null, empty or whitespace-only group name leaves the block without a headline.
        if (optionGroup.getName() != null && TextUtils.isGraphic(optionGroup.getName())) {
            insertHeadline(headlineContainer, optionGroup.getName());
        }

        inflateOptionItems(optionParent, optionGroup);
    }

    private void insertHeadline(ViewGroup headlineContainer, CharSequence headline) {
        final String backendLayoutPrefix = BackendConfig.getBackend().getLayoutPrefix();
        // The headline layout is looked up as the prefix plus "_headline", falling back to the
        // default; its root must be an AppCompatTextView for the cast to succeed.
        int headlineId = ResourceUtils
                .getResourceId(getResources(), backendLayoutPrefix + "_headline", "layout");
        if (headlineId == 0) {
            headlineId = ResourceUtils
                    .getResourceId(getResources(), RENTERO_LAYOUTBLOCK_HEADLINE_FILENAME, "layout");
        }
        AppCompatTextView headlineView =
                (AppCompatTextView) headlineContainer.findViewById(headlineId);
        if (headlineView == null) {
            headlineView =
                    (AppCompatTextView) LayoutInflater.from(getContext())
                            .inflate(headlineId, null, false);
            // Index 0 places the headline before any other children of the headline container.
            headlineContainer.addView(headlineView, 0);
        }
        headlineView.setText(headline);
    }

    private void inflateOptionItems(ViewGroup optionGroupContainer, OptionGroup optionGroup) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        // Two passes over the items: the first counts the visible ones so the second can recognise
        // the last displayed row.
        int displayedChildren = 0;
        int visibleChildren = 0;
        for (final BaseOptionItem item : optionGroup.getItems()) {
            // Both passes query visibility the same way; they must agree, or no row matches the
            // count and every divider stays visible.
            if (item.isVisible(MobileShopSession.getAuthType(getContext()))) {
                visibleChildren++;
            }
        }

        for (final BaseOptionItem option : optionGroup.getItems()) {

            if (option.isVisible(MobileShopSession.getAuthType(getContext()))) {
                final ViewGroup optionItemView =
                        (ViewGroup) inflater
                                .inflate(R.layout.info_group_row, optionGroupContainer, false);
                // Inflating with the container but without attaching gives the row the container's
                // layout params; it is then added explicitly.
                optionGroupContainer.addView(optionItemView);

                // Lets the item refresh its own state before its name, description, icon and
                // checkbox state are read below.
                option.update();

                TextView textName = (TextView) optionItemView.findViewById(R.id.info_group_child_name);
                textName.setText(option.getName());

                TextView description = (TextView) optionItemView.findViewById(R.id.info_group_child_hint);
                CharSequence descr = option.getDescription();

                // Rows without printable description text hide the hint view completely, so the
                // row collapses to the name alone.
                if (TextGraphics.hasGraphicText(descr)) {
                    description.setText(descr);
                    description.setVisibility(View.VISIBLE);
                }
                else {
                    description.setVisibility(View.GONE);
                }
                ImageView icon = (ImageView) optionItemView.findViewById(R.id.info_group_icon);

                if (option.hasIcon()) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setAdjustViewBounds(true);
                    icon.setImageDrawable(option.getIconDrawable());
                }
                else {
                    icon.setVisibility(View.GONE);
                }

                CompoundButton checkbox = (CompoundButton) optionItemView.findViewById(R.id.info_checkbox);
                // checkbox state: 0 = no checkbox, 2 = checked
                int chBoxState = option.getCheckboxState();
                // Any non-zero state shows the box but only 2 checks it, so for example a state of
                // 1 shows an empty checkbox.
                checkbox.setVisibility(chBoxState != 0 ? View.VISIBLE : View.GONE);
                checkbox.setChecked(chBoxState == 2);

                optionItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item decides what a click does; passing this fragment lets it call
                        // back into the login, logout and fingerprint methods.
                        option.onAction(BaseOptionFragment.this);
                    }
                });

                // The divider is hidden on the row whose visible count equals the group's number
                // of visible items.
                displayedChildren++;
                // With five items of which three are visible, displayedChildren runs 1, 2, 3 and
                // only the third displayed row loses its divider.
                if (displayedChildren == visibleChildren) {
                    optionItemView.findViewById(R.id.rentero_divider).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();

        // This screen offers no back navigation; updateNavigation applies the change to the
        // navigation bar.
        getNavigationController().setBackEnabled(false);
        getNavigationController().updateNavigation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only RESULT_OK changes anything; a cancelled confirmation leaves both preferences
            // and the session as they were.
            case REQUEST_FINGERPRINT_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    //Set same settings as if checkbox is set manually for confirmation request
                    //and reset old purchase confirmation type
                    MobileShopPrefs.putBoolean(getContext(),
                            MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION,
                            true);
                    MobileShopPrefs.putBoolean(getContext(),
                            MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE,
                            false);
                    //Set valid login to true because authentication by using fingerprint was successful
                    MobileShopSession.resetConfirmedPurchase(getContext(),true);
                }
                break;
            default:
                // Other request codes, including those from subclasses that do not handle them, go
                // to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume keeps rows in step with changes made on other screens, such
        // as checkbox preferences or login state.
        refreshListOnUiThread();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration is paired with removal in onDetach, so login events never reach this
        // fragment while it has no activity.
        LibraryManager.addLoginListener(BaseOptionFragment.this);
    }

    @Override
    public void onDetach() {
        LibraryManager.removeLoginListener(BaseOptionFragment.this);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected OptionStructure readOptionFile(String optionFileName, String fallbackOptionsFileName) {
        // The option file name and fallback name are handed to OptionFileReader together with this
        // fragment, and its parsed structure is returned.
        return new OptionFileReader(getActivity(), optionFileName, fallbackOptionsFileName, this).getOptionStructure();
    }

    /**
     * Does nothing when the layout has no footer view. Produces text such as "<rentero> <backend
     * name>" on the first line and "<app version> (<version>) <commit hash>" on the second.
     */
    private void initFooter() {
        if (mFooterText == null) {
            return;
        }

        String version = VersionInfo.getVersionInfo(getActivity());
        String rentero = getResources().getString(R.string.rentero);
        String commitHash = getResources().getString(R.string.rentero_commithash_mticket);
        Backend backend = BackendConfig.getBackend();
        mFooterText.setText(rentero + " " + backend.getBackendName() + "\n"
                + Backend.getAppVersion()
                + " (" + version + ") " + commitHash);

        // Returning true consumes the long press, so no ordinary click follows the debug screen
        // being opened.
        mFooterText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getEosFragmentManager().showFragment(new DebugPagerFragment(), DebugPagerFragment.TAG);
                return true;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Used when this fragment is an AdapterView's item listener; entries that are not option
        // items are ignored.
        final Object item = parent.getItemAtPosition(position);
        if (item instanceof BaseOptionItem) {
            ((BaseOptionItem) item).onAction(this);
        }
    }

    @Override
    public void loginUser() {
        // The login screen is added on top through the fragment manager, with the activity's
        // context fragment.
        getEosFragmentManager().addFragment(
                new LoginFragment(mActivity.getContextFragment()), LoginFragment.TAG);
    }

    @Override
    public void logoutUser() {
        // Without stored credentials nothing happens and no dialog appears; otherwise the wait
        // dialog is shown before the remote logout starts, and onUserLoggedOut dismisses it.
        if (MobileShopSession.hasCredentials(getContext())) {
            triggerProgressDialog();
            MobileShopSession.logoutRemote(getContext());
        }
    }

    public void enableFingerprint() {
        final PasswordConfirmationFragment fragment =
                new PasswordConfirmationFragment(mActivity.getContextFragment());
        // The target fragment and request code route the confirmation result back to
        // onActivityResult here.
        fragment.setTargetFragment(BaseOptionFragment.this, REQUEST_FINGERPRINT_PASSWORD);
        startFragment(fragment, null);
    }

    public void requestPermissions(String[] permissions) {
        // Every request made through this overload uses request code 0, so results cannot be told
        // apart by code.
        requestPermissions(permissions, 0);
    }

    private void triggerProgressDialog() {
        // Toggle: a call with no dialog shows one, the next call dismisses it and clears the
        // field, so calls must come in pairs.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(mActivity,
                    getString(R.string.dialog_progress_wait_title),
                    getString(R.string.dialog_progress_wait_logout));
        }
        else {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onUserLoggedIn() {
        // Login events may arrive off the main thread, so the refresh goes through the thread
        // check.
        refreshListOnUiThread();
    }

    private boolean onMainUIThread() {
        // The current thread is the UI thread exactly when it is the main looper's thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private void refreshListOnUiThread() {
        if (onMainUIThread()) {
            refreshList();
        }
        else {
            // Relies on the fragment being attached; the listener is removed in onDetach, before
            // getActivity would return null.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        }
    }

    @Override
    public void onUserLoggedOut() {
        // The whole sequence is posted to the UI thread. It dismisses the logout wait dialog if shown,
        // rebuilds the list for the logged-out state, and shows a confirmation with a button that
        // only closes it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    // Calling the toggle only when a dialog is set makes it dismiss rather than
                    // show one.
                    triggerProgressDialog();
                }
                // Already running on the UI thread here, so the list is rebuilt directly.
                refreshListOnUiThread();
                BaseAlertDialog.addNeutralButton(InfoDialog.createInfoDialog(mActivity)
                                .setTitle(R.string.logout_success).setMessage(R.string.logout_msg),
                        R.string.dialog_set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        }).show();
            }
        });

    }
}
