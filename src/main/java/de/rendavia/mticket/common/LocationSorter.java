/*
 * Orders stations by distance from a position, measured with Location.distanceBetween. The
 * caller's list is left as it is and a sorted copy is returned.
 */
package de.rendavia.mticket.common;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import de.rendavia.mticket.model.location.LocationItem;

public final class LocationSorter {

    private LocationSorter() {
    }

    /**
     * @return a copy of the stations, nearest to the given position first
     */
    public static List<LocationItem> sortByDistance(List<LocationItem> items, final Location position) {
        List<LocationItem> sorted = new ArrayList<>(items);
        Collections.sort(sorted, new Comparator<LocationItem>() {
            @Override
            public int compare(LocationItem a, LocationItem b) {
                // The distances are computed again in each comparison. Stations at equal distance
                // keep their input order, since Collections.sort is stable.
                return Float.compare(distance(a, position), distance(b, position));
            }
        });
        return sorted;
    }

    private static float distance(LocationItem item, Location position) {
        // distanceBetween writes the distance in metres into the first slot.
        float[] result = new float[1];
        Location.distanceBetween(position.getLatitude(), position.getLongitude(), item.getLatitude(), item.getLongitude(), result);
        return result[0];
    }
}
