package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.model.location.LocationItem;
import de.rentero.mobile.android.R;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the location picker. Saved locations (the first rows, see {@link #setCounts(int, int)})
 * carry a place mark, selected ones are bold, and while geolocation is on and the position is
 * known, each row shows its distance from there.
 */
public class LocationAdapter extends ArrayAdapter<LocationItem> {

    private final List<LocationItem> mSelection;

    private Location mLocation;

    private boolean mGeolocationEnabled;

    private boolean mResumed;

    private int mLocalCount;

    private int mTotalCount;

    private ListView mListView;

    private CharSequence mTitle;

    public LocationAdapter(Context context, int resource, List<LocationItem> items, List<LocationItem> selection) {
        super(context, resource, items);
        mSelection = selection;
    }

    /**
     * The list announces the field's title to accessibility services.
     */
    public void setListView(ListView listView) {
        listView.setContentDescription(mTitle);
        mListView = listView;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mListView != null) {
            mListView.setContentDescription(title);
        }
    }

    public void setLocation(Location location) {
        mLocation = location;
        refresh();
    }

    public void setGeolocationEnabled(boolean enabled) {
        mGeolocationEnabled = enabled;
    }

    public void resume() {
        mResumed = true;
        refresh();
    }

    public void pause() {
        mResumed = false;
    }

    /**
     * Distances change with every position; rows are redrawn for them only while shown.
     */
    private void refresh() {
        if (mResumed) {
            notifyDataSetChanged();
        }
    }

    /**
     * @param localCount the rows before this position are saved locations
     * @param totalCount the number of rows in the list, or -1 when none of them is saved
     */
    public void setCounts(int localCount, int totalCount) {
        mLocalCount = localCount;
        mTotalCount = totalCount;
    }

    public boolean isSelected(int position) {
        return mSelection.contains(getItem(position));
    }

    /**
     * @return the first selected row, where the list shows new results; else the top
     */
    public int getScrollPosition() {
        for (int i = 0; i < getCount(); i++) {
            if (isSelected(i)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView row = (TextView) super.getView(position, convertView, parent);
        final LocationItem item = getItem(position);
        String text = item.getName();
        if (mGeolocationEnabled && mLocation != null) {
            float[] distance = new float[1];
            Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(),
                    item.getLatitude(), item.getLongitude(), distance);
            text += distance[0] < 1000 ? String.format(Locale.GERMAN, " · %d m", Math.round(distance[0]))
                    : String.format(Locale.GERMAN, " · %.1f km", distance[0] / 1000);
        }
        row.setText(text);
        row.setTypeface(null, isSelected(position) ? Typeface.BOLD : Typeface.NORMAL);
        final boolean saved = position < mLocalCount && position < mTotalCount;
        row.setCompoundDrawablesWithIntrinsicBounds(saved ? R.drawable.rentero_ic_action_place : 0, 0, 0, 0);
        return row;
    }
}
