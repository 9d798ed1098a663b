/*
 * Lets the user pick one or more locations by typing. Stored locations from the database and
 * remote candidates are filtered locally, and once the text has three or more characters a server
 * search runs after a 500 ms pause. The fields mode and updateMode hold the shared state: mode 0
 * filters locally, 2 shows server results set by LocationUpdateCallback, 1 leaves the list as it
 * is; updateMode decides whether the delayed request is posted. Taps add to selectedLocations and
 * pass it back through deliverResult, and the package's dialog listeners edit the fragment's lists
 * directly. Device location feeds the adapter only between onResume and onPause.
 */
package de.rendavia.mticket.fragment.location;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.helpers.TextGraphics;
import de.rendavia.mticket.helpers.ViewUtils;
import de.rendavia.mticket.model.location.LocationItem;
import de.rendavia.mticket.persistence.location.TicketSaveTask;
import de.rendavia.mticket.request.ServiceRequest;
import de.rendavia.mticket.request.location.LocationSearchRequest;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.MobileShopPrefs;
import de.rendavia.mticket.view.NavigationController;
import de.rendavia.mticket.view.field.LocationField;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationFragment extends BaseFragment implements LocationListener, TextWatcher, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String TAG = "b";
    private static final String URL_KEY = LocationFragment.class.getName() + ".URL";
    private static final String VALUE_KEY = LocationFragment.class.getName() + ".VALUE";
    private static final String SELECTION_KEY = LocationFragment.class.getName() + ".SELECTION";
    private static final String TITLE_KEY = LocationFragment.class.getName() + ".TITLE";
    public static final String LOCATION_KEY = LocationFragment.class.getName() + ".LOCATION";
    /**
     * The type of screen under which a location field shows this one (its tag ends in it).
     */
    public static final String FRAGMENT_TAG = "LOCATION";
    private static final String LOCAL_CANDIDATES_KEY = LocationFragment.class.getName() + ".LOCAL_CANDIDATES";
    private static final String MY_LOCATION_KEY = LocationFragment.class.getName() + ".MYLOCATION";
    private static final String TEXT_CHANGED_KEY = LocationFragment.class.getName() + ".TEXT_CHANGED";
    private static final String MODE_KEY = LocationFragment.class.getName() + ".MODE";
    private static final String MAX_SELECTION_KEY = LocationFragment.class.getName() + ".MAX_SELECTION";
    private static final String SELECTED_LOCATIONS_KEY = LocationFragment.class.getName() + ".SELECTION";
    /**
     * Display mode read by updateResults: 0 filters local and remote candidates, 2 shows the last
     * server result, 1 (after shortening the text below three characters) leaves the list
     * untouched.
     */
    int mode = 0;
    List<LocationItem> localCandidates;
    ListView candidatesList;
    /**
     * Last server search result, written by LocationUpdateCallback and shown by showRemoteResults;
     * it is not saved in the instance state.
     */
    List<LocationItem> remoteLocations;
    RequestTask<List<LocationItem>> searchTask;
    LocationAdapter adapter;
    /**
     * Only the value 2 lets scheduleUpdate post the delayed server request, and requestUpdate logs
     * and does nothing in any other mode.
     */
    private int updateMode = 0;
    private String url;
    private Toast toast;
    private final ArrayList<LocationItem> filteredCandidates = new ArrayList<>();
    private ArrayList<LocationItem> remoteCandidates = new ArrayList<>();
    /**
     * Posted on searchEdit so it can be removed again with removeCallbacks on the next keystroke
     * or when the view is destroyed.
     */
    private Runnable updateRunnable = new Runnable() {
        public final void run() {
            LocationFragment.this.requestUpdate();
        }
    };
    private boolean showNavigation;
    private CharSequence title;
    private EditText searchEdit;
    /**
     * Stays false until the user edits the field, so getSearchText reports an empty search even
     * when a preset value is shown.
     */
    private boolean textChanged = false;
    private Location myLocation = null;
    private int maxSelection = 1;
    /**
     * Number of database matches at the head of filteredCandidates; only those rows can be deleted
     * with a long click.
     */
    private int localCount = 0;
    /**
     * Shared with RemoveLocationListener, which removes items from it and delivers it again.
     */
    final ArrayList<LocationItem> selectedLocations = new ArrayList<>();

    public LocationFragment() {
    }

    /**
     * Packs the values into the argument bundle so the system can recreate the fragment later
     * through the empty constructor.
     */
    public LocationFragment(String url, String value, ArrayList<LocationItem> selection, CharSequence title) {

        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        args.putString(VALUE_KEY, value);
        args.putParcelableArrayList(SELECTION_KEY, selection);
        args.putCharSequence(TITLE_KEY, title);
        setArguments(args);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        url = args.getString(URL_KEY);
        // Stored locations are loaded fresh on every creation and are not part of the saved state,
        // which keeps database deletions visible after a restore.
        localCandidates = new TicketSaveTask(mActivity,
                DatabaseProvider.getInstance(mActivity)).queryAll(null, true, "time DESC");

        title = args.getCharSequence(TITLE_KEY);
        // Falls back to the default headline when the caller's title has no graphic text.
        if (!TextGraphics.hasGraphicText(title)) {
            title = getText(R.string.headline_location);
        }

        // A restored state wins over the arguments, so changes made to the selection on this
        // screen survive recreation.
        if (savedInstanceState != null) {
            remoteCandidates = savedInstanceState.getParcelableArrayList(LOCAL_CANDIDATES_KEY);
            myLocation = savedInstanceState.getParcelable(MY_LOCATION_KEY);
            textChanged = savedInstanceState.getBoolean(TEXT_CHANGED_KEY);
            mode = savedInstanceState.getInt(MODE_KEY);
            maxSelection = savedInstanceState.getInt(MAX_SELECTION_KEY);
            ArrayList<LocationItem> tempSelectedLocation = savedInstanceState.getParcelableArrayList(SELECTED_LOCATIONS_KEY);
            this.selectedLocations.clear();
            this.selectedLocations.addAll(tempSelectedLocation);
        } else {
            ArrayList<LocationItem> tempSelectedLocation = args.getParcelableArrayList(SELECTION_KEY);
            if (tempSelectedLocation != null) {
                this.selectedLocations.clear();
                this.selectedLocations.addAll(tempSelectedLocation);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.rentero_fragment_location, container, false);

        searchEdit = (EditText) v.findViewById(R.id.rentero_edt_narrow);

        candidatesList = (ListView) v.findViewById(R.id.rentero_list_candidates);
        candidatesList.setEmptyView(v.findViewById(R.id.rentero_empty_view));

        ArrayList<LocationItem> selection = selectedLocations;
        if (maxSelection <= 1) {
            // Temporary object as the adapter won't list the previous selected items
            // which should be selectable now.
            selection = new ArrayList<>();
        }
        adapter = new LocationAdapter(getActivity(), R.layout.rentero_row_location, filteredCandidates, selection);
        adapter.setLocation(myLocation);
        adapter.setListView(candidatesList);
        adapter.setTitle(title);
        candidatesList.setAdapter(adapter);
        candidatesList.setOnItemClickListener(this);
        candidatesList.setOnItemLongClickListener(this);

        Bundle args = getArguments();
        String value = args.getString(VALUE_KEY);
        // The preset text is set before the watcher is attached, so it does not set textChanged
        // and does not count as a search.
        if (value != null) {
            searchEdit.setText(value);
        }
        searchEdit.addTextChangedListener(this);

        // Runs the first filter by hand because no text change has fired yet; with textChanged
        // false this lists every candidate.
        onSearchTextChanged();
        return v;
    }

    public void onResume() {
        super.onResume();
        ViewUtils.simulateTouch(searchEdit);
        //select the whole text in EditText
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Editable etext = searchEdit.getText();
                Selection.setSelection(etext, 0, etext.length());
            }
        });
        // Re-posts the delayed server request when the current text already qualifies for one.
        scheduleUpdate();

        boolean useGeolocation = MobileShopPrefs.getBoolean(getActivity(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
        adapter.setGeolocationEnabled(useGeolocation);
        adapter.resume();
        // Listens for position only if the backend enables the feature, fine or coarse permission
        // is granted and the geolocation setting (default true) is on.
        if (BackendConfig.getInstance().isLocationFeatureEnabled() && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && useGeolocation) {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = LocationField.createCriteria();
            try {
                // Asks for updates at most every 10 seconds with no minimum distance; onPause
                // removes this listener again.
                lm.requestLocationUpdates(10000L, 0.0F, criteria, this, null);
            } catch (IllegalArgumentException e) {
                // A failed registration is only logged, and the list keeps working without
                // distance data.
                LogCat.stackTrace(TAG, "registerMyLocationListener", e);
            }
        }
    }

    public void onPause() {
        adapter.pause();
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under LOCAL_CANDIDATES_KEY and read back under the same key in onCreate.
        outState.putParcelableArrayList(LOCAL_CANDIDATES_KEY, remoteCandidates);
        outState.putParcelable(MY_LOCATION_KEY, myLocation);
        outState.putBoolean(TEXT_CHANGED_KEY, textChanged);
        outState.putInt(MODE_KEY, mode);
        outState.putInt(MAX_SELECTION_KEY, maxSelection);
        outState.putParcelableArrayList(SELECTED_LOCATIONS_KEY, selectedLocations);
    }

    public void onDestroyView() {
        // Stops a pending delayed search from touching the destroyed views.
        searchEdit.removeCallbacks(updateRunnable);
        super.onDestroyView();
    }

    public void onDestroy() {
        // A search still running when the fragment dies is cancelled so its callback does not
        // report to it.
        cancelSearch();

        super.onDestroy();
    }

    protected void setupNavigation() {
        NavigationController controller = getNavigationController();
        controller.hideNavigation();
        controller.setTitle(title);
        controller.setMenuItemVisible(showNavigation);
    }

    public boolean isAuthenticationRequired() {
        return false;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Any edit marks the text as user input and refilters; the mode logic lives in
     * onSearchTextChanged.
     */
    public void afterTextChanged(Editable s) {
        textChanged = true;
        onSearchTextChanged();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Each call drops the pending request first, so typing quickly only sends one search, 500 ms
     * after the last change.
     */
    private void scheduleUpdate() {
        searchEdit.removeCallbacks(updateRunnable);
        if (updateMode == 2) {
            searchEdit.postDelayed(updateRunnable, 500);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Object item = adapter.getItem(position);
        if (item instanceof LocationItem) {

            boolean duplicateAction = false;
            LocationItem stationItem = (LocationItem) item;
            // Tapping a row the adapter marks as selected asks to remove it through
            // RemoveLocationListener instead of adding it again.
            if (adapter.isSelected(position)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.rentero_location_remove_title).setMessage(getString(R.string.rentero_location_remove_msg, stationItem.getName()))
                        .setPositiveButton(R.string.dialog_delete, new RemoveLocationListener(this, stationItem)).setNeutralButton(R.string.dialog_cancel, null).show();
                return;
            }

            boolean isFinalSelection = true;
            // With a single allowed selection the new tap replaces the old one and always ends the
            // screen.
            if (maxSelection == 1) {
                // only 1 selection allowed => clear earlier selections
                selectedLocations.clear();
            } else {
                // The limit is checked before adding; the previous toast is cancelled so repeated
                // taps show one message.
                if (selectedLocations.size() >= maxSelection) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getContext(), getString(R.string.rentero_locationcount_max_reached, String.valueOf(maxSelection)), Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // A location already in the list is neither added nor delivered again.
                if (selectedLocations.contains(stationItem)) {
                    duplicateAction = true;
                }
                // Checked before the add: with maxSelection 3 and two items chosen, 2 + 1 < 3 is
                // false, so the third tap is final and closes the screen.
                if (selectedLocations.size() + 1 < maxSelection) {
                    isFinalSelection = false;
                }
            }
            if (!duplicateAction) {
                selectedLocations.add(stationItem);

                // An unfinished selection is delivered as an update (result code 1) so the caller
                // can show it while this screen stays open.
                deliverSelection(selectedLocations, !isFinalSelection);
                if (isFinalSelection) {
                    // The final choice leaves the screen and hides the keyboard that onResume
                    // opened.
                    getFragmentManager().popBackStack();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the database rows, which updateResults places first, may be deleted; server rows
        // return false so the long click is not consumed.
        if (position < localCount) {
            final LocationItem stationItem = (LocationItem) parent.getItemAtPosition(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.dialog_location_delete_title);
            builder.setMessage(getString(R.string.dialog_location_delete_message, stationItem.getName()));
            builder.setNeutralButton(R.string.dialog_cancel, null);
            builder.setPositiveButton(R.string.dialog_delete, new DeleteLocationListener(this, stationItem));
            builder.show();
            return true;
        }
        return false;
    }

    public void onLocationChanged(Location location) {
        setMyLocation(location);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    /**
     * Wraps the list in an intent under LOCATION_KEY; result code 1 marks an intermediate update,
     * -1 the final choice.
     */
    final void deliverSelection(ArrayList<LocationItem> selection, boolean update) {
        Intent intent = new Intent();
        intent.putExtra(LOCATION_KEY, selection);
        deliverResult(update ? 1 : -1, intent);
    }

    /**
     * Replaces the remote candidates that mode 0 filters alongside the stored ones; in other modes
     * the new list only shows after a later update.
     */
    public final void setRemoteLocations(ArrayList<LocationItem> remoteLocations) {
        remoteCandidates = remoteLocations;
        if (mode == 0) {
            updateResults();
        }
    }

    public final void setMyLocation(Location location) {
        myLocation = location;
        if (adapter != null) {
            adapter.setLocation(location);
        }
    }

    /**
     * The menu item also stays visible while a search task is running.
     */
    public final void setShowNavigation(boolean show) {
        showNavigation = show;
        if (isAdded()) {
            getNavigationController().setMenuItemVisible(searchTask != null || show);
        }
    }

    /**
     * Read by onCreateView and onItemClick, and not checked here; a value of 0 or less makes every
     * tap show the limit toast.
     */
    public final void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    /**
     * Cancels the running search and derives both modes from the text length, for example an empty
     * field gives mode 0 and no request, 3 or more characters give updateMode 2 with mode
     * unchanged, and shortening to 1 or 2 characters after server results gives mode 1, which
     * freezes the list.
     */
    private void onSearchTextChanged() {
        cancelSearch();

        CharSequence search = getSearchText();
        // A null text means the view does not exist yet, so nothing is changed.
        if (search != null) {
            int length = search.length();
            if (length <= 0) {
                mode = 0;
                updateMode = 0;
            } else if (length >= 3) {
                updateMode = 2;
            } else if (mode == 2) {
                mode = 1;
                updateMode = 1;
            } else {
                // For 1 or 2 characters in mode 0 or 1, updateMode follows mode, so no request is
                // scheduled.
                updateMode = mode;
            }

            scheduleUpdate();
            updateResults();
        }
    }

    /**
     * Also called by DeleteLocationListener after a deletion to rebuild the list from the current
     * text.
     */
    final void updateResults() {
        CharSequence search = getSearchText();
        if (search != null) {
            switch (mode) {
                case 0:
                    String value = search.toString();

                    ArrayList<LocationItem> candidates = filteredCandidates;
                    candidates.clear();
                    // Stored matches are added first and counted before the remote ones, which is
                    // what the long-click check relies on.
                    filterLocations(candidates, value, localCandidates);
                    localCount = candidates.size();
                    filterLocations(candidates, value, remoteCandidates);
                    // Passes the split between stored and remote matches to the adapter.
                    adapter.setCounts(localCount, candidates.size());
                    adapter.notifyDataSetChanged();
                    break;
                // Mode 2 ignores the text and shows the last server result as it came back.
                case 2:
                    String text = search.toString();
                    showRemoteResults();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null without a view, the empty string before the first user edit, and the field's
     * text otherwise.
     */
    private CharSequence getSearchText() {
        CharSequence text;
        if (searchEdit != null) {
            if (textChanged) {
                text = searchEdit.getText().toString();
            } else {
                text = "";
            }
        } else {
            text = null;
        }
        return text;
    }

    /**
     * Shows the server result as the whole list; localCount 0 turns off deleting by long click.
     */
    final void showRemoteResults() {
        ArrayList<LocationItem> candidates = filteredCandidates;
        candidates.clear();
        localCount = 0;
        if (remoteLocations != null) {
            candidates.addAll(remoteLocations);
        }
        adapter.setCounts(Integer.MAX_VALUE, -1);
        adapter.notifyDataSetChanged();
    }

    // Adds every candidate whose name contains the whole search text or each of its words.
    private static void filterLocations(List<LocationItem> result, String value, List<LocationItem> candidates) {

        // Both texts are lowercased with the German locale. For "haupt bahn" the name "Berlin
        // Hauptbahnhof" does not contain the whole text but contains both "haupt" and "bahn", so
        // it is added; an empty search matches every name.
        if (candidates != null && candidates.size() > 0) {
            String search = value.toLowerCase(Locale.GERMAN);
            String[] tokens = search.split(" ");
            int count = candidates.size();
            for (int i = 0; i < count; ++i) {
                LocationItem location = candidates.get(i);
                String name = location.getName().toLowerCase(Locale.GERMAN);
                boolean add;
                if (name.contains(search)) {
                    add = true;
                } else {
                    add = true;
                    for (String token : tokens) {
                        if (!name.contains(token)) {
                            add = false;
                            break;
                        }
                    }
                }
                if (add) {
                    result.add(location);
                }
            }
        }
    }

    /**
     * Also hides the menu item that requestUpdate showed for the running task.
     */
    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
            getNavigationController().setMenuItemVisible(false);
        }
    }

    /**
     * Reached only through updateRunnable, so the text is read again at the time the delay ends.
     */
    private void requestUpdate() {
        if (updateMode != 2) {
            LogCat.e(TAG, "update: invalid mode: " + updateMode);
        } else {
            CharSequence search = getSearchText();
            if (search != null) {
                String value = search.toString();
                LocationSearchRequest request = null;

                // If the request cannot be built, the error is printed and no task is started,
                // leaving the current list shown.
                try {
                    request = LocationSearchRequest.create(getActivity(), url, value);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                getNavigationController().setMenuItemVisible(true);
                // The callback keeps the fragment and writes mode, remoteLocations and searchTask
                // back into it when the task finishes.
                LocationUpdateCallback listener = new LocationUpdateCallback(this, value);
                searchTask = new RequestTask<>(mActivity, listener);
                ServiceRequest[] requests = new ServiceRequest[]{request};
                searchTask.execute(requests);
            }
        }
    }
}
