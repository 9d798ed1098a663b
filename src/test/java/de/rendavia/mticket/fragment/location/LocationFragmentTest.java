/*
 * Checks the location search as the user types. Two letters give no matches, and four letters give
 * the one stop the test server knows for them, read from the fragment's adapter.
 */
package de.rendavia.mticket.fragment.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import de.rendavia.mticket.ScreenTest;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest extends ScreenTest {

    @Test
    public void searchFromThreeLettersShowsTheServersMatches() {
        LocationFragment fragment = show(new LocationFragment("location/search", null, null, "Start"), LocationFragment.TAG);
        EditText search = (EditText) fragment.getView().findViewById(R.id.rentero_edt_narrow);

        search.setText("kr");
        // Idling the main looper for one simulated second lets any delayed search run; the adapter
        // still holds nothing after two letters.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, fragment.adapter.getCount());

        search.setText("kröp");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // idle() after the delay lets the search's answer reach the adapter before its count is
        // read.
        idle();
        assertEquals(1, fragment.adapter.getCount());
        assertEquals("Kröpcke", fragment.adapter.getItem(0).getName());
    }
}
