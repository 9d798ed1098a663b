/*
 * Holds one or more chosen locations for a form field, lets the user pick them in a
 * LocationFragment, and can preselect the place nearest to the device. onResume calls
 * requestLocation, which checks the geolocation preference, backend and permissions, asks for one
 * fix, uses any last known fix and posts a timeout. Each fix goes through handleLocation, which
 * queries geo_url, sorts the answers by distance, may auto-select the nearest and caches the list
 * for the picker. Picker results come back through onActivityResult into setLocations. loadState
 * drives the progress bar, and stopLocationUpdates resets it along with the listener, task and
 * timeout.
 */
package de.rendavia.mticket.view.field;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.MobileShopLocation;
import de.rendavia.mticket.RenteroLibraryBaseProduct;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.buyticket.credit.AppSettingsIntents;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LocationProviderUtils;
import de.rendavia.mticket.common.LocationSorter;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UrlUtils;
import de.rendavia.mticket.events.LibraryManager;
import de.rendavia.mticket.fragment.debug.json.DebugGson;
import de.rendavia.mticket.fragment.location.LocationFragment;
import de.rendavia.mticket.eventlog.EventLogger;
import de.rendavia.mticket.eventlog.LogEvent;
import de.rendavia.mticket.model.field.FieldModel;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.request.location.LocationRequest;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.holder.FieldViewBuilder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.validation.ExcludedRule;
import de.rendavia.mticket.view.validation.ValidationRule;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ResponseWrapper;
import de.rentero.mobile.android.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("synthetic-access")
public class LocationField extends BaseField implements LocationListener
{

	private static final String TAG = "aa";

	/**
	 * Set while no lookup runs; requestLocation only starts a new lookup in this state.
	 */
	private static final int LOAD_STATE_IDLE = 0;

	/**
	 * Set while a device fix or geo request is pending; shows the progress bar and the picker's
	 * navigation indicator.
	 */
	private static final int LOAD_STATE_LOADING = 1;

	/**
	 * Request code given to the picker fragment in bindView and matched in onActivityResult.
	 */
	private static final int REQUEST_LOCATION = 10;

	/**
	 * Matched in onActivityResult, where a picked MobileShopLocation is converted into a single
	 * location and the outcome is logged.
	 */
	private static final int REQUEST_MOBILESHOP_LOCATION = 11;

	/**
	 * Delay after which timeoutRunnable calls stopLocationUpdates, returning the field to idle
	 * even if no fix arrived.
	 */
	private static final long LOCATION_TIMEOUT_MS = 30000L;

	/**
	 * All locations that have been selected. Via fields may hold several.
	 */
	private List<LocationItem> locations;

	/**
	 * Progress indicator shown while the current location is being resolved.
	 */
	private View progressBar;

	/**
	 * Either LOAD_STATE_IDLE or LOAD_STATE_LOADING, written only through setLoadState.
	 */
	private int loadState;

	/**
	 * The running geo_url request; any older one is cancelled before a new one starts and in
	 * stopLocationUpdates, so at most one is kept.
	 */
	private AsyncTask<?, ?, ?> locationTask;

	/**
	 * Nearest-first results of the last successful geo lookup; once set, requestLocation does no
	 * further lookups, and bindView hands a copy to the picker.
	 */
	private List<LocationItem> autoCompleteLocations = null;

	/**
	 * Latest device fix, shown in the picker as the user's own position.
	 */
	private Location lastLocation;

	/**
	 * Posted on the field view by requestLocation and removed in stopLocationUpdates.
	 */
	private Runnable timeoutRunnable;

	/**
	 * Is true once the location permission has been asked for. Is needed to save UI state.
	 */
	private boolean requestPermission = false;

	public LocationField(final LayoutFieldView view)
	{
		super(view);
		lastLocation = null;
		loadState = LOAD_STATE_IDLE;
		// Runs after LOCATION_TIMEOUT_MS to end a lookup that produced no result.
		this.timeoutRunnable = new Runnable()
		{
			@Override
			public final void run()
			{
				stopLocationUpdates();
			}
		};

		// An existing ExcludedRule keeps its place but gets a location-specific message; the count
		// rule is always appended after it.
		final int existingIndex = getValidationRules().indexOfType(ExcludedRule.class);
		if (existingIndex >= 0)
		{
			ValidationRule rule = getValidationRules().get(existingIndex);
			rule.setMessage(getContext().getString(R.string.validator_location));
		}

		getValidationRules().add(new LocationCountValidator(this));
	}

	@Override
	protected final FieldViewHolder createView(final LayoutInflater inflater, final FieldModel field)
	{
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_default, getFieldType(), false);
		final FieldViewBuilder viewBuilder = new FieldViewBuilder(view);

		viewBuilder.setLabel(field.getLabel());

		progressBar = viewBuilder.getView().findViewById(R.id.rentero_progressbar);
		// Reapplies the current state so a freshly built view shows the progress bar if a lookup
		// is already running.
		setLoadState(loadState);

		return viewBuilder;
	}

	@Override
	public final void restoreState(final Bundle savedInstanceState)
	{
		super.restoreState(savedInstanceState);
		// Restored because onResume passes this flag as fromClick, so after one permission prompt
		// a recreated screen does not prompt again.
		requestPermission = savedInstanceState.getBoolean(bundleKey(LocationField.class, "REQ_PERMISSION"));
	}

	@Override
	public final void saveState(final Bundle outState)
	{
		super.saveState(outState);
		outState.putBoolean(bundleKey(LocationField.class, "REQ_PERMISSION"), requestPermission);
	}

	@Override
	public final void bindView(final FieldViewHolder fieldViewHolder)
	{
		BackendConfig.getBackend();
		Backend.getEventConfig();

		// The picker receives the name of the last selected location as its preselection, or null
		// when nothing is selected.
		String selectedId = null;
		if (locations != null && locations.size() > 0)
		{
			selectedId = locations.get(locations.size() - 1).getName();
		}
		ArrayList<LocationItem> locations = null;
		if (this.locations != null)
		{
			// The picker gets its own list copy so its edits do not change this field until a
			// result comes back.
			locations = new ArrayList<>(this.locations);
		}

		// An empty URL is passed when the field has no autocomplete_url property.
		final String autocompleteUrl = hasConfigKey("autocomplete_url") ? UrlUtils.resolveUrl(getFieldModel().getProperties().get("autocomplete_url").getAsString()) : "";

		final LocationFragment fragment = new LocationFragment(autocompleteUrl, selectedId, locations, getFieldModel().getLabel());

		// Only via fields accept a selection cap; a missing or non-primitive "max" leaves the
		// picker unlimited.
		if ("via".equals(getFieldModel().getOrientation()))
		{
			final JsonElement maxEl = getFieldModel().getProperties().get("max");
			if (maxEl instanceof JsonPrimitive)
			{
				fragment.setMaxSelection(maxEl.getAsInt());
			}
		}

		// The picker shows navigation progress only while a lookup is running here.
		fragment.setShowNavigation(loadState == LOAD_STATE_LOADING);
		fragment.setMyLocation(lastLocation);

		// Results are delivered with REQUEST_LOCATION, which onActivityResult matches to read the
		// chosen list.
		fragment.setTargetFragment(getFieldHost(), REQUEST_LOCATION);
		if (autoCompleteLocations != null)
		{
			fragment.setRemoteLocations(new ArrayList<LocationItem>(autoCompleteLocations));
		}
		showFragment(fragment, LocationFragment.FRAGMENT_TAG);
	}

	/**
	 * Returns null when there is no host or fragment manager; the cast is unchecked, so a fragment
	 * of another type would fail where the result is used.
	 */
	private <T extends Fragment> T findFragment(final String targetFragmentType)
	{
		final BaseFragment parent = getFieldHost();
		if (parent == null)
		{
			return null;
		}

		final FragmentManager fragmentManager = parent.getFragmentManager();

		if (fragmentManager == null)
		{
			return null;
		}

		// Tag format is "field:<field id>/<field name>/<orientation>/<type>", e.g.
		// "field:7/start/from/LOCATION".
		final String targetTag = "field:" + getFieldModel().getId() + "/"
				+ getFieldModel().getName() + "/" + getFieldModel().getOrientation() + "/" + targetFragmentType;
		return (T) fragmentManager.findFragmentByTag(targetTag);
	}

	@Override
	public final void writeValue(final JsonObject json, final boolean completeForm, final boolean alreadyDisplayed)
	{
		// Nothing is written for a null or empty selection. Via fields write the whole list as a
		// JSON array; other orientations write only the first item, e.g. two items in a from field
		// yield just the first object.
		if (locations != null && locations.size() > 0)
		{
			if (getFieldOrientation().equals("via"))
			{
				putValue(json, GsonHolder.getGson().toJsonTree(locations));
			}
			else
			{
				final JsonElement source = GsonHolder.getGson().toJsonTree(locations.get(0));
				putValue(json, source);
			}
		}
	}

	@Override
	public final void setValue(final String value)
	{
		// Null and "{}" skip parsing and keep the current selection and display; the load state is
		// reapplied either way.
		if (value != null && !value.equals("{}"))
		{
			final JsonParser parser = new JsonParser();
			try
			{
				final JsonElement valueJson = parser.parse(value);
				locations = parseLocations(valueJson);
			}
			catch (JsonParseException e)
			{
				LogCat.stackTrace(TAG, e);
				// Unparseable input clears the selection, so the display value becomes null.
				locations = null;
			}
			super.setValue(toDisplayString(locations));
		}
		setLoadState(loadState);
	}

	@Override
	public final void setValueFromJson(final JsonElement value)
	{
		// Unlike setValue, any JSON is parsed here and the load state is left untouched.
		final List<LocationItem> locations = parseLocations(value);
		setDisplayValue(toDisplayString(locations));
		this.locations = locations;
	}

	/**
	 * Joins names with newlines, e.g. items named A and B give "A\nB"; null or empty input gives
	 * null.
	 */
	private static String toDisplayString(final List<LocationItem> locations)
	{
		if (locations != null && locations.size() > 0)
		{
			final StringBuilder locationDisplay = new StringBuilder();

			int itemIndex = 0;
			for (final LocationItem item : locations)
			{
				if (itemIndex > 0)
				{
					locationDisplay.append("\n");
				}
				locationDisplay.append(item.getName());
				++itemIndex;
			}
			return locationDisplay.toString();
		}

		return null;
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		// After the first prompt requestPermission is true, so later resumes behave like a click
		// and do not prompt again.
		requestLocation(requestPermission);
	}

	/**
	 * fromClick marks a call made in answer to the user; only non-click calls prompt for
	 * permission, and only click calls may switch the geolocation preference on.
	 */
	private void requestLocation(final boolean fromClick)
	{
		// The preference defaults to true; a disabled backend feature or a missing geo_url stops
		// everything and returns to idle.
		if (!MobileShopPrefs.getBoolean(getContext(),
				MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true)
				|| !BackendConfig.getBackend().isGeoLocationEnabled() || !hasConfigKey("geo_url"))
		{
			stopLocationUpdates();
			return;
		}
		// A running lookup is not duplicated.
		if (loadState != LOAD_STATE_IDLE)
		{
			return;
		}

		// Once geo results are cached, the field does not look up again.
		if (autoCompleteLocations != null)
		{
			return;
		}

		boolean canRequest = true;
		// Without fine location permission, a non-click call records that it prompted and either
		// shows the rationale dialog with a settings button or asks the host to request the
		// permission; a click call just stops.
		final int permResult = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
		if (permResult != PackageManager.PERMISSION_GRANTED)
		{
			canRequest = false;
			if (!fromClick)
			{
				requestPermission = true;
				if (getFieldHost().shouldShowRequestPermissionRationale(
						Manifest.permission.ACCESS_FINE_LOCATION))
				{
					showPermissionDialog(false);
				}
				else
				{
					getFieldHost().notifyFieldPermissionRequired(
							Manifest.permission.ACCESS_FINE_LOCATION);
				}
			}
		}

		if (canRequest)
		{
			boolean requiresRequest = false;
			// From Android M on, a geolocation preference read as false makes a non-click call
			// show the runtime dialog instead; a click call turns the preference on and proceeds.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MobileShopPrefs.getBoolean(
					getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION))
			{
				requiresRequest = true;
				if (fromClick)
				{
					MobileShopPrefs.putBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, Boolean.valueOf(true));
					requiresRequest = false;
				}
			}

			if (requiresRequest)
			{
				showPermissionDialog(true);
				return;
			}
			// Clears any old listener, task and timeout before starting afresh.
			stopLocationUpdates();

			final PackageManager packageManager = getContext().getPackageManager();
			final String packageName = getContext().getPackageName();
			final boolean hasFinePermission = packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
			final boolean hasCoarsePermission = packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;

			Location lastKnownLocation = null;

			// Cached fixes are tried in order GPS (fine only), network (fine or coarse), passive
			// (fine only); the first non-null one wins.
			final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			if (hasFinePermission)
			{
				lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			if (lastKnownLocation == null && (hasFinePermission || hasCoarsePermission))
			{
				lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (lastKnownLocation == null && hasFinePermission)
			{
				lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}

			final Criteria criteria = createCriteria();

			// A single update is requested only when an enabled provider matching the criteria is
			// usable.
			final boolean hasProviderFilled = LocationProviderUtils.hasUsableProvider(locationManager,
					locationManager.getProviders(criteria, true));

			boolean updateRequested = false;
			if (hasProviderFilled)
			{
				try
				{
					// A null looper makes the callback arrive on the calling thread's looper; an
					// IllegalArgumentException leaves updateRequested false.
					locationManager.requestSingleUpdate(criteria, this, null);
					setLoadState(LOAD_STATE_LOADING);
					updateRequested = true;
				}
				catch (IllegalArgumentException e)
				{
					LogCat.stackTrace(TAG, "requestLocation", e);
				}
			}

			if (lastKnownLocation != null)
			{
				// If a fresh fix is pending, the cached one is sent with cancelUpdate false, so it
				// fills the picker list but neither auto-selects nor ends loading; the fresh fix
				// does both.
				handleLocation(lastKnownLocation, !updateRequested);
			}
			// Posted even when no update was requested, so a stuck loading state still ends after
			// 30 seconds.
			getFieldType().postDelayed(timeoutRunnable, LOCATION_TIMEOUT_MS);
		}
		else
		{
			stopLocationUpdates();
		}
	}

	/**
	 * With runtime true the positive button retries requestLocation as a click; otherwise it asks
	 * the host for the permission and a settings button is added. Cancel stores false, which stops
	 * later requestLocation calls at the first check.
	 */
	private void showPermissionDialog(final boolean runtime)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setTitle(R.string.rentero_title_permission_required_findlocationstation)
				.setMessage(R.string.rentero_msg_permission_required_findlocationstation)
				.setNegativeButton(R.string.dialog_cancel,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog,
									final int which)
							{
								MobileShopPrefs.putBoolean(getContext(),
										MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, Boolean.valueOf(false));
							}
						})
				.setPositiveButton(R.string.dialog_set,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog,
									final int which)
							{
								MobileShopPrefs.putBoolean(getContext(),
										MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, Boolean.valueOf(true));
								if (!runtime)
								{
									getFieldHost()
											.notifyFieldPermissionRequired(
													Manifest.permission.ACCESS_FINE_LOCATION);
								}
								else
								{
									requestLocation(true);
								}

							}
						});

		if (!runtime)
		{
			builder.setNeutralButton(R.string.dialog_settings,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							MobileShopPrefs.putBoolean(getContext(),
									MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, Boolean.valueOf(true));
							final Intent intent = AppSettingsIntents.create(getContext());
							startActivityForResult(intent, 0);
						}
					});
		}
		builder.show();
	}

	@Override
	public final void onDetach()
	{
		// Stops first so no location callback or timeout reaches the field after it is detached.
		stopLocationUpdates();

		super.onDetach();
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_LOCATION)
		{
			// RESULT_FIRST_USER is treated like RESULT_OK, and both carry the chosen list.
			if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER)
			{
				final List<LocationItem> locations = data.getParcelableArrayListExtra(LocationFragment.LOCATION_KEY);
				setLocations(locations);
			}
		}
		else if (requestCode == REQUEST_MOBILESHOP_LOCATION)
		{
			MobileShopLocation selectedLocation = null;

			Throwable error = null;
			try
			{
				if (resultCode == Activity.RESULT_OK)
				{
					selectedLocation = (MobileShopLocation) data.getParcelableExtra("de.rendavia.mticket.RenteroLibrary.LOCATION");

					if (selectedLocation != null)
					{
						setLocations(Collections.singletonList(RenteroLibraryBaseProduct
								.convertMobileShopLocationToBaseLocation(selectedLocation)));
					}
					else
					{
						setLocations(null);
					}
				}
			}
			catch (Throwable e)
			{
				error = e;
				// Rethrown after being recorded so the finally block logs it with the event.
				throw e;
			}
			finally
			{
				// Logging sits in finally so every mobile shop result, including failures and
				// cancellations, is recorded with the selected location, whether the result was
				// OK, and any error.
				final EventLogger logger = LibraryManager.getDataCache();
				if (logger != null)
				{
					final JsonObject meta = new JsonObject();
					meta.add("productData", DebugGson.getGson().toJsonTree(selectedLocation));
					logger.insert(new LogEvent(4, "locationPicker", meta, new JsonPrimitive(resultCode == Activity.RESULT_OK), error));
					logger.flush();
				}
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private boolean hasConfigKey(final String key)
	{
		return getFieldModel().getProperties().has(key);
	}

	/**
	 * Null clears the selection; the display text follows the list, and the load state is
	 * reapplied so the progress bar matches the view.
	 */
	public final void setLocations(final List<LocationItem> locations)
	{
		this.locations = locations;

		final String displayText = toDisplayString(locations);
		setDisplayValue(displayText);

		setLoadState(loadState);
	}

	public final List<LocationItem> getLocations()
	{
		return locations;
	}

	/**
	 * Keeps the fix for later picker openings and updates the picker now if it is shown.
	 */
	private void updateLocation(final Location location)
	{
		this.lastLocation = location;

		final LocationFragment fragment = findFragment("LOCATION");
		if (fragment != null)
		{
			fragment.setMyLocation(location);
		}
	}

	public final void setLoadState(final int newState)
	{
		loadState = newState;
		if (progressBar != null)
		{
			// The progress bar stays hidden on read-only fields even while loading.
			progressBar
					.setVisibility((loadState == LOAD_STATE_LOADING && !this.isReadOnly()) ? View.VISIBLE
							: View.GONE);
		}

	}

	/**
	 * Removing updates is tried only with some location permission; the geo task, the timeout and
	 * the loading state are reset in every case.
	 */
	private void stopLocationUpdates()
	{
		final PackageManager packageManager = getContext().getPackageManager();
		final String packageName = getContext().getPackageName();
		final boolean hasFinePermission = packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
		final boolean hasCoarsePermission = packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;

		if (hasFinePermission || hasCoarsePermission)
		{
			final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(this);
		}

		if (locationTask != null)
		{
			locationTask.cancel(true);
			locationTask = null;
		}
		getFieldType().removeCallbacks(timeoutRunnable);
		setLoadState(LOAD_STATE_IDLE);
	}

	/**
	 * Asks only for medium horizontal accuracy; requestLocation uses it both to choose providers
	 * and for the single update.
	 */
	public static Criteria createCriteria()
	{
		final Criteria criteria = new Criteria();
		criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
		return criteria;
	}

	@Override
	public void onLocationChanged(final Location location)
	{
		updateLocation(location);
		// A live fix is final, so it may auto-select and end loading.
		handleLocation(location, true);
	}

	private void handleLocation(final Location location, final boolean cancelUpdate)
	{
		updateLocation(location);
		// Loading starts here even for a cached fix, so the progress bar appears before the geo
		// request is sent.
		setLoadState(LOAD_STATE_LOADING);

		if (!getFieldModel().getProperties().has("geo_url"))
		{
			LogCat.e(TAG, "handleMyLocationUpdate: geo_url == null");
			setLoadState(LOAD_STATE_IDLE);
			return;
		}

		final LocationRequest request;
		try
		{
			request = LocationRequest.create(getContext(), hasConfigKey("geo_url") ? UrlUtils.resolveUrl(getFieldModel().getProperties()
					.get("geo_url").getAsString()) : "", location);
		}
		catch (final Exception e)
		{
			// A failure to build the request ends loading without contacting the server.
			LogCat.stackTrace(TAG, "handleMyLocationUpdate", e);
			setLoadState(LOAD_STATE_IDLE);
			return;
		}

		final RequestTask.RequestListener<List<LocationItem>> requestListener = new RequestTask.RequestListener<List<LocationItem>>()
		{
			@Override
			public final void onSuccess(final ResponseWrapper<List<LocationItem>> result)
			{
				// Only a final fix ends loading on success; a cached fix leaves it to the pending
				// live fix.
				if (cancelUpdate)
				{
					setLoadState(LOAD_STATE_IDLE);
				}

				// Only an HTTP 200 answer with a non-empty list is used; other answers leave
				// selection and cache unchanged.
				if (result.getResponse() != null && result.getResponse().getHttpResponse().getStatusCode() == HttpURLConnection.HTTP_OK)
				{
					final List<LocationItem> locationData = result.getData();

					if (locationData != null && locationData.size() > 0)
					{
						// The nearest location is auto-selected only for a final fix on an
						// editable field, and an info text marks it as set automatically.
						final List<LocationItem> sorted = LocationSorter.sortByDistance(locationData, location);
						if (cancelUpdate && !isReadOnly())
						{
							setLocations(Collections.singletonList(sorted.get(0)));
							final SpannableStringBuilder sb = new SpannableStringBuilder();
							// The two leading spaces leave room for the icon, which replaces the
							// first character, and the whole text is aligned to the opposite side.
							sb.append("  ");
							sb.append(getContext().getString(R.string.rentero_location_auto_set));
							sb.setSpan(new ImageSpan(getContext(), R.drawable.rentero_ic_action_place), 0, 1,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, sb.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							setInfoText(sb);
						}
						// Cached even when nothing was auto-selected, which stops requestLocation
						// from looking up again.
						autoCompleteLocations = sorted;
						if (hasConfigKey("autocomplete_url"))
						{
							// An open picker gets the sorted list and stops showing navigation
							// only when the field has autocomplete_url.
							final LocationFragment fragment = findFragment("LOCATION");
							if (fragment != null)
							{
								fragment.setRemoteLocations(new ArrayList<LocationItem>(sorted));
								fragment.setShowNavigation(false);
							}
						}
					}
				}
			}

			@Override
			public final void onRequestFailed()
			{
			}
		};
		if (locationTask != null)
		{
			locationTask.cancel(true);
			locationTask = null;
		}

		// The listener captures location and cancelUpdate for this fix.
		locationTask = new RequestTask<>(getContext(), requestListener)
				.execute(request);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProviderDisabled(final String loc)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProviderEnabled(final String loc)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStatusChanged(final String loc, final int status, final Bundle extras)
	{
	}

	/** check if locations is set */
	@Override
	public final boolean isValid(final boolean silently)
	{
		// Returns whatever the base class decides.
		if (!super.isValid(silently))
		{
			return false;
		}
		return true;
	}

	@Nullable
	private static List<LocationItem> parseLocations(final JsonElement valueJson)
	{
		// Tries a single object first; if Gson rejects it, e.g. for a JSON array, it retries as a
		// list, and returns null when both fail or the JSON is null.
		try
		{
			final LocationItem location = GsonHolder.getGson().fromJson(valueJson, LocationItem.class);
			if (location == null)
			{
				return null;
			}
			return Collections.singletonList(location);
		}
		catch (final JsonParseException ignored)
		{
			try
			{
				return GsonHolder.getGson().fromJson(valueJson, LocationItem.LIST_TYPE);
			}
			catch (JsonParseException e)
			{
				LogCat.stackTrace(TAG, e);
				return null;
			}
		}
	}

	/**
	 * Checks the selection count against the optional "min" and "max" properties, min first; each
	 * message includes the current count.
	 */
	private final class LocationCountValidator extends ValidationRule
	{
		public LocationCountValidator(final BaseField field)
		{
			super(field, null);
		}

		@Override
		public final boolean validate(final BaseField field, final boolean silently)
		{
			// A null selection counts as zero, so with "min" 1 and nothing chosen the min message
			// shows "0".
			final int locCount = (locations == null) ? 0 : locations.size();

			final JsonElement minCountEl = LocationField.this.getFieldModel().getProperties().get("min");
			final JsonElement maxCountEl = LocationField.this.getFieldModel().getProperties().get("max");
			if (minCountEl instanceof JsonPrimitive && locCount < minCountEl.getAsInt())
			{
				setMessage(LocationField.this.getContext().getString(R.string.rentero_validator_locationcount_min, String.valueOf(locCount)));
				return false;
			}
			else if (maxCountEl instanceof JsonPrimitive && locCount > maxCountEl.getAsInt())
			{
				setMessage(LocationField.this.getContext().getString(R.string.rentero_validator_locationcount_max, String.valueOf(locCount)));
				return false;
			}
			return true;
		}
	}
}
