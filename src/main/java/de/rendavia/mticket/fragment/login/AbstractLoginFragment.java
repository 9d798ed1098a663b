/*
 * Runs a shop login screen. One list view carries three header rows (username field, password
 * field, and a block of buttons and options), and the TConnect provider entries sit below them as
 * list items. A button click or the keyboard action goes through onLogin, which validates the
 * input, disables the controls and runs executeLoginRequest. That request's callbacks store the
 * session and call the abstract onLoginSuccessfull, or they restore the controls through
 * onPostLogin and show an error dialog. TConnect and registration results come back through
 * onActivityResult, and forgot-password requests go out from a dialog behind a progress dialog.
 * mViewEnabled and mAllowNameChange together decide whether the username field can be edited.
 */
package de.rendavia.mticket.fragment.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.BuyFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.ServiceTask;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PreferenceUtils;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.exception.UnavailableException;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.web.browser.BrowserFragment;
import de.rendavia.mticket.fragment.webview.tconnect.TConnectLoginFragment;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.forgotpassword.ForgotPasswordResponse;
import de.rendavia.mticket.model.login.LoginCredentials;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.model.tconnect.TConnectAuthorizeRequestData;
import de.rendavia.mticket.model.tconnect.TConnectAuthorizeResponse;
import de.rendavia.mticket.model.tconnect.TConnectEntry;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.forgotpassword.ForgotPasswordRequest;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.request.tconnect.TConnectAuthorizeRequest;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.ticketkauf.common.ResponseCallbacks;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ResponseWrapper;
import de.rentero.mobile.android.R;

import java.util.Collections;
import java.util.List;

public abstract class AbstractLoginFragment extends BuyFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
    public static final String TAG = "a";
    /**
     * The screen ident and a suffix are joined into one tracking event name: "login" + ".login"
     * gives "login.login", and "login" + ".sign-up" gives "login.sign-up".
     */
    protected static final String T_SCREEN_LOGIN = "login";
    protected static final String T_SUFFIX_BUTTON_LOGIN = ".login";
    private static final String T_SUFFIX_BUTTON_REGISTER = ".sign-up";
    private static final String T_SUFFIX_BUTTON_FORGOT_PASSWORD = ".forgot-password";
    /**
     * Request codes passed to setTargetFragment. onActivityResult switches on them, and any code
     * not handled here goes to the superclass.
     */
    public static final int REQUEST_REGISTRATION = 30;
    private static final int REQUEST_TCONNECT = 31;
    public static final int REQUEST_FIRST_SUB = 32;
    /**
     * Bundle keys carry the fully qualified class name as a prefix, which keeps them apart from
     * other entries that super.onSaveInstanceState writes into the same bundle.
     */
    private static final String KEY_USERNAME = AbstractLoginFragment.class.getName() + ".username";
    private static final String KEY_PASSWORD = AbstractLoginFragment.class.getName() + ".password";
    /**
     * Action id set as the password keyboard's action label. onEditorAction treats it the same as
     * IME_ACTION_DONE.
     */
    protected static final int IME_ACTION_ID_CUSTOM = 101;
    protected FrameLayout mButtonContainer;
    protected EditText mEditTextUsername;
    protected EditText mEditTextPassword;
    protected View mButtonLogin;
    protected TextView mButtonRegister;
    protected TextView mButtonPasswordForgot;
    protected Button mButtonBuyAnon;
    protected CheckBox mCheckboxStayLoggedIn;
    protected LinearLayout mLinearLayoutRegisterPassword;
    /**
     * Kept so that onCreateView can apply the last requested enabled state to freshly inflated
     * views, even when setViewEnabled was called while no view existed.
     */
    private boolean mViewEnabled = true;
    /**
     * The username field is enabled only while both this and mViewEnabled are true.
     */
    private boolean mAllowNameChange = true;
    private ListView mTConnectListView;
    private TConnectAdapter mTConnectAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Read only in onCreateView, and only while the adapter is null. Changing it after the adapter
     * exists has no effect until onDetach clears the adapter.
     */
    private boolean mTConnectEnabled = false;
    /**
     * Read in onCreateView to show the anonymous purchase button and the alternatives separator,
     * so it must be set before the view is created.
     */
    private boolean mBuyAnonEnabled = false;
    protected String mTrackScreenIdent = T_SCREEN_LOGIN;
    /**
     * May be set to null through setTrackLoginButtonSuffix, which suppresses the login button
     * tracking event in onClick.
     */
    protected String mTrackLoginButtonSuffix = T_SUFFIX_BUTTON_LOGIN;
    /**
     * Copied onto every LoginRequest that executeLoginRequest builds.
     */
    private boolean mDoAutoLogout;

    public AbstractLoginFragment() {

    }

    public AbstractLoginFragment(CartContextProvider cartContextProvider) {
        super(cartContextProvider);
    }

    /**
     * Stored under CHECKBOX_LOGIN. onCreateView reads it back with a default of true, so the box
     * starts checked until the user saves false.
     */
    protected void saveCheckboxState(boolean isChecked) {
        PreferenceUtils.setBoolean(getActivity(), MobileShopPrefKey.CHECKBOX_LOGIN, isChecked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The adapter lives from first view creation until onDetach, so a view recreated while the
        // fragment stays attached reuses it. With TConnect disabled the list stays empty, which
        // hides the TConnect hint views below.
        if (mTConnectAdapter == null) {
            List<TConnectEntry> tconnectEntries = Collections.emptyList();
            if (mTConnectEnabled) {
                BackendConfig.getInstance();
                tconnectEntries = Backend.getTConnectEntries();
            }
            BackendConfig.getInstance();
            Backend.getLoginOptions();
            mTConnectAdapter = new TConnectAdapter(getContext(), tconnectEntries);
        }

        BackendConfig.getInstance();
        Backend.getLoginLayout();

        // Username, password and main block are added as headers in this order, so list positions
        // 0 to 2 are headers and adapter entries start at position 3.
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.rentero_fragment_login, container, false);

        mTConnectListView = (ListView) contentView.findViewById(R.id.listview);
        ViewGroup listHeaderUsername = (ViewGroup) inflater.inflate(R.layout.rentero_fragment_login_username, mTConnectListView,
                false);
        ViewGroup listHeaderPassword = (ViewGroup) inflater.inflate(R.layout.rentero_fragment_login_password, mTConnectListView,
                false);
        ViewGroup listHeaderMain = (ViewGroup) inflater.inflate(R.layout.rentero_fragment_login_main, mTConnectListView, false);
        mTConnectListView.addHeaderView(listHeaderUsername);
        mTConnectListView.addHeaderView(listHeaderPassword);
        mTConnectListView.addHeaderView(listHeaderMain);
        mTConnectListView.setAdapter(mTConnectAdapter);
        mTConnectListView.setOnItemClickListener(this);

        mEditTextUsername = (EditText) listHeaderUsername.findViewById(R.id.tv_username);
        mEditTextPassword = (EditText) listHeaderPassword.findViewById(R.id.tv_password);

        mButtonContainer = (FrameLayout) contentView.findViewById(R.id.button_container);

        // With attachToRoot true, inflate returns the container itself, so the login button is
        // looked up inside it.
        mButtonLogin = inflater.inflate(R.layout.rentero_button_login_inline, mButtonContainer, true).findViewById(R.id.btn_login);
        mCheckboxStayLoggedIn = (CheckBox) listHeaderMain.findViewById(R.id.chk_stay_logged_in);
        mButtonPasswordForgot = (TextView) listHeaderMain.findViewById(R.id.btn_forgot_password);
        mButtonRegister = (TextView) listHeaderMain.findViewById(R.id.btn_register);
        mButtonBuyAnon = (Button) listHeaderMain.findViewById(R.id.btn_buy_unregistered);

        TextView tConnectHintText = (TextView) listHeaderMain.findViewById(R.id.tv_tconnect_hint);
        View tConnectHintFirstSep = listHeaderMain.findViewById(R.id.tv_tconnect_first_devider);
        TextView loginHintText = (TextView) listHeaderMain.findViewById(R.id.tv_login_hint);
        View alternativesSep = listHeaderMain.findViewById(R.id.sep_alternatives);

        // Hint and separator visibility follow from the adapter and mBuyAnonEnabled. With no
        // entries and anonymous purchase disabled, the TConnect hint, its separator and the
        // alternatives separator are all hidden. The login hint shows only when it has text and
        // there are no entries.
        if (tConnectHintText != null) {
            tConnectHintText.setVisibility(mTConnectAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (tConnectHintFirstSep != null) {
            tConnectHintFirstSep.setVisibility(mTConnectAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (alternativesSep != null) {
            alternativesSep.setVisibility(mTConnectAdapter.isEmpty() && !mBuyAnonEnabled ? View.GONE : View.VISIBLE);
        }
        if (loginHintText != null ) {
            loginHintText.setVisibility(loginHintText.getText().length() > 0 && mTConnectAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }

        // show the login action on the password keyboard
        mEditTextPassword.setImeActionLabel(getResources().getString(R.string.login_btn_login), IME_ACTION_ID_CUSTOM);
        mEditTextPassword.setOnEditorActionListener(this);

        if (null != mButtonLogin) {
            mButtonLogin.setClickable(true);
            mButtonLogin.setOnClickListener(this);
        }
        // When forgot-password is disabled, the button is hidden and the register/password row is
        // centered so the remaining register link does not sit off to one side.
        if (null != mButtonPasswordForgot) {
            if (BackendConfig.getInstance().isForgotPasswordEnabled()) {
                mButtonPasswordForgot.setOnClickListener(this);
            } else {
                mButtonPasswordForgot.setVisibility(View.GONE);
                mLinearLayoutRegisterPassword = (LinearLayout) listHeaderMain.findViewById(R.id.linear_layout_register_password);
                if (mLinearLayoutRegisterPassword != null) {
                    mLinearLayoutRegisterPassword.setGravity(Gravity.CENTER);
                }
            }
        }
        if (null != mButtonRegister) {
            BackendConfig.getInstance();
            Backend.isRegistrationEnabled();
            mButtonRegister.setOnClickListener(this);
        }
        if (mButtonBuyAnon != null) {
            mButtonBuyAnon.setOnClickListener(this);
            mButtonBuyAnon.setVisibility(mBuyAnonEnabled ? View.VISIBLE : View.GONE);
        }
        if (null != mCheckboxStayLoggedIn) {
            // The saved checkbox choice wins. When nothing has been saved, the default of true
            // applies.
            boolean isStayLoggedInChecked = PreferenceUtils.getBoolean(mActivity, MobileShopPrefKey.CHECKBOX_LOGIN, true);
            BackendConfig.getInstance();
            Backend.isStayLoggedInDefault();
            mCheckboxStayLoggedIn.setChecked(isStayLoggedInChecked);
        }

        BackendConfig.getInstance();
        Backend.getLoginOptions();

        // set the user name and restore the input on the next pass of the message loop
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                setUserName();
                // restore previous UI input, if activity was destroyed
                if (savedInstanceState != null) {
                    restoreTextViewInstanceState(savedInstanceState);
                }
            }
        });

        // Reapplies the stored enabled flag, so a login still in progress keeps the new views
        // disabled.
        setViewEnabled(mViewEnabled);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityResult only acts while resumed and otherwise hands results to
        // deferActivityResult. This call on resume is the counterpart that hands them back.
        replayDeferredActivityResults();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only while visible, when the fields exist. The user name is stored trimmed.
        if (isVisible()) {
            outState.putString(KEY_USERNAME, mEditTextUsername.getText().toString().trim());
            outState.putString(KEY_PASSWORD, mEditTextPassword.getText().toString());
        }
    }

    @Override
    public void onDetach() {
        // Cancels resource requests still tied to the adapter, then drops it, so the next
        // onCreateView builds a new one that reflects the current mTConnectEnabled.
        if (mTConnectAdapter != null) {
            LibraryManager.cancelResourceRequests(mTConnectAdapter);
            mTConnectAdapter = null;
        }

        // Dismissed here so the progress dialog from executeForgotPasswordRequest is not left
        // showing once the fragment is detached from its activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the fragment is resumed are not processed now. They are
        // deferred, because the branches below show dialogs and start requests.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
        case REQUEST_REGISTRATION:
            if (resultCode == Activity.RESULT_OK) {
                // Registration returns the new credentials as extras. A login starts only when
                // both contain at least one printable non-whitespace character. It calls
                // executeLoginRequest directly with stayLoggedIn true, skipping onLogin's
                // validation, checkbox saving and disabling of the controls.
                String username = data.getStringExtra("customerUsername");
                String password = data.getStringExtra("customerPassword");
                if (username != null && TextUtils.isGraphic(username) && password != null && TextUtils.isGraphic(password)) {
                    executeLoginRequest(username, password, true);
                }
            }
            return;
        case REQUEST_TCONNECT:
            // A returned token leads to the authorize request. Without a token, an error dialog
            // appears only when both title and message extras are present, and otherwise the
            // result is ignored.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String username = data.getStringExtra(TConnectLoginFragment.EXTRA_USERNAME);
                String token = data.getStringExtra(TConnectLoginFragment.EXTRA_TOKEN);
                if (token != null) {
                    executeTConnectAuthorizeRequest(username, token);
                } else {
                    String title = data.getStringExtra(TConnectLoginFragment.EXTRA_ERROR_TITLE);
                    String message = data.getStringExtra(TConnectLoginFragment.EXTRA_ERROR_MESSAGE);
                    if (title != null && message != null) {
                        new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setNeutralButton(
                                R.string.dialog_set, null).show();
                    }
                }
            }
            return;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Places the cursor after the restored text so that typing continues at the end.
     */
    private void restoreTextViewInstanceState(Bundle savedInstanceState) {
        String name = savedInstanceState.getString(KEY_USERNAME);
        String password = savedInstanceState.getString(KEY_PASSWORD);
        if (name != null) {
            mEditTextUsername.setText(name);
            mEditTextUsername.setSelection(name.length());
        }
        if (password != null) {
            mEditTextPassword.setText(password);
            mEditTextPassword.setSelection(password.length());
        }
    }

    /**
     * Sets whether the user may change the user name.
     *
     * @param allowNameChange
     */
    public void setAllowNameChange(boolean allowNameChange) {
        // Updates the field right away when the view exists. Otherwise the flag is applied later
        // through setViewEnabled in onCreateView.
        mAllowNameChange = allowNameChange;
        if (null != mEditTextUsername) {
            mEditTextUsername.setEnabled(mViewEnabled && mAllowNameChange);
        }
    }

    /**
     * Prefills the username from the session. UnavailableException leaves the field empty instead
     * of failing view setup.
     */
    private void setUserName() {
        try {
            mEditTextUsername.setText(MobileShopSession.getUsername(mActivity));
        } catch (UnavailableException e) {
            mEditTextUsername.setText("");
        }
    }

    /**
     * Moving focus to the login button first takes it away from the password field. The keyboard
     * is then hidden using the password field's window token.
     */
    protected void hideVirtualKeyboard() {
        mButtonLogin.requestFocus();
        ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                mEditTextPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showRegisterFragment() {
        BackendConfig.getInstance();
        Backend.isNativeRegistrationEnabled();
        CustomerDataFragment fragment = new CustomerDataFragment();
        // Targeting this fragment with REQUEST_REGISTRATION routes the registration result to the
        // REQUEST_REGISTRATION branch of onActivityResult.
        fragment.setTargetFragment(this, REQUEST_REGISTRATION);
        getEosFragmentManager().showFragment(fragment, CustomerDataFragment.TAG);
    }

    /**
     * The flag is always stored, but views are touched only once the username field exists. After
     * that, every listed control is dereferenced without a null check, so the layouts must provide
     * all of them.
     */
    protected void setViewEnabled(boolean enabled) {
        mViewEnabled = enabled;
        if (null != mEditTextUsername) {
            mEditTextUsername.setEnabled(enabled && mAllowNameChange);
            mEditTextPassword.setEnabled(enabled);
            mCheckboxStayLoggedIn.setEnabled(enabled);
            mButtonLogin.setEnabled(enabled);
            mButtonRegister.setEnabled(enabled);
            mButtonPasswordForgot.setEnabled(enabled);
            mButtonBuyAnon.setEnabled(enabled);
            if (mTConnectListView != null) {
                mTConnectListView.setEnabled(enabled);
            }
        }
    }

    /**
     * Once the register link is hidden, the forgot-password text is centered so it does not remain
     * aligned to one side.
     */
    protected void hideRegisterButtons() {
        if (mButtonRegister != null) {
            mButtonRegister.setVisibility(View.GONE);
            if (mButtonPasswordForgot != null) {
                mButtonPasswordForgot.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Takes effect only on the next adapter creation in onCreateView.
     */
    protected void setTConnectEnabled(boolean isTConnectEnabled) {
        mTConnectEnabled = isTConnectEnabled;
    }

    public void setBuyAnonEnabled(boolean isBuyAnonEnabled) {
        mBuyAnonEnabled = isBuyAnonEnabled;
    }

    /*********************************************************************************************
     * Navigation Handling
     *********************************************************************************************/
    @Override
    protected void setupNavigation() {
        // The login screen shows an empty title and clears any loading state left by a previous
        // screen.
        LogCat.w(TAG, "setupNavigation");
        getNavigationController().setTitle("");
        getNavigationController().setLoading(false);
        getNavigationController().invalidate();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The username is trimmed for every action (" user1 "
        // becomes "user1"), while the password is passed untrimmed.
        final int id = v.getId();
        final String username = mEditTextUsername.getText().toString().trim();
        if (id == R.id.btn_login) {
            // Tracks only when a suffix is set, then logs in with the current checkbox state.
            if (this.mTrackLoginButtonSuffix != null) {
                TrackerRegistry.getTracker().trackButtonEvent(this.mTrackScreenIdent + this.mTrackLoginButtonSuffix);
            }
            onLogin(username, mEditTextPassword.getText().toString(), mCheckboxStayLoggedIn.isChecked());
        } else if (id == R.id.btn_forgot_password) {
            TrackerRegistry.getTracker().trackButtonEvent(this.mTrackScreenIdent + T_SUFFIX_BUTTON_FORGOT_PASSWORD);
            BackendConfig.getInstance();
            Backend.isForgotPasswordWebview();
            // Opens the native dialog, prefilled with whatever username is currently typed.
            onForgotPasswordNative(username);
        } else if (id == R.id.btn_register) {
            TrackerRegistry.getTracker().trackButtonEvent(this.mTrackScreenIdent + T_SUFFIX_BUTTON_REGISTER);
            // hide the keyboard
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            showRegisterFragment();
        } else if (id == R.id.btn_buy_unregistered) {
            // onPreLogin disables the controls and shows loading before the subclass's anonymous
            // purchase flow starts.
            onPreLogin();
            doAnonymousPurchase();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the TConnect list is handled. The header count is subtracted to get the adapter
        // index, so with three headers, position 3 maps to entry 0.
        switch (adapterView.getId()) {
        case R.id.listview:
            final TConnectEntry entry = mTConnectAdapter.getEntry(position - mTConnectListView.getHeaderViewsCount());
            startTConnectFragment(entry);
            break;
        }
    }

    /**
     * Targets this fragment with REQUEST_TCONNECT, so the provider's token or error comes back
     * through onActivityResult.
     */
    protected void startTConnectFragment(TConnectEntry entry) {
        final String headline = getString(R.string.headline_login);
        TConnectLoginFragment fragment = new TConnectLoginFragment(entry, headline);
        fragment.setTargetFragment(this, REQUEST_TCONNECT);
        startFragment(fragment, null);
    }

    /*********************************************************************************************
     * Forgot Password Handling
     *********************************************************************************************/
    protected void onForgotPasswordWebview() {
        BackendConfig.getInstance();
        Backend.getForgotPasswordUrl();
        BackendConfig.getInstance();
        Backend.getForgotPasswordParams();
        String title = getString(R.string.login_btn_forgot_password_underline);
        BrowserFragment browserFragment = new BrowserFragment(null, null, null, title, false);
        getEosFragmentManager().showFragment(browserFragment, BrowserFragment.TAG);
    }

    /**
     * Builds a dialog with its own username field, prefilled only when a non-empty username was
     * passed in, with the cursor placed at the end.
     */
    protected void onForgotPasswordNative(String username) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_forgot_password, null);
        final EditText usernameField = (EditText) dialogView.findViewById(R.id.forgotpassword_username);
        if (usernameField != null && username != null && username.length() > 0) {
            usernameField.setText(username);
            usernameField.setSelection(username.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_password_reset_title);
        builder.setView(dialogView);
        // The positive listener is null here and replaced on the button after show(). getButton
        // returns the button only once the dialog is shown. A listener set directly on the button
        // keeps the dialog open, so an empty field can show its error.
        builder.setPositiveButton(R.string.dialog_set, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        final AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != usernameField) {
                    String input = usernameField.getText().toString();
                    // The input is not trimmed, so a value of spaces only counts as non-empty and
                    // is sent.
                    if (input.length() > 0) {
                        dialog.dismiss();
                        executeForgotPasswordRequest(input);
                    } else {
                        usernameField.setError(getString(R.string.field_required));
                    }
                }
            }
        });
        ViewUtils.focusEditText(usernameField);
    }

    private void executeForgotPasswordRequest(final String username) {
        // Kept in a field so that both callbacks and onDetach can dismiss it.
        mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.dialog_progress_wait_title),
                getString(R.string.dialog_password_reset));

        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest(mActivity, username);
        // Both callbacks dismiss the progress dialog first. A failure shows the generic error
        // string. A success shows the server's message only when one is present, and otherwise
        // only logs.
        RequestTask<ForgotPasswordResponse> task = new RequestTask<>(getActivity(),
                new RequestTask.RequestListener<ForgotPasswordResponse>() {

                    @Override
                    public void onRequestFailed() {
                        mProgressDialog.dismiss();
                        showForgotPasswordMessageDialog(getString(R.string.error));
                    }

                    @Override
                    public void onSuccess(ResponseWrapper<ForgotPasswordResponse> responseWrapper) {
                        mProgressDialog.dismiss();

                        if (responseWrapper != null) {
                            if (responseWrapper.getData() != null && responseWrapper.getData().hasMessage()) {
                                showForgotPasswordMessageDialog(responseWrapper.getData().getMessage());
                            } else {
                                LogCat.e(TAG, "Password reset response has no message");
                            }
                        } else {
                            LogCat.e(TAG, "Password reset response is null");
                        }
                    }
                });

        executeRequest(task, forgotPasswordRequest);
    }

    /**
     * Keeps the unchecked warning suppression limited to this single execute call.
     */
    @SuppressWarnings("unchecked")
    private static void executeRequest(RequestTask<ForgotPasswordResponse> task, ForgotPasswordRequest request) {
        task.execute(request);
    }

    /**
     * Shows a plain message with a single confirm button. The default button handling closes the
     * dialog.
     */
    private void showForgotPasswordMessageDialog(String message) {
        new AlertDialog.Builder(mActivity).setMessage(message).setPositiveButton(R.string.dialog_set, null).show();
    }

    /*********************************************************************************************
     * OnEditorActionListener
     *********************************************************************************************/
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Reacts to the custom action id, IME_ACTION_DONE, or a hardware Enter key-down. While a
        // login is running the button is disabled, so a second submit is ignored, but the event is
        // still consumed.
        if (actionId == IME_ACTION_ID_CUSTOM || actionId == EditorInfo.IME_ACTION_DONE || (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (mButtonLogin.isEnabled()) {
                onClick(mButtonLogin);
            }
            return true;
        }
        return false;
    }

    /*********************************************************************************************
     * Main Login Handling Section
     *********************************************************************************************/

    protected void onLogin(String username, String password, boolean stayLoggedIn) {
        // Invalid input only sets field errors. Otherwise the controls are disabled and loading is
        // shown before the request, and executeLoginRequest's callbacks undo this through
        // onPostLogin.
        if (isUsernameAndPasswordValid(username, password)) {

            setViewEnabled(false);
            // Show overlay loading screen
            getNavigationController().setLoading(true);

            saveCheckboxState(stayLoggedIn);
            hideVirtualKeyboard();

            executeLoginRequest(username, password, stayLoggedIn);
        }
    }

    /**
     * Both checks always run, so when both fields are empty, both show the required-field error at
     * once.
     */
    private boolean isUsernameAndPasswordValid(String username, String password) {
        boolean isValid = true;
        if (username == null || username.length() == 0) {
            isValid = false;
            mEditTextUsername.setError(mActivity.getResources().getString(R.string.field_required));
        }

        if (password == null || password.length() == 0) {
            isValid = false;
            mEditTextPassword.setError(mActivity.getResources().getString(R.string.field_required));
        }

        return isValid;

    }

    /**
     * Logs out remotely only when credentials are stored and the session counts as logged in, then
     * shows the error dialog for the status.
     */
    protected void onWrongAuth(HttpResponseStatus status) {
        if (MobileShopSession.hasCredentials(getContext())) {
            if (MobileShopSession.isLoggedIn(getContext())) {
                MobileShopSession.logoutRemote(mActivity);
            }
        }
        ErrorDialog.buildErrorDialog(getActivity(), status).show();
    }

    /**
     * The caller already ensures a non-null token. A null username from the TConnect result ends
     * here without a request or any UI change.
     */
    private void executeTConnectAuthorizeRequest(final String username, String token) {
        if (username == null || token == null) {
            return;
        }

        getNavigationController().setLoading(true);
        setViewEnabled(false);
        TConnectAuthorizeRequestData data = new TConnectAuthorizeRequestData(username, token);
        TConnectAuthorizeRequest request = new TConnectAuthorizeRequest(getActivity(), data);
        // onSuccess stores the TConnect session and calls the hook, and onTaskFinished then clears
        // loading and re-enables the controls.
        new ServiceTask(getActivity(), mActivity, mActivity) {

            @Override
            protected void onSuccess(Object responseObject) {
                TConnectAuthorizeResponse response = (TConnectAuthorizeResponse) responseObject;
                MobileShopSession.loginTConnect(getTaskContext(), response.getAccessToken(), response.getTconnectUsername(),
                        response.getFirstName(), response.getLastName());
                onTConnectAuthorizeSuccessful(response.getAccessToken());
            }

            @Override
            protected void onTaskFinished() {
                getNavigationController().setLoading(false);
                setViewEnabled(true);
            }
        }.execute(request);
    }

    /**
     * Hook for subclasses, called after the TConnect session has been stored. It does nothing by
     * default.
     */
    protected void onTConnectAuthorizeSuccessful(String accessToken) {}

    public void setTrackScreenIdent(String ident) {
        this.mTrackScreenIdent = ident;
    }

    public void setTrackLoginButtonSuffix(String suffix) {
        this.mTrackLoginButtonSuffix = suffix;
    }

    /**
     * Request to log in the user by using username and password.
     *
     * @param username      The username for login
     * @param password      The password for login
     * @param stayLoggedIn  True, if the user stays logged in
     */
    protected void executeLoginRequest(final String username, final String password, final boolean stayLoggedIn) {
        // Starts the request but does not disable the UI itself. onLogin does that, while the
        // registration path calls this directly.
        LoginCredentials credentials = new LoginCredentials(username, password);

        LoginRequest loginRequest = LoginRequest.create(getContext(), credentials);
        loginRequest.setAutoLogout(mDoAutoLogout);

            // A rejected login first restores the controls through onPostLogin, then goes through
            // onWrongAuth with a status built as 401.
            ResponseCallbacks.AuthenticationListener authenticationListener = new ResponseCallbacks.AuthenticationListener() {
                @Override
                public void onUserAuthentificationWrong() {
                    LogCat.w(TAG, "onUserAuthentificationWrong");
                    onPostLogin();
                    onWrongAuth(new HttpResponseStatus(401));
                }
            };

        ResponseCallbacks.ErrorListener errorListener = new ResponseCallbacks.ErrorListener() {
            @Override
            public void onErrorOccured(HttpResponseStatus status) {
                LogCat.w(TAG, "onErrorOccured status=" + status);
                // On 403 the typed username is saved to the session, and setUserName will prefill
                // it the next time the view is created.
                if (status.getStatusCode() == 403) {
                    MobileShopSession.setUsername(getContext(), username);
                }
                onPostLogin();
                ErrorDialog.buildErrorDialog(getActivity(), status).show();
            }
        };

        // On success the session is stored with the server's authorizations and the stay-logged-in
        // choice. The backend is then notified, the controls are restored, and the subclass
        // handles navigation.
        ServiceTask task = new ServiceTask(getContext(), authenticationListener, errorListener) {
            @Override
            protected void onSuccess(Object responseObject) {
                LoginResponse response = (LoginResponse) responseObject;
                LogCat.v(TAG, "handleLoginResponse response=" + response);
                MobileShopSession.loginWithAuthorization(getTaskContext(), username, response.getAuthorizations(), stayLoggedIn);
                BackendConfig.getInstance();
                Backend.onLoginSucceeded();
                onPostLogin();
                onLoginSuccessfull(stayLoggedIn);
            }
        };

        task.execute(loginRequest);
    }

    /**
     * Read each time executeLoginRequest builds a request, so it affects only logins started after
     * the call.
     */
    protected void setAutoLogout(boolean autoLogout) {
        mDoAutoLogout = autoLogout;
    }

    /**
     * Paired with onPostLogin, which reverses both steps and also re-enables navigation.
     */
    protected void onPreLogin() {
        setViewEnabled(false);
        getNavigationController().setLoading(true);
    }

    protected void onPostLogin() {
        setViewEnabled(true);
        getNavigationController().setLoading(false);
        getNavigationController().setNavigationEnabled(true);
    }

    /**
     * Called from the anonymous purchase button after onPreLogin has disabled the controls.
     */
    protected abstract void doAnonymousPurchase();

    /**
     * Called after the session is stored and onPostLogin has restored the controls. It receives
     * the stay-logged-in choice.
     */
    protected abstract void onLoginSuccessfull(boolean stayLoggedIn);
}
