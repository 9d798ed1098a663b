/*
 * Robolectric test that shows the overview list fragment through the inherited show helper, under
 * the tag overview, and checks that its empty view is on screen.
 */
package de.rendavia.mticket.overview;

import static org.junit.Assert.assertTrue;

import de.rendavia.mticket.ScreenTest;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The overview list a host embeds, here shown in the shop's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class RenteRoOverviewListFragmentTest extends ScreenTest {

    @Test
    public void theOverviewShowsItsEmptyListWhenItRefreshes() {
        RenteRoOverviewListFragment overview = show(new RenteRoOverviewListFragment(), "overview");

        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window, so a hidden empty view fails here.
        assertTrue(overview.getView().findViewById(R.id.empty).isShown());
    }
}
