/*
 * Shows a form of field blocks described by the server and sends what the user enters as an
 * external entitlement. loadFields runs a FetchFieldsRequest, and fetchCallback stores the
 * resulting entitlement and calls updateView. updateView builds one LayoutBlock per block, wraps
 * them in a FieldListAdapter, and then reapplies saved values, prefill parameters, saved view
 * state, deferred activity results and pending errors. The navigation action button calls onClick,
 * which validates the fields, collects their values and runs a SubmitEntitlementRequest whose
 * result goes to submitCallback. The entitlement and field values survive pauses and recreation
 * through fields, the arguments bundle and the saved-instance bundle.
 */
package de.rendavia.mticket.fragment.externalentitlement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseAlertDialog;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.model.externalentitlement.ExternalEntitlement;
import de.rendavia.mticket.model.passwordchange.PasswordChangeResponse;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.ServiceRequest;
import de.rendavia.mticket.request.externalentitlement.FetchFieldsRequest;
import de.rendavia.mticket.request.externalentitlement.SubmitEntitlementRequest;
import de.rendavia.mticket.view.BaseBlock;
import de.rendavia.mticket.view.FieldItem;
import de.rendavia.mticket.view.FieldListAdapter;
import de.rendavia.mticket.view.LayoutBlock;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ResponseWrapper;
import de.rentero.mobile.android.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener of the navigation action button, which setupNavigation registers with
 * this instance.
 */
public class ExternalEntitlementFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG;

    public static final String ENTITLEMENT_KEY;
    static {
        TAG = "a";
        // The same key is used in the arguments bundle and in the saved-instance bundle, so
        // onCreate can look the entitlement up in either one.
        ENTITLEMENT_KEY = ExternalEntitlementFragment.class.getName() + ".EXTERNAL_ENTITLEMENT";
    }

    /**
     * Marks a saved bundle that also holds the field container's own state, as written by
     * saveState.
     */
    private static final String FIELD_HANDLER_KEY = ExternalEntitlementFragment.class.getName() + ".HAVE_FIELDHANDLER";

    /**
     * Kept across onDestroyView when it could be detached from its parent, so onCreateView can
     * reuse it together with its widgets.
     */
    private View rootView;
    private LinearLayout inflationArea;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Stays null until updateView has built the form. Many methods treat null as meaning the form
     * is not ready.
     */
    private BaseBlock fieldContainer;
    private List<LayoutBlock> fieldWidgets = new ArrayList<>();

    /**
     * A snapshot of the field values, taken in onPause and onClick and reapplied by updateView.
     */
    private JsonObject savedFieldValues;
    /**
     * Set only when the saved bundle carried the field-handler flag. It is applied to the
     * container once and then cleared.
     */
    private Bundle savedState;

    /**
     * True between onStart and onStop. Activity results that arrive while it is false are
     * deferred.
     */
    private boolean started;

    /**
     * This stores the entitlement data fetched via FetchFieldsRequest
     */
    private ExternalEntitlement entitlement;

    /**
     * Parameters to prefill into the fields; cleared once applied.
     */
    private HashMap<String, String> pendingParams = null;
    /**
     * Errors passed in the arguments under "errors". They are shown once, after the form has been
     * built.
     */
    private ArrayList<FieldError> pendingErrors = null;

    private ProgressDialog progressDialog;
    /**
     * Only onClick assigns this, so it tracks the submit request; the fetch started by loadFields
     * is not stored here.
     */
    private RequestTask<?> requestTask;

    public ExternalEntitlementFragment() {
        super();

        initArguments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle pendingArguments = getArguments();

        if (savedInstanceState != null) {

            if (savedInstanceState.getBoolean(FIELD_HANDLER_KEY)) {
                savedState = savedInstanceState;
            }

            // An entitlement from the saved state takes precedence. The arguments are only the
            // fallback, and fetchCallback writes into them as well.
            entitlement = savedInstanceState.getParcelable(ENTITLEMENT_KEY);

        }

        if (pendingArguments != null && entitlement == null) {
            entitlement = (ExternalEntitlement) pendingArguments.getParcelable(ENTITLEMENT_KEY);
        }

        if (pendingArguments != null) {
            // Read on every creation, whether or not there is saved state.
            pendingErrors = pendingArguments.getParcelableArrayList("errors");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = rootView;

        // Inflates only the first time. Afterwards the retained view is returned with the widgets
        // already inside it.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_link_external_entitlement, container, false);

            inflationArea = view.findViewById(R.id.rentero_external_inflation_area);
            progressBar = view.findViewById(R.id.rentero_progressbar_big_bar);
            progressText = view.findViewById(R.id.rentero_progressbar_big_text);

            rootView = view;
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Known data is rebuilt or reapplied without going to the network. For example, if onPause
        // saved values when no form existed, the result is an empty but non-null object, so this
        // branch runs; updateView then finds no entitlement and calls loadFields itself.
        if (savedFieldValues != null || entitlement != null) {
            updateView();
        } else {
            loadFields();
        }

        // Set after updateView, so updateView skips its own replay here; the replay on the next
        // line covers it.
        started = true;

        replayDeferredActivityResults();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (fieldContainer != null) {
            fieldContainer.resume();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Snapshot taken now so that the next onStart can reapply these values.
        savedFieldValues = collectFieldValues();

        // Only a submit task that is still running is cancelled.
        if (requestTask != null && requestTask.getStatus() == AsyncTask.Status.RUNNING) {
            requestTask.cancel(true);

            // The cancelled task delivers no callback, so the sending state is reset here.
            if (progressDialog != null) {
                toggleProgressDialog();
            }
            getNavigationController().setProgressVisible(false);
            getNavigationController().setActionEnabled(true);
        }
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop, so any result that arrives from here on is deferred.
        started = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dismissed so that a progress dialog still on screen does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // keep the entitlement only if the arguments don't already hold it
        if (getArguments().getParcelable(ENTITLEMENT_KEY) == null) {
            bundle.putParcelable(ENTITLEMENT_KEY, entitlement);
        }

        if (fieldContainer != null) {
            // onCreate keeps this bundle for restoreState only when this flag is true.
            bundle.putBoolean(FIELD_HANDLER_KEY, true);
            fieldContainer.saveState(bundle);
        }

    }

    @Override
    public void onDestroyView() {
        // If the view hangs under a parent that can remove it, it is detached and kept for reuse.
        // Otherwise the view, the container and the widgets are all dropped, so the next
        // onCreateView inflates afresh and updateView rebuilds the form.
        ViewParent parent = rootView.getParent();
        if (parent != null && parent instanceof ViewManager) {
            ((ViewManager) parent).removeView(rootView);
        } else {
            rootView = null;
            fieldContainer = null;
            fieldWidgets.clear();
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the form exists or while the fragment is stopped are
        // deferred. onStart or updateView replays them later.
        if (fieldContainer == null || !started) {
            deferActivityResult(requestCode, resultCode, data);
        } else {
            fieldContainer.onActivityResult(requestCode, resultCode, data);

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFieldActivityResult(FieldItem widget, int requestCode, int resultCode, Intent data) {
        // Results for a single field are dropped when there is no container to take them.
        if (fieldContainer != null) {
            fieldContainer.onFieldActivityResult(widget, requestCode, resultCode, data);
        }
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle((CharSequence) getString(R.string.rentero_option_external_entitlement));

        getNavigationController().setActionButton(getString(R.string.btn_send), this);
        // The send action stays disabled until updateView has a container.
        getNavigationController().setActionEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The info item is removed from the menu on this screen.
        menu.removeItem(R.id.rentero_main_menu_info);
    }

    @SuppressWarnings("ConstantConditions")
    private void updateView() {

        if (entitlement != null) {
            // Widgets are built only when the list is empty. A non-empty list means the retained
            // views are reused.
            if (fieldWidgets.size() <= 0) {

                fieldWidgets.clear();

                for (BlockModel blockItem : entitlement.getBlocks()) {
                    // One LayoutBlock per block, in the order the entitlement lists them.
                    fieldWidgets.add(new LayoutBlock(mActivity, blockItem, this, false));
                }

                inflationArea.removeAllViews();

                for (LayoutBlock block : fieldWidgets) {
                    inflationArea.addView(block);
                }

                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);

                fieldContainer = new FieldListAdapter(mActivity, fieldWidgets);

            }
        }

        // Order of restoration: saved values first, then prefill parameters, then saved view
        // state.
        if (fieldContainer != null && savedFieldValues != null) {
            fieldContainer.setValues(savedFieldValues);
        }


        if(pendingParams != null){
            // Gson turns the string map into a flat JSON object; for example, a key "x" with the
            // value "y" becomes {"x":"y"}.
            JsonObject jsonObject = GsonHolder.getGson().toJsonTree(pendingParams).getAsJsonObject();
            fieldContainer.setPrefilledValues(jsonObject,"external_entitlement");

            pendingParams = null;
        }

        if (fieldContainer != null && savedState != null) {
            fieldContainer.restoreState(savedState);

            savedState = null;
        }

        // Once started, deferred results are replayed when there is a container to take them. When
        // there is none they are purged, since nothing could receive them.
        if (started) {
            if (fieldContainer != null) {
                replayDeferredActivityResults();
            } else {
                purgeDeferredActivityResults();
            }
        }

        // Needed here because onResume may have run before the container existed.
        if (isResumed() && fieldContainer != null) {
            fieldContainer.resume();
        }

        // Errors are shown last, after values and state have been restored.
        if (fieldContainer != null && pendingErrors != null) {
            fieldContainer.showErrors(pendingErrors);
            pendingErrors = null;
        }

        // The send action is enabled once a form exists. If there is still no entitlement, it is
        // fetched now.
        if (fieldContainer != null) {
            getNavigationController().setActionEnabled(true);
        } else if (entitlement == null) {
            loadFields();
        }

    }

    /**
     * Package-private so that RetryClickListener can start the fetch again. It shows both progress
     * indicators, and the result goes to fetchCallback.
     */
    final void loadFields() {
        getNavigationController().setProgressVisible(true);

        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);

        progressText.setText(R.string.progress_external_entitlement_load_fields);

        FetchFieldsRequest request = new FetchFieldsRequest(mActivity);
        runRequest(request, fetchCallback);
    }

    /**
     * Each call flips the state: null means no dialog is shown. Calls must be paired, with onClick
     * showing the dialog and the callbacks or onPause hiding it.
     */
    private void toggleProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(mActivity,
                    getString(R.string.dialog_progress_wait_title),
                    getString(R.string.dialog_progress_wait_message_customer_data));
        } else {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private <T> RequestTask<T> runRequest(ServiceRequest<T> request, RequestTask.RequestListener<T> listener) {
        RequestTask<T> res = new RequestTask<>(getActivity(), listener);
        // AsyncTask.execute returns the task itself, so the cast gives the caller the running
        // task.
        return (RequestTask<T>) res.execute(request);
    }

    @Override
    public void onClick(View v) {
        // The request is sent only when a form exists and its validation passes.
        if (fieldContainer != null && !fieldContainer.hasInvalidFields(true)) {

            savedFieldValues = collectFieldValues();
            JsonObject fieldValuesCopy = savedFieldValues;

            getNavigationController().setProgressVisible(true);
            // The action stays disabled until a callback or onPause enables it again, which blocks
            // repeated sends.
            getNavigationController().setActionEnabled(false);

            toggleProgressDialog();

            requestTask = runRequest(new SubmitEntitlementRequest(mActivity, fieldValuesCopy),
                    submitCallback);

        }
    }

    private JsonObject collectFieldValues() {

        // A new object on each call. It stays empty when there is no container.
        JsonObject fieldValues = new JsonObject();

        if (fieldContainer != null) {
            fieldContainer.collectValues(fieldValues, false, false);
        }

        return fieldValues;
    }

    @Override
    public void notifyFieldPermissionRequired(String permission) {
        super.notifyFieldPermissionRequired(permission);

        // Permissions are requested right away only while resumed; otherwise only the base class
        // handling runs.
        if (isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    /**
     * The response data is read as a PasswordChangeResponse, whose hasErrors and getErrors decide
     * whether field errors are shown.
     */
    private final RequestTask.RequestListener<PasswordChangeResponse> submitCallback = new RequestTask.RequestListener<PasswordChangeResponse>() {

        @Override
        public void onSuccess(ResponseWrapper<PasswordChangeResponse> passwordChangeResponse) {
            // The dialog and the navigation state are updated only while the fragment is visible.
            if (ExternalEntitlementFragment.this.isVisible()) {
                toggleProgressDialog();
                getNavigationController().setProgressVisible(false);
                getNavigationController().setActionEnabled(true);

                // A missing response is only logged, and no dialog is shown.
                if (passwordChangeResponse.getResponse() == null) {
                    LogCat.e(TAG, "onRequestResult: password change reponse is null");
                } else {
                    HttpResponseStatus status = passwordChangeResponse.getResponse().getStatus();

                    if (passwordChangeResponse.getData() != null) {
                        PasswordChangeResponse result = passwordChangeResponse.getData();

                        // Success needs both HTTP 200 and no reported errors. The info dialog's
                        // button pops back to the root screen.
                        if (status.getStatusCode() == HttpURLConnection.HTTP_OK && result.hasErrors() == false) {
                            String msg = getString(R.string.external_entitlement_successful_msg);
                            BaseAlertDialog.addNeutralButton(
                                    InfoDialog.createInfoDialog(mActivity)
                                            .setMessage(msg)
                                            .setTitle(ExternalEntitlementFragment.this.getString(R.string.external_entitlement_successful_title)),
                                    R.string.dialog_set, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mActivity.getEosFragmentManager().popToRoot();
                                        }
                                    })
                                    .show();
                            // Ticket sync starts as soon as the dialog is shown, not when its
                            // button is pressed.
                            LibraryManager.syncTickets(getActivity(), true, false, true);
                        } else {
                            // Field errors are shown inline when a form exists. Otherwise, for
                            // example with status 400 and no errors listed, an error dialog built
                            // from the status is shown.
                            if (fieldContainer != null && result.hasErrors() == true) {
                                fieldContainer.showErrors(result.getErrors());
                            } else {
                                ErrorDialog.buildErrorDialog(mActivity, status).show();
                            }
                        }
                    } else {
                        ErrorDialog.buildErrorDialog(mActivity, status).show();
                    }
                }
            }
        };

        @Override
        public void onRequestFailed() {
            // The progress dialog is dismissed even when the fragment is not visible; the
            // navigation state is reset only while it is visible.
            if (progressDialog != null) {
                toggleProgressDialog();
            }
            if (ExternalEntitlementFragment.this.isVisible()) {
                getNavigationController().setProgressVisible(false);
                getNavigationController().setActionEnabled(true);
            }
        }

    };

    /**
     * Handles the result of loadFields. It runs only while the fragment is visible.
     */
    private final RequestTask.RequestListener<ExternalEntitlement> fetchCallback = new RequestTask.RequestListener<ExternalEntitlement>() {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onSuccess(ResponseWrapper<ExternalEntitlement> result) {
            if (ExternalEntitlementFragment.this.isVisible()) {
                getNavigationController().setProgressVisible(false);

                if (result.getResponse() != null) {
                    HttpResponseStatus status = result.getResponse().getStatus();
                    if (status.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        // Also written to the arguments, so that recreation finds the entitlement
                        // there and onSaveInstanceState can skip it.
                        entitlement = result.getData();

                        Bundle args = getArguments();
                        if (args != null) {
                            args.putParcelable(ENTITLEMENT_KEY, entitlement);
                        }

                        updateView();
                    } else {
                        // For a status other than 200, an error dialog is shown whose button pops
                        // the fragment off the back stack.
                        BaseAlertDialog.addNeutralButton(
                                ErrorDialog.buildErrorDialog(mActivity, status),
                                R.string.dialog_set, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ExternalEntitlementFragment.this.getFragmentManager()
                                                .popBackStack();
                                    }
                                }).show();
                    }
                } else {
                    // Without any response, the user may retry, which calls loadFields again, or
                    // cancel, which navigates back.
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.error_external_entitlement_title)
                            .setMessage(R.string.error_external_entitlement_msg)
                            .setOnCancelListener(new CloseFragmentCancelListener(ExternalEntitlementFragment.this))
                            .setPositiveButton(R.string.dialog_set, new RetryClickListener(ExternalEntitlementFragment.this))
                            .setNegativeButton(R.string.dialog_cancel, new CloseFragmentClickListener(ExternalEntitlementFragment.this))
                            .show();
                }
            }
        };

        @Override
        public void onRequestFailed() {
            LogCat.w(TAG, "onAuthRequired");
            // A failed fetch offers retry or leaving, as a missing response does.
            onSuccess(new ResponseWrapper<ExternalEntitlement>(null, null));
        }

    };

}
