/*
 * Shows a form for entering customer data. On start it loads a field schema (PriceInfo) in the
 * background, builds one LayoutBlock per schema block into a scroll container, and wraps them in a
 * FieldListAdapter that serves as fieldHandler for filling, validating, serializing and restoring
 * the fields. The navigation button validates the fields, serializes them to JSON and submits
 * them. The submit callback then highlights field errors, shows a suggestion dialog whose pick
 * patches the JSON and resubmits, or leaves the screen with username and password. Input that
 * arrives while the fragment is inactive or before the fields exist (contact data, activity
 * results, constructor errors, saved view state) waits in fields until updateUi has built the
 * form.
 */
package de.rendavia.mticket.fragment.customerdata;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseAlertDialog;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ContactReader;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.customer.LoginResponse;
import de.rendavia.mticket.model.customer.PriceInfo;
import de.rendavia.mticket.model.customer.Suggestion;
import de.rendavia.mticket.model.customer.SuggestionField;
import de.rendavia.mticket.model.customer.SuggestionGroup;
import de.rendavia.mticket.model.field.FieldDefinition;
import de.rendavia.mticket.model.error.FieldError;
import de.rendavia.mticket.model.layout.BlockModel;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.ServiceRequest;
import de.rendavia.mticket.request.customer.CustomerDataLoadRequest;
import de.rendavia.mticket.request.customer.CustomerDataSubmitRequest;
import de.rendavia.mticket.sharedprefs.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopSession;
import de.rendavia.mticket.view.BaseBlock;
import de.rendavia.mticket.view.FieldItem;
import de.rendavia.mticket.view.FieldListAdapter;
import de.rendavia.mticket.view.LayoutBlock;
import de.rendavia.mticket.view.field.ProfileImageField;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ResponseWrapper;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The customer details view as a separate tab.
 */
public class CustomerDataFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Log tag.
	 */
	public static final String TAG = "a";

	/**
	 * Key for the loaded schema in both the arguments and the saved state; keeping it in the
	 * arguments lets a recreated fragment skip the reload.
	 */
	public static final String EXTRA_CUSTOMER_DATA = CustomerDataFragment.class.getName() + ".CUSTOMER_DATA";

	/**
	 * Saved-state flag, written only when a fieldHandler existed; onCreate keeps the saved bundle
	 * for restoreState only when it is set.
	 */
	private static final String EXTRA_HAVE_FIELDHANDLER = CustomerDataFragment.class.getName() + ".HAVE_FIELDHANDLER";

	/**
	 * The list of fields.
	 */
	private List<LayoutBlock> fieldItems = new ArrayList<>();

	/**
	 * Kept across onDestroyView and onCreateView, so the built field blocks survive while the view
	 * is detached from a ViewManager parent.
	 */
	private View rootView;

	private ProgressBar progressBar;

	private TextView progressText;

	private ScrollView scrollView;

	private LinearLayout fieldsContainer;

	/**
	 * True between onStart and onStop; it decides whether activity results and contact data are
	 * applied now or parked for later.
	 */
	private boolean isActive;

	/**
	 * Schema from MobileShop.
	 */
	private PriceInfo customerData;

	/**
	 * Do we need authentication for fields?
	 */
	private boolean authenticationRequired;

	/**
	 * Created by updateUi once fieldItems exist; null until the schema is loaded and again after
	 * the root view is dropped, which is why most callers check it first.
	 */
	private BaseBlock fieldHandler;

	/**
	 * Loaded JSON data to repopulate fields (after rotating).
	 */
	private JsonObject customerJson;

	/**
	 * Saved instance bundle held until updateUi can pass it to fieldHandler.restoreState, then
	 * cleared.
	 */
	private Bundle savedState;

	private ProgressDialog progressDialog;

	/**
	 * Only the submit task is stored here; onPause cancels it if it is still running.
	 */
	private RequestTask<?> currentTask;

	/**
	 * Suggestion dialog currently shown; it is closed after a pick or in onDestroy.
	 */
	private AlertDialog errorDialog;
	private SuggestionAdapter suggestionAdapter;

	/**
	 * Contact data received while stopped; applied once in updateUi and then cleared.
	 */
	private HashMap<String, String> pendingContactData = null;
	/**
	 * Field errors passed to the constructor; shown once by updateUi after the fields exist, then
	 * cleared.
	 */
	private ArrayList<FieldError> pendingErrors = null;

	/**
	 * Handles the submit response, but only while the fragment is visible.
	 */
	private final RequestTask.RequestListener<LoginResponse> submitCallback = new RequestTask.RequestListener<LoginResponse>() {
		@Override
		public void onSuccess(ResponseWrapper<LoginResponse> responseWrapper) {

			// Calling toggleProgressDialog here closes the dialog that submitCustomerData opened,
			// and navigation is enabled again.
			if (isVisible()) {
				// Enable navigation elements
				// Enables back button
				toggleProgressDialog();
				CustomerDataFragment.this.getNavigationController().showProgress(false);
				CustomerDataFragment.this.getNavigationController().setButtonEnabled(true);

				// Check response was successful
				if (responseWrapper.getResult() != null) {
					final LoginResponse result = responseWrapper.getResult();

					// Decision order: field errors with suggestions open the suggestion dialog;
					// field errors alone are highlighted; suggestions without errors open the same
					// dialog; otherwise the submit succeeded, optionally after a confirmation
					// message.
					if (result.hasFieldErrors()) {
						// We got errors for specific field. Highlight them in the view.

						if (result.hasErrorSuggestions()) {
							SuggestionGroup suggestionGroup = result.getSuggestionGroup();
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							// set title from response
							builder.setTitle(suggestionGroup.getTitle());
							LinearLayout view = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.suggestion_list_dialog, (ViewGroup) getView(), false);
							TextView descriptionView = (TextView) view.findViewById(R.id.suggestion_dialog_description);
							descriptionView.setText(suggestionGroup.getDescription());
							ListView list = (ListView) view.findViewById(R.id.suggestion_dialog_list);
							// The adapter is created once and reused; each later group replaces
							// its data through setSuggestions.
							if (suggestionAdapter == null) {
								suggestionAdapter = new SuggestionAdapter(mActivity, suggestionGroup);
							}
							if (suggestionGroup != null) {
								suggestionAdapter.setSuggestions(suggestionGroup);
							}
							SuggestionAdapter adapter = suggestionAdapter;
							// A tap on a suggestion goes to onItemClick, which applies it to
							// customerJson and resubmits.
							list.setOnItemClickListener(CustomerDataFragment.this);
							list.setAdapter(adapter);
							builder.setView(view);
							// Kept so that dismissErrorDialog can close it after a pick or in
							// onDestroy.
							errorDialog = builder.show();
						} else {
							showFieldErrors(result.getErrors());
						}

					} else if (result.hasSuggestions()) {
						SuggestionGroup suggestionGroup = result.getSuggestionGroup();
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						// set title from response
						builder.setTitle(suggestionGroup.getTitle());
						LinearLayout view = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.suggestion_list_dialog, (ViewGroup) getView(), false);
						TextView descriptionView = (TextView) view.findViewById(R.id.suggestion_dialog_description);
						descriptionView.setText(suggestionGroup.getDescription());
						ListView list = (ListView) view.findViewById(R.id.suggestion_dialog_list);
						// The adapter is created once and reused here as well, with the new group
						// set on it.
						if (suggestionAdapter == null) {
							suggestionAdapter = new SuggestionAdapter(mActivity, suggestionGroup);
						}
						if (suggestionGroup != null) {
							suggestionAdapter.setSuggestions(suggestionGroup);
						}
						SuggestionAdapter adapter = suggestionAdapter;
						list.setOnItemClickListener(CustomerDataFragment.this);
						list.setAdapter(adapter);
						builder.setView(view);
						// Stored for dismissErrorDialog, as in the error branch.
						errorDialog = builder.show();

					} else {
						// The confirmation dialog cannot be cancelled, so the result is delivered
						// only through its button.
						if (result.needsConfirmation()) {
							BaseAlertDialog.addNeutralButton(new AlertDialog.Builder(mActivity)
									.setMessage(result.getConfirmMessage()),
									R.string.dialog_set,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Pops this screen, then hands the returned
											// credentials to the caller with RESULT_OK.
											getFragmentManager().popBackStack();
											Intent data = new Intent();
											data.putExtra("customerUsername", result.getUsername());
											data.putExtra("customerPassword", result.getPassword());
											deliverResult(Activity.RESULT_OK, data);
										}
									})
									.setCancelable(false)
									.show();
						} else {
							// let's leave this screen.
							getFragmentManager().popBackStack();
							Intent data = new Intent();
							data.putExtra("customerUsername", result.getUsername());
							data.putExtra("customerPassword", result.getPassword());
							deliverResult(Activity.RESULT_OK, data);
						}
					}
				} else if (responseWrapper.getResponse() != null) {
					// There is no parsed result but there is an HTTP response, so handling by
					// status is left to the activity.
					mActivity.onErrorOccured(responseWrapper.getResponse().getStatus());
				} else {
					// With no response at all, only a short toast is shown.
					String message = getActivity().getString(R.string.error_unknown_try_again);
					Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onRequestFailed() {
			// nothing
		}
	};

	/**
	 * Handles the schema load. Status 200 stores the schema and builds the fields; any other
	 * status shows an error dialog whose button leaves the screen; a missing response offers retry
	 * or back.
	 */
	private final RequestTask.RequestListener<PriceInfo> loadCallback = new RequestTask.RequestListener<PriceInfo>() {

		@Override
		public void onRequestFailed() {
			LogCat.w(TAG, "onAuthRequired");
		}

		@Override
		public void onSuccess(ResponseWrapper<PriceInfo> responseWrapper) {

			if (isVisible()) {
				getNavigationController().showProgress(false);

				// Check response was successful
				if (responseWrapper.getResponse() != null) {

					HttpResponseStatus result = responseWrapper.getResponse().getStatus();
					if (result.getStatusCode() == 200) {
						customerData = responseWrapper.getResult();
						// Refreshed from the schema and reported through isAuthenticationRequired.
						authenticationRequired = customerData.requiresAuth();

						Bundle bundle = getArguments();
						// Stored in the arguments so that onCreate of a recreated fragment reads
						// it instead of loading again.
						if (bundle != null) {
							// Save the customer data loaded from backend so we don't need to reload.
							bundle.putParcelable(EXTRA_CUSTOMER_DATA, customerData);
						}
						updateUi();
					} else {
						AlertDialog.Builder errorDialog = ErrorDialog.buildErrorDialog(mActivity, result);
						BaseAlertDialog.addNeutralButton(errorDialog, R.string.dialog_set, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getFragmentManager().popBackStack();
							}
						}).show();
					}

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
							.setTitle(R.string.customer_data_get_error_title)
							.setMessage(R.string.customer_data_get_error_msg)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									getEosFragmentManager().goBack();
								}
							})
							.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Retry reruns the whole load, showing the progress views
									// again.
									loadCustomerData();
								}
							})
							.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getEosFragmentManager().goBack();
								}
							});
					builder.show();
				}
			}
		}
	};

	/**
	 * Constructor.
	 */
	public CustomerDataFragment() {
		initArguments();
	}

	/**
	 * Constructor.
	 *
	 * @param errors the errors from MobileShop response
	 * @param data   the object schema from MobileShop
	 */
	public CustomerDataFragment(ArrayList<FieldError> errors, PriceInfo data) {
		// The errors are read into pendingErrors in onCreate and shown by updateUi once the fields
		// are built.
		initArguments().putParcelableArrayList("errors", errors);
		initArguments().putParcelable(EXTRA_CUSTOMER_DATA, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// The schema is taken from saved state first, with the arguments as fallback.
		if (savedInstanceState != null) {
			// The saved bundle is kept only if a fieldHandler existed when it was saved, since
			// only restoreState uses it.
			if (savedInstanceState.getBoolean(EXTRA_HAVE_FIELDHANDLER)) {
				savedState = savedInstanceState;
			}
			customerData = savedInstanceState.getParcelable(EXTRA_CUSTOMER_DATA);
		}

		// Read the customer data from arguments if not restored by Android
		if (bundle != null && customerData == null) {
			customerData = bundle.getParcelable(EXTRA_CUSTOMER_DATA);
		}

		if (customerData != null) {
			authenticationRequired = customerData.requiresAuth();
		}

		if (bundle != null) {
			// Null when the fragment was built without errors.
			pendingErrors = bundle.getParcelableArrayList("errors");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout if created the first time
		if (rootView == null) {
			// Inflated only once; later calls return the retained rootView together with its field
			// blocks.
			rootView = inflater.inflate(R.layout.fragment_customerdata, container, false);
			scrollView = (ScrollView) rootView.findViewById(R.id.rentero_account_scrollview);
			fieldsContainer = (LinearLayout) rootView.findViewById(R.id.rentero_account_inflation_area);
			progressBar = (ProgressBar) rootView.findViewById(R.id.rentero_progressbar_big_bar);
			progressText = (TextView) rootView.findViewById(R.id.rentero_progressbar_big_text);
			// The contact button shares onClick with the navigation button.
			rootView.findViewById(R.id.rentero_fillwithcontact).setOnClickListener(this);
		}

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Load the customer data schema from MobileShop unless it is already present.
		if (customerJson == null && customerData == null) {
			loadCustomerData();
		} else {
			updateUi();
		}
		isActive = true;
		// Handles activity results that onActivityResult deferred while the fragment was stopped.
		replayDeferredActivityResults();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (fieldHandler != null) {
			fieldHandler.resume();
			// Permission requests of fields are only made while the fragment is resumed.
			requestRequiredPermissionsNow();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Captures the field values so that updateUi can refill them on the next start, e.g. after
		// rotation.
		customerJson = readCustomerFields();

		// Only a running submit is cancelled; the load task is never stored in currentTask.
		if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING) {
			currentTask.cancel(true);
		}
	}

	@Override
	public void onStop() {
		isActive = false;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		dismissErrorDialog();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Bundle arguments = getArguments();
		// The schema is written only when the arguments don't already carry it.
		if (arguments.getParcelable(EXTRA_CUSTOMER_DATA) == null) {
			// Keep the loaded customer data if the arguments don't hold it
			outState.putParcelable(EXTRA_CUSTOMER_DATA, customerData);
		}

		if (fieldHandler != null) {
			// The flag tells onCreate to keep this bundle for restoreState.
			outState.putBoolean(EXTRA_HAVE_FIELDHANDLER, true);
			fieldHandler.saveState(outState);
		}
	}

	@Override
	public void onDestroyView() {
		// Remove the view from the inflation view group to be able to re-use it later
		ViewParent parent = rootView.getParent();
		// If attached, the view is detached so onCreateView can reuse it; otherwise view and
		// handler are dropped and rebuilt from scratch.
		if (parent instanceof ViewManager) {
			((ViewManager) parent).removeView(rootView);
		} else {
			rootView = null;
			fieldHandler = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are handled only when fields exist and the fragment is active; otherwise they
		// are deferred and replayed in onStart or updateUi.
		if (fieldHandler != null && isActive) {
			fieldHandler.onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			deferActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onFieldActivityResult(FieldItem field, int requestCode, int resultCode, Intent data) {
		// Because this is an asynchronous call, after the activity result
		// gets delivered, the fields may have been reset by the backend response.
		if (fieldHandler != null) {
			// If the fields were rebuilt and the handler is gone, the result is dropped.
			fieldHandler.onFieldActivityResult(field, requestCode, resultCode, data);
		}
	}

	@Override
	protected void setupNavigation() {
		getNavigationController().reset();
		// Set the corresponding title
		String title;
		String button;

		// Logged-in sessions that are not anonymous get the change title and button; all others
		// get the sign-up texts.
		if (MobileShopSession.getAuthType(getContext()) != MobileShopAuthType.ANONYMOUS && MobileShopSession.isLoggedIn(getContext())) {
			title = getString(R.string.customer_data_logged_in_title);
			button = getString(R.string.change_sign);
		} else {
			title = getString(R.string.customer_data_title);
			button = getString(R.string.sign_up);
		}

		getNavigationController().setTitle((CharSequence) title);
		getNavigationController().setButton(button, this);
		// Stays disabled until updateUi has built the fields.
		getNavigationController().setButtonEnabled(false);
	}

	@Override
	public boolean isAuthenticationRequired() {
		return authenticationRequired;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// hide the info item in the actionbar
		menu.removeItem(R.id.rentero_main_menu_info);
	}

	/**
	 * Updates the fields with values from the restored JSON object (after rotating).
	 * Since this method is called asynchronously we must test all variables for NULL!
	 */
	private void updateUi() {
		// Build the field blocks from the loaded schema if there are none
		if (customerData != null && fieldItems.size() <= 0) {
			// Fields are built only once per schema; later calls only run the fill and restore
			// steps below.
			fieldItems.clear();
			for (BlockModel block : customerData.getBlocks()) {
				fieldItems.add(new LayoutBlock(mActivity, block, this, false));
			}

			fieldsContainer.removeAllViews();

			// Clear the backend. We only do this when the object schema is loaded.
			if (!authenticationRequired) {
				// Backend caches are reset only when the form needs no authentication.
				BackendConfig.clearCache();
				Backend.reset();
			}

			// Update the UI.
			for (LayoutBlock block : fieldItems) {
				fieldsContainer.addView(block);
			}

			// Hide progress indicator, show the fields
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);

			// Creating the handler marks the form as ready; every step below depends on it.
			fieldHandler = new FieldListAdapter(mActivity, fieldItems);
		}

		// Fill order is saved JSON values, then contact data, then saved view state, so each later
		// step overrides the earlier ones.
		if (fieldHandler != null && customerJson != null) {
			// Populate fields with values from saved JSON
			fieldHandler.fillFields(customerJson);
		}

		if (pendingContactData != null) {
			applyContactData(pendingContactData);
			pendingContactData = null;
		}

		if (fieldHandler != null && savedState != null) {
			fieldHandler.restoreState(savedState);
			savedState = null;
		}

		// While active, deferred activity results are replayed if fields exist and discarded
		// otherwise.
		if (isActive) {
			if (fieldHandler != null) {
				replayDeferredActivityResults();
			} else {
				purgeDeferredActivityResults();
			}
		}

		if (isResumed() && fieldHandler != null) {
			fieldHandler.resume();
			requestRequiredPermissionsNow();
		}

		// Constructor errors are shown once, after the fields exist.
		if (pendingErrors != null) {
			showFieldErrors(pendingErrors);
			pendingErrors = null;
		}

		// Enable the continue button
		if (fieldHandler != null) {
			// Without a handler and without a schema, the load starts again.
			getNavigationController().setButtonEnabled(true);
		} else if (customerData == null) {
			loadCustomerData();
		}
	}

	/**
	 * Shows the large progress views in place of the form and starts the schema load, whose result
	 * goes to loadCallback.
	 */
	final void loadCustomerData() {
		getNavigationController().showProgress(true);
		progressBar.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		int message;

		// The progress text depends on whether stored credentials belong to a logged-in session.
		if (MobileShopSession.hasCredentials(getContext()) && MobileShopSession.isLoggedIn(getActivity())) {
			message = R.string.progress_customerdata_load_loggedin;
		} else {
			message = R.string.progress_customerdata_load_loggedout;
		}

		progressText.setText(message);
		startRequest(new CustomerDataLoadRequest(mActivity), loadCallback);
	}

	/**
	 * Submit the collected form fields to the backend.
	 */
	private void submitCustomerData(JsonObject jsonObject) {

		// Disable the navigation elements during submitting
		getNavigationController().showProgress(true);
		// Navigation is locked and a progress dialog opened; submitCallback undoes both at the
		// start of onSuccess.
		getNavigationController().setButtonEnabled(false);

		// Show progress dialog
		toggleProgressDialog();
		currentTask = startRequest(new CustomerDataSubmitRequest(mActivity, jsonObject), submitCallback);
	}

	/**
	 * Toggle progress dialog.
	 */
	private void toggleProgressDialog() {

		// Opens the dialog when none exists and closes it otherwise, so calls must alternate:
		// submitCustomerData opens it and submitCallback closes it.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(
					mActivity,
					getString(R.string.dialog_progress_wait_title),
					getString(R.string.dialog_progress_wait_message_customer_data));
		} else {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Start the given request in the background with the given callback.
	 *
	 * @param request  the request to start
	 * @param callback the callback to invoke
	 */
	private <T> RequestTask<T> startRequest(ServiceRequest<T> request, RequestTask.RequestListener<T> callback) {
		// Runs the request in a RequestTask bound to the hosting activity; the callback receives
		// the wrapped response.
		RequestTask<T> task = new RequestTask<T>(getActivity(), callback);
		task.execute(request);
		return task;
	}

	/**
	 * Display field-specific input errors.
	 */
	public final void showFieldErrors(List<FieldError> errors) {
		// Needs a fieldHandler; marks the failing fields and scrolls the form to the error field.
		fieldHandler.showErrors(errors);
		ViewUtils.scrollToErrorField(fieldHandler, scrollView);
	}

	@Override
	public void onClick(View v) {
		// One listener serves both the contact button and the navigation button.
		if (v.getId() == R.id.rentero_fillwithcontact) {
			showContactPicker();
		} else if (fieldHandler != null) {
			// validate() returns true when a field has an error
			if (!fieldHandler.validate(true)) {

				// Kept in customerJson so that a later suggestion pick can patch and resubmit it.
				customerJson = readCustomerFields();

				// Submit the collected data
				submitCustomerData(customerJson);
			} else {
				ViewUtils.scrollToErrorField(fieldHandler, scrollView);
			}
		}

	}

	private JsonObject readCustomerFields() {
		// Always returns an object, which is empty while no fields exist.
		JsonObject jsonObject = new JsonObject();
		if (fieldHandler != null) {
			fieldHandler.applyToJson(jsonObject, false, false);
		}

		return jsonObject;
	}

	/**
	 * Called when suggestion was selected.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only properties already present in customerJson are overwritten. For example, a field
		// with object "customer" and property "zip" replaces customerJson.customer.zip, while
		// unknown objects or properties are skipped.
		Suggestion suggestion = suggestionAdapter.getSuggestion(position);
		// Apply changes to whole object
		for (SuggestionField field : suggestion.getFields()) {
			if (customerJson.has(field.getObject())) {
				JsonObject subObject = customerJson.get(field.getObject()).getAsJsonObject();
				if (subObject.has(field.getProperty())) {
					subObject.addProperty(field.getProperty(), field.getValue());
				}
			}
		}
		// Resubmitting reopens the progress dialog, then the suggestion dialog is closed.
		submitCustomerData(customerJson);
		dismissErrorDialog();
	}

	@Override
	protected void onContactDataReceived(HashMap<String, String> contactData) {
		// While stopped, the data waits in pendingContactData for updateUi.
		if (isActive) {
			applyContactData(contactData);
		} else {
			pendingContactData = contactData;
		}
	}

	@Override
	public void notifyFieldPermissionRequired(String permission) {
		super.notifyFieldPermissionRequired(permission);
		// Requests immediately only while resumed; otherwise onResume or updateUi makes the
		// request.
		if (isResumed()) {
			requestRequiredPermissionsNow();
		}
	}

	private void applyContactData(HashMap<String, String> contactData) {
		// The contact map is turned into JSON and applied under "customer"; the mobile number is
		// copied to phone, and the photo is offered to each mapped photo field.
		JsonObject contactJsonObject = GsonHolder.get().toJsonTree(contactData).getAsJsonObject();
		fieldHandler.applyContactJson(contactJsonObject, "customer");
		ContactReader.copyMobileToPhone(contactData, fieldHandler);
		for (FieldDefinition mapping : DEFAULT_FIELD_MAPPINGS) {
			ContactReader.applyPhotoUri(contactData, fieldHandler, mapping);
		}
	}

	/**
	 * Object and property pairs of candidate photo fields, used both for contact photos and for
	 * launching the camera.
	 */
	private static final FieldDefinition[] DEFAULT_FIELD_MAPPINGS = new FieldDefinition[]{
			new FieldItem(0, "customer_photo", "photo"),
			new FieldItem(0, "customer", "photo"),
			new FieldItem(0, "fields", "photo")
	};

	private void dismissErrorDialog() {
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// For request code 12, a granted CAMERA permission launches the camera on each mapped
		// photo field that exists.
		if (requestCode == 12) {
			LogCat.v(TAG, "CameraPermissionResult RequestCode: " + requestCode);
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.CAMERA)) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						for (FieldDefinition mapping : DEFAULT_FIELD_MAPPINGS) {
							ProfileImageField profileImageField = ContactReader.getPhotoField(fieldHandler, mapping);
							if (profileImageField != null) {
								profileImageField.launchCamera();
							}
						}
					}
				}
			}
		}
		// All results are still passed on to the superclass.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
