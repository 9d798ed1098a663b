/*
 * Covers the product list screen that the shop opens on category 2. It checks that a product opens
 * and that Back returns to the list with an empty back stack. It checks that the category filter
 * stays visible after a reload. It checks that the footer shows a timestamp from the catalogue
 * sync. shown reads the container's current fragment to tell which screen is in front.
 */
package de.rendavia.mticket.buyticket.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.RenteroLibrary.LibraryAction;
import de.rendavia.mticket.ScreenTest;
import de.rendavia.mticket.buyticket.credit.ProductFragment;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class ProductListFragmentTest extends ScreenTest {

    @Override
    protected Intent shopIntent() {
        // The root action makes the list screen itself the shop's first screen.
        return new RenteroIntentBuilder().rootAction(LibraryAction.SHOW_PRODCUT_LIST_SCREEN).showProductCategory(2)
                .create(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns whatever fragment the shop's container currently holds.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container);
    }

    @Test
    public void productOpensAndBackReturnsToTheCategory() {
        settle();
        assertTrue(texts(activity.findViewById(R.id.rentero_fragment_container)).contains("TagesTicket Kind Zone ABC"));

        click("TagesTicket Kind Zone ABC");
        assertTrue(shown() instanceof ProductFragment);

        // Back must pop the product screen and leave the list, with its rows, as the only screen.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof ProductListPagerFragment);
        assertEquals(0, activity.getEosFragmentManager().getBackStackCount());
        assertTrue(texts(activity.findViewById(R.id.rentero_fragment_container)).contains("TagesTicket Kind Zone ABC"));
    }

    @Test
    public void categoryFilterStaysAfterAReload() {
        settle();
        // show puts a second list on top; settling again lets its categories load.
        ProductListFragment list = show(new ProductListFragment(activity.getContextFragment()), ProductListFragment.TAG);
        settle();
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.grp_category).getVisibility());

        // Calling the sync callback directly reloads the list as a finished catalogue sync would;
        // the category group must still be visible afterwards.
        list.onProductSyncFinished();
        settle();

        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.grp_category).getVisibility());
    }

    @Test
    public void footerShowsWhenTheCatalogueWasSynced() throws Exception {
        // The catalogue syncs an hour after the boot.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // Settling now runs the sync that has become due, and the footer update that follows it.
        settle();

        String footer = ((TextView) activity.findViewById(R.id.rentero_listview_footer)).getText().toString();
        assertTrue(footer.startsWith(activity.getString(R.string.last_updated_at)));
        // The last 16 characters are exactly the "dd.MM.yyyy HH:mm" stamp; it must lie within two
        // minutes (120 000 ms) of now, which allows for the lost seconds.
        long shown = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(footer.substring(footer.length() - 16)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 120_000L);
    }
}
