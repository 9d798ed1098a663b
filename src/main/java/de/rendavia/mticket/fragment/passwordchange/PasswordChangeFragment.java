/*
 * Lets a logged-in user change the password through a form whose fields come from the server.
 * onStart shows a progress indicator and sends a load request. loadCallback turns each returned
 * block into a LayoutBlock inside inflationArea and wraps those views in a FieldListAdapter, kept
 * as formValidator. The save button, registered in setupNavigation, calls onClick, which collects
 * the field values into JSON and sends a save request behind a blocking progress dialog.
 * saveCallback then reports success, stores a changed username and leaves the screen, or shows
 * field errors or a status error; both callbacks do nothing once the fragment is no longer
 * visible.
 */
package de.rendavia.mticket.fragment.passwordchange;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseAlertDialog;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.passwordchange.PasswordChangeFormResponse;
import de.rendavia.mticket.model.passwordchange.PasswordChangeResponse;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.ServiceRequest;
import de.rendavia.mticket.request.passwordchange.PasswordChangeLoadRequest;
import de.rendavia.mticket.request.passwordchange.PasswordChangeSaveRequest;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.view.BaseBlock;
import de.rendavia.mticket.view.FieldListAdapter;
import de.rendavia.mticket.view.LayoutBlock;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.RequestTask.RequestListener;
import de.rendavia.ticketkauf.service.ResponseWrapper;
import de.rentero.mobile.android.R;

import java.util.ArrayList;

/**
 * Fragment that is shown when user wants to change his password.
 */
public class PasswordChangeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tag passed to LogCat for each log line this fragment writes.
     */
    public static final String TAG = "a";

    // views
    protected ProgressBar progressBar;
    protected TextView progressText;
    protected LinearLayout inflationArea;
    /**
     * Blocking dialog for the save request: created in onClick and closed by saveCallback or
     * onDestroy, so it stays null until the first save.
     */
    protected ProgressDialog progressDialog;

    // data
    protected PasswordChangeFormResponse formResponse;
    /**
     * Set only after a form load that returns 200 with a body; while it is null, onClick does
     * nothing and field errors from a save are not shown.
     */
    private BaseBlock formValidator;

    /**
     * Holds one view per server block, in response order; it is cleared and refilled on each load
     * so that repeated loads do not stack duplicate fields.
     */
    private ArrayList<LayoutBlock> fieldViews = new ArrayList<LayoutBlock>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_passwordchange, container, false);

        //get views
        progressBar = (ProgressBar) view.findViewById(R.id.rentero_progressbar_big_bar);
        progressText = (TextView) view.findViewById(R.id.rentero_progressbar_big_text);
        inflationArea = (LinearLayout) view.findViewById(R.id.rentero_passwordchange_inflation_area);

        return view;
    }

    @Override
    public void onDestroy() {
        // A save may still be running when the fragment is destroyed; dismissing here keeps its
        // dialog from outliving the window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void setupNavigation() {
        // Sets up the form-style bar with the save button routed to onClick; navigation stays off
        // until the form has loaded.
        getNavigationController().resetForForm();
        getNavigationController().setTitle(R.string.headline_passwordchange);
        getNavigationController().setActionButton(getString(R.string.button_save), this);
        getNavigationController().setNavigationEnabled(false);
    }


    @Override
    public void onStart() {
        super.onStart();

        // change navigation
        getNavigationController().setNavigationEnabled(false);
        getNavigationController().setProgressVisible(true);

        // display the progress loading indicator
        int loadingText = R.string.progress_passwordchange_fields;
        // Runs on every start, so the form is hidden and fetched again each time the fragment is
        // started, not only the first time.
        inflationArea.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(loadingText);
        progressText.setVisibility(View.VISIBLE);

        // request fields
        executeRequest(new PasswordChangeLoadRequest(mActivity), loadCallback);
    }

    /**
     * show layout with form fields (and hide progress indicator)
     */
    public final void showContent() {
        // Reverses the indicator setup made in onStart; both load callbacks call it before
        // touching navigation.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        inflationArea.setVisibility(View.VISIBLE);
    }

    /**
     * called with the result of the form fields request
     */
    private final RequestListener<PasswordChangeFormResponse> loadCallback =
            new RequestListener<PasswordChangeFormResponse>() {

                // A failed load hides the progress indicator, enables navigation again and shows an error.
                @Override
                public void onRequestFailed() {
                    // The request can finish after the user has left the screen; views and dialogs
                    // are then left alone.
                    if (!isVisible()) {
                        return;
                    }
                    showContent();
                    getNavigationController().setProgressVisible(false);
                    getNavigationController().setNavigationEnabled(true);
                    ErrorDialog.buildMessageDialogById(mActivity, R.string.error_unknown_try_again).show();
                }

                @Override
                public void onSuccess(ResponseWrapper<PasswordChangeFormResponse> reponseWrapper) {
                    if (!isVisible()) {
                        return;
                    }

                    // show and hide loading indicator
                    showContent();

                    // change navigation
                    getNavigationController().setProgressVisible(false);
                    getNavigationController().setNavigationEnabled(true);

                    // data handling
                    if (reponseWrapper.getResponse() != null) {

                        // Only a 200 status rebuilds the form; any other status is shown through
                        // ErrorDialog, and any fields from an earlier load stay as they were.
                        HttpResponseStatus status = reponseWrapper.getResponse().getStatus();
                        if (status.getStatusCode() == 200) {

                            formResponse = reponseWrapper.getData();

                            // inflate layout
                            inflationArea.removeAllViews();
                            // Clearing the container and the list together keeps fieldViews equal
                            // to what is on screen, which the validator built below relies on.
                            fieldViews.clear();

                            // add layouts for each block
                            if (formResponse != null) {

                                for (BlockModel block : formResponse.getBlocks()) {
                                    // Each block becomes its own LayoutBlock with this fragment
                                    // passed in, added in the order the response lists them.
                                    LayoutBlock layBlk = new LayoutBlock(getActivity(),
                                            block,
                                            PasswordChangeFragment.this,
                                            false);
                                    fieldViews.add(layBlk);
                                    inflationArea.addView(layBlk);
                                }
                                // The validator gets the same list that is shown, so onClick's
                                // validation and JSON filling work on these field views.
                                formValidator = new FieldListAdapter(mActivity, fieldViews);
                            } else {
                                // A 200 without a body leaves formValidator unchanged, so after a
                                // first load the save button still does nothing.
                                LogCat.e(TAG, "Server returning invalid response");
                            }
                        } else {
                            // error
                            ErrorDialog.buildErrorDialog(mActivity, status).show();
                        }
                    } else {
                        LogCat.e(TAG, "onRequestResult: reponse object is null");
                    }

                }
            };

    /**
     * called with the result of the password change request
     */
    private final RequestListener<PasswordChangeResponse> saveCallback =
                                    new RequestListener<PasswordChangeResponse>() {

                                        @Override
                                        public void onRequestFailed() {
                                            // A failed save logs, closes the progress dialog and
                                            // enables navigation again.
                                            LogCat.w(TAG, "onAuthRequired");
                                            if (!isVisible()) {
                                                return;
                                            }
                                            getNavigationController().setProgressVisible(false);
                                            // Not null here: onClick creates the dialog before it
                                            // sends the request that leads to this callback.
                                            progressDialog.dismiss();
                                            getNavigationController().setNavigationEnabled(true);
                                        }

                                        @Override
                                        public void onSuccess(
                                            ResponseWrapper<PasswordChangeResponse> reponseWrapper) {
                                            if (!isVisible()) {
                                                return;
                                            }
                                            getNavigationController().setProgressVisible(false);
                                            progressDialog.dismiss();

                                            // change navigation
                                            getNavigationController().setNavigationEnabled(true);

                                            // data handling
                                            if (reponseWrapper.getResponse() != null) {

                                                // The HTTP status is read once and used by every
                                                // error branch below.
                                                HttpResponseStatus status = reponseWrapper
                                                                                .getResponse()
                                                                                .getStatus();

                                                   // When no PasswordChangeResponse body came back, the
                                                   // status alone decides the error dialog, whatever
                                                   // its code.
                                                   if (reponseWrapper.getData() == null) {
                                                      ErrorDialog.buildErrorDialog(mActivity, status).show();
                                                   } else {

                                                      PasswordChangeResponse response = reponseWrapper
                                                                                            .getData();

                                                      // Success needs both a 200 status and no form
                                                      // errors; for example, a 200 carrying form errors
                                                      // goes to the branch that marks the fields instead.
                                                      if (status.getStatusCode() == 200 && !response.hasFormErrors()) {
                                                          // success
                                                          String message = getString(R.string.passwordchange_saved_successful_msg);
                                                          // A message from the server replaces the default
                                                          // success text.
                                                          if (response.hasMessage()) {
                                                              message = response
                                                                            .getMessage();
                                                          }

                                                          // update username (if it was changed)
                                                          if (response.isUsernameChanged()) {
                                                              // Stores the new username in the session so later
                                                              // requests and screens use the changed login name.
                                                              MobileShopSession
                                                                  .setUsername(mActivity, response
                                                                                              .getUsername());
                                                          }

                                                          response.acknowledge();

                                                          //show info and exit to previous page
                                                          BaseAlertDialog.addNeutralButton(InfoDialog.createInfoDialog(mActivity)
                                                                  .setMessage(message)
                                                                  .setTitle(null), R.string.dialog_set, new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                  // Confirming the dialog pops this fragment,
                                                                  // returning to the previous screen.
                                                                  getFragmentManager().popBackStack();
                                                              }
                                                          }).show();

                                                      } else if (formValidator != null && response.hasFormErrors()) {
                                                          // error with add info
                                                          formValidator.showErrors(response.getFormErrors());
                                                      } else {
                                                          // other errors
                                                          ErrorDialog.buildErrorDialog(mActivity, status).show();
                                                      }
                                                   }
                                            } else {
                                                // Without a response object nothing is shown;
                                                // navigation was already enabled above.
                                                LogCat.e(TAG, "onRequestResult: password change reponse is null");
                                            }

                                        }
                                    };

    /**
     * execute request with service task
     *
     * @param <T> generic
     * @param req request
     * @param callback callback for result of the request
     * @return service task which is started to load the request
     */
    private <T> RequestTask<T> executeRequest(ServiceRequest<T> req,
                                              RequestListener<T> callback) {
        // Each call starts a new task that reports back through the given listener; neither caller
        // uses the returned task.
        RequestTask<T> task = new RequestTask<T>(getActivity(), callback);
        task.execute(req);
        return task;
    }

    @Override
    public void onClick(View v) {
        // Saving runs only when a form has loaded (formValidator set) and validate(true) returns
        // false.
        if (null != formValidator && !formValidator.validate(true)) {
            // disable navigation until done saving
            getNavigationController().setNavigationEnabled(false);
            getNavigationController().setProgressVisible(true);

            // start progress dialog
            String title = getString(R.string.dialog_progress_wait_title);
            String message = getString(R.string.dialog_progress_wait_passwordchange_save);
            // A new dialog is made for each save and cannot be cancelled by the user, so only
            // saveCallback or onDestroy close it.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            // get fields data
            JsonObject root = new JsonObject();
            // The field values are written into a new JSON object that becomes the body of the
            // save request.
            formValidator.fillJson(root, false, false);

            LogCat.v(TAG, "executeSaveRequest()");

            // send
            executeRequest(new PasswordChangeSaveRequest(mActivity, root), saveCallback);
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Returns true, marking this screen as one that needs authentication, in line with the
        // session username update after a save.
        return true;
    }

}
